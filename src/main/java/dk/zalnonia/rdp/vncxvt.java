package dk.zalnonia.rdp;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Java side of the native session. Every call into native code is followed by
 * check_if_data_waiting, so outgoing bytes and new frames are picked up.
 */
class vncxvt
	{
	private final boolean DEBUG=false;

	String myipaddr;
	// how high and wide
	public int bmp_height = 0;
	public int bmp_width = 0;
	public MySessionActivity mother; // our father
	public Bitmap realbmp = null;
	// load to native VNC routine	
	public int SCREEN_WIDTH = 800;
	public int SCREEN_HEIGHT = 600;	
	
	public vncxvt (MySessionActivity fi)
		{
		mother = fi; // my father
		}

	public boolean get_shift_mode ()
		{
		// Any nonzero value from native counts as set.
		int n = getshiftmodeJNI();
		if (n == 0)
			return false;
		return true;
		}

	public boolean get_ctrl_mode ()
		{
		int n = getctrlmodeJNI();
		if (n == 0)
			return false;
		return true;
		}

	public boolean get_alt_mode ()
		{
		int n = getaltmodeJNI();
		if (n == 0)
			return false;
		return true;
		}

	public boolean get_win_mode ()
		{
		int n = getwinmodeJNI();
		if (n == 0)
			return false;
		return true;
		}

	public void reload_bitmp ()
		{
		// Does nothing while realbmp is null, for example after the bitmap allocation ran out of
		// memory.
		if (realbmp != null) copyrealbmpJNI(realbmp);
		}

	public void do_function_key (int keyCode)
		{
		mykeyeventJNI(keyCode);
		check_if_data_waiting();
		}

	// sets the IP address
	public void load_ip (String theIpaddr)
		{
		myipaddr = theIpaddr;
		}

	// actual start the session	
	public void init_vnc ()
		{
		// Native state is reset first so credentials and settings from a previous session do not
		// carry over.
		resetallJNI();
		// is local registry in use
		if (myconfig.myhusk_userid.length() > 0)
			{
			// A non-empty myhusk_userid overrides the per-host user, password and domain. The user
			// name is passed both as typed and upper-cased.
			userpasswordJNI(myconfig.myhusk_userid, myconfig.myhusk_userid.toUpperCase(),
				myconfig.myhusk_password, myconfig.myhusk_domain, myipaddr);
			}
		else
			{
			// standard setup
			userpasswordJNI(myconfig.hostary[myconfig.param_my_session].macxuser,
				myconfig.hostary[myconfig.param_my_session].macxuser.toUpperCase(),
				myconfig.hostary[myconfig.param_my_session].macxpassword,
				myconfig.hostary[myconfig.param_my_session].macxdomain, myipaddr);
			}

		// The swap flag goes in the third configJNI slot, named iScreenDepth. configJNI comes last
		// because it tells native code to start.
		int local_swap = 0;
		if (myconfig.hostary[myconfig.param_my_session].right_click_mouse)
			{
			local_swap = 1;
			}

		int local_nla = 0;
		if (myconfig.hostary[myconfig.param_my_session].use_nla)
			{
			local_nla = 1;
			}

		// now tell VNC everything is ready, and it should start
		configJNI(SCREEN_WIDTH,SCREEN_HEIGHT,local_swap, local_nla);
		}

	public void my_keypressedvt (int keyCode)
		{
		int keyvalue;
		// caps require a special toupper
		if (get_shift_mode())
			{
			// The cast keeps only 16 bits. 'a' (97) becomes 'A' (65), and non-letters pass through
			// unchanged.
			keyvalue = Character.toUpperCase((char) keyCode);
			}
		else
			{
			keyvalue = keyCode;
			}
		dokeypressnormalJNI(keyvalue);
		check_if_data_waiting();
		}

	// here we check if we have wrindata waiting, a new bitmap to display etc
	void check_if_data_waiting ()
		{

		// This is checked on every pass, so show_message_nla runs again each time while native
		// still reports a nonzero error.
		int nlaerror = getnlaerrorJNI();
		if (nlaerror!=0)
			{
			mother.show_message_nla();
			}
		// if there are data waiting to go out, then step one, if there
		// is data waiting to go out.
		byte[] thedata;
		thedata = anyswritedata();
		// An empty array means nothing to send. Native must not return null here.
		if (thedata.length > 0)
			{
			mother.send_raw_data(thedata, thedata.length);
			}

		// if a new bitmap is ready to be displayed, must be old one
		if (anynewbitmapJNI() == 1)
			{
			// how big is the new bitmap, located in C++ variable in object
			bmp_height = getnewbitmapheightJNI();
			bmp_width = getnewbitmapwidthJNI();
			// create a new bitmap of that size
			try
				{
				// ARGB_8888 takes four bytes a pixel, so 1920 x 1080 needs about 8.3 MB. On
				// failure realbmp becomes null and the old bitmap is dropped.
				realbmp = Bitmap.createBitmap(bmp_width, bmp_height, Bitmap.Config.ARGB_8888);
				}
			catch (OutOfMemoryError e)
				{
				Log.e("vncxvt","memory problem zoom" + e.toString());
				realbmp = null;
				mother.show_message("Not enough memory on the phone for a VNC Server screen size: "+bmp_width+" x "+bmp_height+". Try to reboot the phone, or use a smaller screen on the VNC Server");
				return;
				}
			}
		}

	// go into the C++ routines
	void do_transport_ingoing (byte[] aarray, int length)
		{
		// set that data is in
		dotransportingoingJNI(aarray, length);
		check_if_data_waiting();
		}


	void my_connect_reply()
		{
		myconnectreplyJNI();
		check_if_data_waiting();
		}


	// pass data through to c++ lib	
	void pda_do_mouse_wheel (int i)
		{
		mousewheelJNI(i);
		check_if_data_waiting();
		}

	void pda_do_mouse_move (int x, int y)
		{
		mousemoveJNI(x, y);
		check_if_data_waiting();
		}

	void pda_do_mouse_right_button (int x, int y, boolean isdown)
		{
		Log.e("vncxvt","pda_do_mouse_right_button in vncxvt.java");
		if (isdown)
			{
			// 1 means pressed and 0 released, the same as for the left button.
			mouserightJNI(x, y, 1);
			}
		else
			{
			mouserightJNI(x, y, 0);
			}
		check_if_data_waiting();
		}

	void pda_do_mouse_left_button (int x, int y, boolean isdown)
		{
		if (isdown)
			{
			mouseleftJNI(x, y, 1);
			}
		else
			{
			mouseleftJNI(x, y, 0);
			}
		check_if_data_waiting();
		}


	// are there data to be send to the vncserver, and return is buffer
	public native byte[] anyswritedata();

	// are there a new bitmap to display, must be the old
	public native int anynewbitmapJNI();

	// belong to data in FROM vncserver
	// clear all internal hanges
	public native void resetallJNI();

	// belong to local keys and fnctions of application, send key presses up to vncsevers
	public native void dokeypressnormalJNI(int keyCode);

	// mouse and keyboard, to local C++ routine and to vncserver
	public native void mousewheelJNI(int i);

	public native void mouseleftJNI(int x, int y,int k);

	public native void mouserightJNI(int x, int y,int k);

	public native void mousemoveJNI(int x, int y);

	public native int getshiftmodeJNI();

	public native int getctrlmodeJNI();

	public native int getaltmodeJNI();

	public native int getwinmodeJNI();

	public native int getnlaerrorJNI();

	// copy all pixel data over from local C++ to java from session
	public native void copyrealbmpJNI(Bitmap bitmp);

	public native void mykeyeventJNI(int noliteral);

	public native int getnewbitmapwidthJNI();

	public native int getnewbitmapheightJNI();
	


	// connect Java with C++ startup basics
	public native void configJNI(int dscreen_width, int dscreen_height, int iScreenDepth, int nl_enable);


	// tell c++ to save user password info
public native	void userpasswordJNI(String rdpusername, String rdpusernameupper,String rdppassword, String rdpdomain, String chipinfo);

	// tell c++ layer, as we are giving back the result
	public native	void myconnectreplyJNI();

	// tell c++ layer, as we are giving back the result
public native	void dotransportingoingJNI(byte[] readdata, int length);

	}

/*
 * Runs one remote-desktop session screen: onCreate loads myconfig, sets the remote resolution on a
 * vncxvt engine, builds the DotView terminal, the overlay buttons and the EditText that receives
 * typing, then starts MySocketClass on its own thread. The socket thread batches incoming bytes in
 * bufread and posts them to MyHandler, which runs on the UI thread, feeds them to xvt, redraws and
 * clears my_busy_flag so the reader resumes. Outgoing bytes are appended to data_outg under its
 * lock by send_raw_data and written by the socket thread on each loop pass. Button taps, hardware
 * keys, voice, barcode and clipboard input become xvt.do_function_key or my_keypressed calls;
 * longer text goes into fast_text_ary, which a 100 ms timer drains. Lifecycle callbacks take and
 * release the wake and Wi-Fi locks and stop the socket thread and the timers.
 */
package dk.zalnonia.rdp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import dk.zalnonia.rdp.barcode.BarcodeCaptureActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MySessionActivity extends Activity implements View.OnClickListener
	{
	private static final boolean DEBUG = false;
	private static final boolean DEBUG2 = false;
	private static final boolean DEBUG9 = false;
	private static final boolean DEBUG99 = false;
	private static final boolean DEBUG91 = false;
	private static final boolean DEBUG98 = false;
	private static final boolean DEBUGTRACE = false;
	
	/**
	 * Length of a lite session in seconds (5 * 60 = 300). onCreate resets lite_secondleft to it,
	 * and timer_lite counts it down once a second.
	 */
	private static final int LITESECONDSLEFT = 5 * 60;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 * RESULT_NUMERIC_FROM_SCANNER serves the Fasttype screen, whether it is opened from the menu
	 * or after a barcode result of 27.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1227;
    private static final int RESULT_BARCODEANDROIDSCAN = 15;
	private static final int RESULT_NUMERIC_FROM_SCANNER = 16;

	// ---these are the base variables ---
	volatile boolean my_busy_flag = false;
	private int lite_secondleft = LITESECONDSLEFT;

	/**
	 * Runs keytask every 40 ms from onCreate onward. It is cancelled in onStop when background
	 * running is off, and always in onDestroy.
	 */
	private Timer key_timer;
    /**
     * Created only when myconfig.is_lite2 is set, so every cancel is guarded by a null check.
     */
    private Timer timer_lite = null;
    /**
     * Drives the task that sends fast_text_ary to xvt in chunks.
     */
    private Timer timer_fasttext = null;
    /**
     * Created in onCreate before the terminal, because DotView takes it as an argument. Keys,
     * mouse events and incoming data all pass through it.
     */
    vncxvt xvt;


	/**
	 * Acquired in onCreate only when param_wifilock is on and the active network is Wi-Fi. It is
	 * released in onStop or onDestroy, and only if it is held.
	 */
	private WifiManager.WifiLock wififorever;
	public DotView terminal;
	private ConnectivityManager connectivityManager;	
	/**
	 * Receives soft and hardware keyboard text. Its TextWatcher forwards only the characters added
	 * since the last change, and keytask empties it when it grows long.
	 */
	public EditText testdims;
	/**
	 * Screen-dim wake lock, taken when param_screenon is set (in onCreate and again in onStart)
	 * and released in onStop.
	 */
	private PowerManager.WakeLock powerlock;
	public boolean vnc_update_flag = false;

	private final int KNAP_ALFA = 255;
	public boolean negotiate_display = false;
	/**
	 * Set by the socket thread once the streams are open and cleared by StopSocket. While it is
	 * false, my_keypressed and the handler's data case drop their input.
	 */
	public boolean online = false;  // true when we are online under IP
	public boolean running = true;
	public boolean user_close_session = false;
	
	/**
	 * Replaced by the host entry's port when that parses as an integer. If parsing fails, this
	 * default stays.
	 */
	int param_port = 3389;
	/**
	 * Indexed like myconfig.knap_a. A slot is null where the config entry is null or does not
	 * start with "x".
	 */
	private Button[] allbuttons;
	/**
	 * Created in onCreate. restart_connection returns at once while it is still null.
	 */
	public MyHandler hnd_handle = null;

	/**
	 * The modifier and hover buttons may stay null when no configured label matches, which is why
	 * update_ctrl_shift_alt checks each of them.
	 */
	private Button button_hover;
	private Button button_shift;
	private Button button_ctrl;
	private Button button_alt;

	/**
	 * Text color for a button whose mode is off. As an ARGB int, -1 is 0xFFFFFFFF, which is opaque
	 * white.
	 */
	private int knap_farve = -1;
	/**
	 * Set by a button's touch listener when the finger moves more than 6 px sideways, so onClick
	 * ignores that tap. The next ACTION_DOWN clears it.
	 */
	private boolean ignore_knap_klik = false;
	private float last_x_motion = 0;

	/**
	 * True while keytask has posted a field clear to the UI thread that has not run yet. It stops
	 * keytask from posting a second clear.
	 */
	private boolean last_keyclick_time_flag = false;
	/**
	 * Time of the last text change seen by the watcher. keytask waits until 100 ms have passed
	 * since it before clearing the field.
	 */
	private long last_keyclick_time = 0;

	/**
	 * Filled by load_my_ip and passed to xvt.load_ip.
	 */
	private String myipaddr; // my local IP address

	/**
	 * Pending text burst and the index of its next byte. Text is stored only when the array is
	 * null, so a burst that arrives while another is pending is not stored.
	 */
	byte[] fast_text_ary = null;
	int fast_text_index = 0;
	volatile boolean force_more_netdata = false;

	/**
	 * Set from the top of the window's visible display frame by the runnable posted in onCreate.
	 */
	public int titleBarHeight = 0;
	public boolean lock_keyboard = false;

	/**
	 * Bit flags combined in the flags argument of a_mouse_event. Buttons use the low bits 1, 2 and
	 * 4, and the actions use 16 to 128. A left press, for example, is B_LEFT | B_DOWN = 17.
	 */
	public final int B_DOWN = 16;
	public final int B_UP = 32;
	public final int B_DRAG = 64;
	public final int B_MOVE = 128;
	public final int B_LEFT = 1;
	public final int B_MIDDLE = 2;
	public final int B_RIGHT = 4;


	
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent)
    {
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }
    

	/**
	 * Paints each mode button red while its mode is on and in knap_farve otherwise. Hover is read
	 * from the terminal; shift, ctrl, alt and win are read from xvt's latched state. Call it after
	 * anything that may toggle a modifier so the buttons keep matching xvt.
	 */
	void update_ctrl_shift_alt()
		{
		if (terminal.hover_mode) {
			if (button_hover != null)
				button_hover.setTextColor(Color.RED);
		}
		else {				
			if (button_hover != null)
				button_hover.setTextColor(knap_farve);
		}
		
		if (xvt.get_shift_mode())
			{
			if (button_shift != null)
				button_shift.setTextColor(Color.RED);
			}
		else
			{				
			if (button_shift != null)
				button_shift.setTextColor(knap_farve); 			
			}

		if (xvt.get_ctrl_mode())
			{
			if (button_ctrl != null)
				button_ctrl.setTextColor(Color.RED);
			}
		else
			{				
			if (button_ctrl != null)
				button_ctrl.setTextColor(knap_farve); 			
			}

		if (xvt.get_alt_mode())
			{
			if (button_alt != null)
				button_alt.setTextColor(Color.RED);
			}
		else
			{				
			if (button_alt != null)
				button_alt.setTextColor(knap_farve); 			
			}

		if (xvt.get_win_mode())
			{
			if (button_windows != null)
				button_windows.setTextColor(Color.RED);
			}
		else
			{				
			if (button_windows != null)
				button_windows.setTextColor(knap_farve); 			
			}
		}

	/**
	 * Unicode character of the last key event the key listener saw. It is cleared on key up and
	 * after each forwarded character. handle_speak sends it in place of a recognized character
	 * while it is nonzero.
	 */
	private int onkey_unicode = 0;
	
	/**
	 * Plays the default notification sound. Any exception from the ringtone lookup or playback is
	 * swallowed so the session carries on.
	 */
	public void mybell()
		{
		try {
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
			r.play();
			}
		catch (Exception e) {}
		}
	
	/**
	 * Chooses the action by the item's lower-cased title, because onCreateOptionsMenu builds items
	 * from configured names rather than stable ids. The lock, unlock, rdp and full screen branches
	 * do not return, so they fall through the later checks and end with false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String s_cmd = item.getTitle().toString();
		s_cmd = s_cmd.toLowerCase();
		
		// param_zxing selects the zxing IntentIntegrator scan, whose result arrives under
		// IntentIntegrator.REQUEST_CODE. Otherwise the in-app BarcodeCaptureActivity is used.
		if (s_cmd.equals("barcode scanner"))
			{
			if (myconfig.param_zxing)
				{
				IntentIntegrator scanIntegrator = new IntentIntegrator(this);
				scanIntegrator.initiateScan();
				}
			else
				do_android_barcode_scan();
			return true;
			} // barcode

		if (s_cmd.equals("disconnect")) 
			{
			// Stops the scroll task and the lite and fast-text timers before finish. The socket
			// and key_timer are stopped later by onStop or onDestroy.
			stop_scroll_timer();

			if (timer_lite != null)
				timer_lite.cancel();
			if (timer_fasttext != null)
				timer_fasttext.cancel();
			
			finish();
			return true;
			} // disconnect

		if (s_cmd.equals("voice input")) 
			{
			do_speak();
			return true;
			} // voice input

		if (s_cmd.equals("send clipboard")) 
			{
			do_send_clipboard();
			return true;
			} // send clipboard

		if (s_cmd.equals("quick guide")) 
			{
			do_help();
			return true;
			} // help

		if (s_cmd.equals("fast typing")) 
			{
                // Fasttype returns its text under the "data" extra with result code 27. The
                // RESULT_NUMERIC_FROM_SCANNER case then types it.
                startActivityForResult(new Intent(this, Fasttype.class), RESULT_NUMERIC_FROM_SCANNER);
		        return true;

            } // fast typing

		if (s_cmd.equals("lock")) 
			{
			// invalidateOptionsMenu makes onPrepareOptionsMenu run again, which hides Lock and
			// shows Unlock.
			if (terminal != null)
				terminal.lock_mode = true;
			invalidateOptionsMenu();
			}

		if (s_cmd.equals("rdp") || item.getTitle().equals("rdp lite"))
			getActionBar().hide();
		
		if (s_cmd.equals("full screen"))
			getActionBar().hide();
		
		if (s_cmd.equals("unlock")) 
			{
			if (terminal != null)
				terminal.lock_mode = false;
			invalidateOptionsMenu();
			}
		
		if (s_cmd.equals("zoom")) 
			{
			// Puts the view back at the origin with zoom_factor 8, the same reset that
			// onConfigurationChanged does.
			terminal.clear_window = true;
			terminal.x_offset = 0;
			terminal.y_offset = 0;
			terminal.zoom_factor = 8;
			terminal.rewrite_screen();
			return true;
			} // zoom
		
		if (s_cmd.equals("abc"))
			{
			// Toggles the soft keyboard and the terminal's show_keyboard_flag together. Focus goes
			// to testdims so that what is typed reaches its TextWatcher.
			InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(
		              Context.INPUT_METHOD_SERVICE);
		    imm.toggleSoftInput(0, 0);
		    
		    if (terminal != null)
		    	{
		    	
		    	terminal.show_keyboard_flag = !terminal.show_keyboard_flag;
		    	
		    	testdims.requestFocus();

		    	terminal.rewrite_screen();
		    	
		    	}
		    return true;
			} // abc
		
		if (s_cmd.equals("keys"))
			{
			// Toggles the overlay key panel: it unloads when it is showing and loads otherwise.
			if (pop_keyboard_active == this.KEYBOARD_F1_F12)
				load_pop_keyboard(KEYBOARD_NONE);
			else
				load_pop_keyboard(KEYBOARD_F1_F12);
			return true;
			} // keys
		
		return false;
		}
	
	/**
	 * Panel ids for pop_keyboard_active. load_pop_keyboard only shows or hides anything for
	 * KEYBOARD_F1_F12; any other value just records the state.
	 */
	final int KEYBOARD_NONE = 0;
	final int KEYBOARD_F1_F12 = 1;
	final int KEYBOARD_KEYS = 2;
	final int KEYBOARD_ARROWS = 3;
	public int pop_keyboard_active = 0; 
	
	
	
	public void close_keybanner()
		{
		load_pop_keyboard(KEYBOARD_NONE);
		}
	
	/**
	 * Shows a cancelable dialog whose WebView loads the bundled quick-help page from the app's
	 * assets.
	 */
	void do_help()
		{
			final Dialog dialog = new Dialog(this);
	        LayoutInflater factory = LayoutInflater.from (this);
	        final View helpView = factory.inflate(R.layout.helpdialog, null);
	    	dialog.setContentView(helpView);
			dialog.setTitle("Help");
			dialog.setCancelable(true);
			
		    WebView myWeb = helpView.findViewById(R.id.myweb);
		    myWeb.loadUrl("file:///android_asset/helpquick.htm");
		    dialog.show();
		}
			

	/**
	 * Makes every configured overlay button visible, not only function keys. Null slots are
	 * skipped.
	 */
	private void load_f1_f12() {
		int i;
		for (i= 0; i < allbuttons.length; i++)
			if (allbuttons[i] != null)
				allbuttons[i].setVisibility(View.VISIBLE);
		}

	private void unload_f1_f12() {
		int i;
		for (i= 0; i < allbuttons.length; i++)
			if (allbuttons[i] != null)
				allbuttons[i].setVisibility(View.INVISIBLE);
		}

	/**
	 * Sends the first clip item coerced to text. Each char is cast to a byte, so only its low 8
	 * bits survive: 'é' (U+00E9) stays 0xE9, while '€' (U+20AC) becomes 0xAC. The bytes are queued
	 * through clientcuttext for the fast-text timer.
	 */
	private void do_send_clipboard()
		{
		int asize;
		int i;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip())
			{
			ClipData clip = clipboard.getPrimaryClip();
			String copy_ary = clip.getItemAt(0).coerceToText(this).toString();
			asize = copy_ary.length();
			if (asize > 0)
				{				
			    byte[] clipdata = new byte[asize];
			
				for (i = 0; i < asize; i++)
					clipdata[i] = (byte) copy_ary.charAt(i);
				clientcuttext(clipdata, asize);
				do_a_toast ("Local clipboard ( " + asize + " characters ) has been send to Server");
				}
			} else
			do_a_toast ("Local clipboard is empty");
		}

	@Override
	public void onClick(View v) {
		if (ignore_knap_klik) return;

		String rawname = ""+((Button)v).getText();
		String mytext_short = rawname.trim();
		
		if (mytext_short.equals("hover"))
			{
			// Hover only flips the terminal flag; update_ctrl_shift_alt then colors the hover
			// button to match.
			if (terminal.hover_mode)
				{			
				do_a_toast("Cancel hover mode");
				terminal.hover_mode = false;
				}
			else
				{
				do_a_toast("Mouse hover mode");
				terminal.hover_mode = true;
				}
			update_ctrl_shift_alt();
			return;
			} // hover

		if (mytext_short.equals("right click"))
			{
			// Arms or cancels a flag on the terminal so that the next tap is treated as a right
			// click.
			if (terminal.next_right_click)
				{			
				do_a_toast("Cancel right click");
				terminal.next_right_click = false;
				}
			else
				{
				do_a_toast("Next tap is a mouse right click");
				terminal.next_right_click = true;
				}
			update_ctrl_shift_alt();
			return;
			} // right click
		
		if (mytext_short.equals("shift"))
			{
			// Each call to do_function_key with a modifier toggles its latched state in xvt. The
			// hardware key handler below relies on this and calls it only when the state has to
			// change.
			xvt.do_function_key(KEY_SHIFT);
			update_ctrl_shift_alt();
			return;
			} // shift 
		
		if (mytext_short.equals("ctrl"))
			{
			xvt.do_function_key(KEY_CTRL);
			update_ctrl_shift_alt();
			return;
			} // ctrl 
		
		if (mytext_short.equals("alt"))
			{
			xvt.do_function_key(KEY_ALT);
			update_ctrl_shift_alt();
			return;
			} // alt 
		
		if (mytext_short.equals("win"))
			{
			xvt.do_function_key(KEY_WIN);
			update_ctrl_shift_alt();
			return;
			} // win 
		
		if (mytext_short.equals("enter"))
			{
			xvt.do_function_key(KEY_ENTER);
			update_ctrl_shift_alt();
			return;
			} // enter 
		
		if (mytext_short.equals("←"))
			{
			xvt.do_function_key(KEY_LEFT);
			update_ctrl_shift_alt();
			return;
			} // left 
		
		
		if (mytext_short.equals("↑"))
			{
			xvt.do_function_key(KEY_UP);
			update_ctrl_shift_alt();
			return;
			} // up
		
		if (mytext_short.equals("↓"))
			{
			xvt.do_function_key(KEY_DOWN);
			update_ctrl_shift_alt();
			return;
			} // down 
		
		if (mytext_short.equals("→"))
			{
			xvt.do_function_key(KEY_RIGHT);
			update_ctrl_shift_alt();
			return;
			} // right 
		
		if (mytext_short.equals("pgup"))
			{
			xvt.do_function_key(KEY_PGUP);
			update_ctrl_shift_alt();
			return;
			} // pgup
		
		if (mytext_short.equals("pgdn"))
			{
			xvt.do_function_key(KEY_PGDN);
			update_ctrl_shift_alt();
			return;
			} // pgdn
		
		if (mytext_short.equals("esc"))
			{
			xvt.do_function_key(KEY_ESC);
			update_ctrl_shift_alt();
			return;
			} // esc 
		
		if (mytext_short.equals("tab"))
			{
			xvt.do_function_key(KEY_TAB);
			update_ctrl_shift_alt();
			return;
			} // tab 
		
		if (mytext_short.equals("ins"))
			{
			xvt.do_function_key(KEY_INSERT);
			update_ctrl_shift_alt();
			return;
			} // ins
		
		if (mytext_short.equals("del"))
			{
			xvt.do_function_key(KEY_DEL);
			update_ctrl_shift_alt();
			return;
			} // del 
		
		if (mytext_short.equals("home"))
			{
			xvt.do_function_key(KEY_HOME);
			update_ctrl_shift_alt();
			return;
			} // home 
		
		if (mytext_short.equals("end"))
			{
			xvt.do_function_key(KEY_END);
			update_ctrl_shift_alt();
			return;
			} // end 
		
		if (mytext_short.equals("w-up"))
			{
			// Wheel direction 1 scrolls up and 0 scrolls down. The volume keys use the same
			// mapping.
			xvt.pda_do_mouse_wheel(1);
			update_ctrl_shift_alt();
			return;
			} // w-up 
		
		if (mytext_short.equals("w-down"))
			{
			xvt.pda_do_mouse_wheel(0);
			update_ctrl_shift_alt();
			return;
			} // w-down 
		
		
		

		if (mytext_short.equals("alt+tab"))
			{
			xvt.do_function_key(KEY_ALT_TAB);
			update_ctrl_shift_alt();
			return;
			} // alt+tab 
		
		if (mytext_short.equals("ctrlaltdel"))
			{
			xvt.do_function_key(KEY_CTRLALTDEL);
			update_ctrl_shift_alt();
			return;
			} // ctrlaltdel 
		
		if (mytext_short.equals("alt+f4"))
			{
			xvt.do_function_key(KEY_ALT_F4);
			update_ctrl_shift_alt();
			return;
			} // alt+f4 
		if (mytext_short.equals("F1"))
			{
			xvt.do_function_key(KEY_F1);
			update_ctrl_shift_alt();
			return;
			} // F1 
		if (mytext_short.equals("F2"))
			{
			xvt.do_function_key(KEY_F2);
			update_ctrl_shift_alt();
			return;
			} // F2
		if (mytext_short.equals("F3"))
			{
			xvt.do_function_key(KEY_F3);
			update_ctrl_shift_alt();
			return;
			} // F3
		if (mytext_short.equals("F4"))
			{
			xvt.do_function_key(KEY_F4);
			update_ctrl_shift_alt();
			return;
			} // F4 
		if (mytext_short.equals("F5"))
			{
			xvt.do_function_key(KEY_F5);
			update_ctrl_shift_alt();
			return;
			} // F5 
		if (mytext_short.equals("F6"))
			{
			xvt.do_function_key(KEY_F6);
			update_ctrl_shift_alt();
			return;
			} // F6 
		if (mytext_short.equals("F7"))
			{
			xvt.do_function_key(KEY_F7);
			update_ctrl_shift_alt();
			return;
			} // F7
		if (mytext_short.equals("F8"))
			{
			xvt.do_function_key(KEY_F8);
			update_ctrl_shift_alt();
			return;
			} // F8 
		if (mytext_short.equals("F9"))
			{
			xvt.do_function_key(KEY_F9);
			update_ctrl_shift_alt();
			return;
			} // F9 
		if (mytext_short.equals("F10"))
			{
			xvt.do_function_key(KEY_F10);
			update_ctrl_shift_alt();
			return;
			} // F10 
		if (mytext_short.equals("F11"))
			{
			xvt.do_function_key(KEY_F11);
			update_ctrl_shift_alt();
			return;
			} // F11 
		if (mytext_short.equals("F12"))
			{
			xvt.do_function_key(KEY_F12);
			update_ctrl_shift_alt();
			return;
			} // F12 
		
		}

	/**
	 * Builds an overlay button, inserts it at index 0 of the roottop layoutwrap and leaves it
	 * invisible until load_f1_f12 runs. Arrow labels get a serif typeface. The touch listener
	 * returns false so the normal click still reaches onClick.
	 */
	private Button add_button(CharSequence charSequence) {
		Button tv;

		tv = new Button(this);
		
		if (charSequence.equals("↑") || charSequence.equals("←") ||
			charSequence.equals("↓") || charSequence.equals("→"))
			{
			tv.setTypeface(Typeface.SERIF);
			}
		
		tv.setText(charSequence);
		tv.setBackgroundColor(Color.GRAY);
		
		tv.setTextColor(myconfig.param_color_button);
		
		((layoutwrap) findViewById(R.id.roottop)).addView(tv, 0);
		tv.bringToFront();
		
		tv.setOnClickListener(this);
		tv.setVisibility((View.INVISIBLE));
		tv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				switch (arg1.getAction()) {
					case MotionEvent.ACTION_DOWN:
						ignore_knap_klik = false;
						last_x_motion = arg1.getX();						
						break;

					case MotionEvent.ACTION_MOVE:
						// a sideways swipe is not a click
						if (my_diff(last_x_motion, arg1.getX()) > 6) 
							{
							ignore_knap_klik = true;
							}
						break;

					case MotionEvent.ACTION_UP:
						// flash the button for a short moment
						if (!ignore_knap_klik)
							tv.setBackgroundColor(Color.BLUE);
				   	     // A new Timer is created on every release, even for an ignored swipe.
				   	     // After 200 ms it restores gray through runOnUiThread, because views may
				   	     // only be changed on the UI thread.
				   	     new Timer().schedule(new TimerTask() {

	    		    		            public void run() {
	    				            		MySessionActivity.this.runOnUiThread(new Runnable() {
	    				            		 
	    				            		   public void run() {
	    								            	tv.setBackgroundColor(Color.GRAY);
	    				            		    		         }});
	    		    		                          }
	    		    		        }, 200);
						
						break;
					}
				return false;
				}
			});
		
		
		return tv;
		}
	
	/**
	 * Only menu entries starting with "x" become items, named without that prefix. min is never
	 * changed, so those items all get id 0 and order 0, except Lock and Unlock, which get ids 27
	 * and 28. Selection works by title, so the shared id does not matter there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
		{
		int min;
		int i;

		String menu_a[] = myconfig.get_menu_a_list();

		min = 0;
		for (i = 0; i < menu_a.length; i++)
			{
			if (menu_a[i].startsWith("x"))
				{
				String name;
				// An "xLock" entry adds both Lock and Unlock. onPrepareOptionsMenu then shows only
				// the one that fits terminal.lock_mode.
				if (menu_a[i].startsWith("xLock")) { // special case
					name = "Lock";
					MenuItem item=menu.add(0, 27, min, name);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

					name = "Unlock";
					item=menu.add(0, 28, min, name);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
				else
					{	
					name = menu_a[i].substring(1);
					MenuItem item=menu.add(0, min, min, name);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
				}
			}
		return true;
		}

	@Override
	  public boolean onPrepareOptionsMenu(Menu menu) {
	      // Without a terminal both items keep their current visibility. findItem returns null
	      // when the menu has no "xLock" entry, hence the checks.
	      if (terminal != null) {
	          MenuItem item_lock = menu.findItem(27);
	          MenuItem item_unlock = menu.findItem(28);
	          if (terminal.lock_mode)
	          {
	    	      if (item_lock != null)
	    	          item_lock.setVisible(false);
	    	      if (item_unlock != null)
	    	          item_unlock.setVisible(true);
	          }
	          else
	          {
	    	      if (item_lock != null)
	    	          item_lock.setVisible(true);
	    	      if (item_unlock != null)
	    	          item_unlock.setVisible(false);
	          }
	      }
	      return true;
	  }
	
	
	 /**
	  * Asks the package manager for any activity that handles ACTION_RECOGNIZE_SPEECH before
	  * launching it, and shows a toast if there is none. The result goes through onActivityResult
	  * to handle_speak.
	  */
	 public void do_speak() {
		// check if any speech services are present
	        PackageManager pm = getPackageManager();
	        List<ResolveInfo> list = pm.queryIntentActivities(
	                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

	        if (list.size() == 0) {
	            Toast.makeText(this, "Voice recognizer not possible on this device", Toast.LENGTH_SHORT).show();
	            return;
	        }
		   
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass()
                        .getPackage().getName());
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	            }
	 
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
	        // Voice results return early. For every other request code the switch runs first, and
	        // the zxing check after it runs separately.
	        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
            handle_speak(resultCode, data);
            return;
	        }

        int i;
        switch (requestCode) {
            case RESULT_BARCODEANDROIDSCAN:
			    Log.d("dbg","RESULT_BARCODEANDROIDSCAN");
			    // From BarcodeCaptureActivity, result 27 opens Fasttype instead. Result 0 with
			    // data carries a Barcode parcel under "Barcode", whose displayValue is queued as a
			    // fast-text burst.
			    if (resultCode == 27) {
			        Intent nextScreen = new Intent(this, Fasttype.class);		        
			        startActivityForResult(nextScreen,RESULT_NUMERIC_FROM_SCANNER);
			        }
			    else if (resultCode == 0 && data != null) {
			    	Barcode barcode = data.getParcelableExtra("Barcode");
			    	String myval = barcode.displayValue;
				  if (myval != null) {
					    Log.d("dbg","RESULT_BARCODEANDROIDSCAN " + myval);
					  Log.e("DBG","scan "+myval);
						// Stored only when no burst is pending. The fast-text timer then sends it
						// at up to 20 bytes per 100 ms.
						if (fast_text_ary == null) 
					      {
					      int slen = myval.length();
					      fast_text_ary = new byte[slen];
					      for (i = 0; i < slen; i++)	
					    	  fast_text_ary[i] = (byte) myval.charAt(i);
					      fast_text_index = 0;
					      }				    	
				      }
			        }
			    break;

        	case RESULT_NUMERIC_FROM_SCANNER:
			    // Fasttype text is typed at once instead of going through the timer. '\n' becomes
			    // Enter, other nonzero chars go through my_keypressed, and NUL chars are skipped.
			    if (resultCode == 27 && data != null) {
			        String myval = data.getStringExtra("data");
			        if (myval != null)
			        	{
			        	int slen = myval.length();
			        	for (i = 0; i < slen; i++)
			        		{
			        		char xx = myval.charAt(i);
			        		if (xx == '\n')
			        			xvt.do_function_key(KEY_ENTER);
			        		else if (xx > 0)
			        			my_keypressed(xx);
			        		}
			        	}
			        } // 27
		  } // switch
	        
		 // Runs for zxing only when the scan succeeded. Each nonzero char of the scanned contents
		 // is typed directly. A newline here is passed as a character, not as Enter.
		 if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK)
			 {
			 IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			 if (scanningResult != null) {
				//we have a result
				String msg = scanningResult.getContents();
				if (msg != null) {
					int slen = msg.length();
					for (i = 0; i < slen; i++)
						{
							char xx = msg.charAt(i);
							if (xx > 0) 
								my_keypressed(xx);
						}
					}
					}
			 }
			 }
	 	
	  /**
	   * Starts the in-app barcode capture. Its result comes back under RESULT_BARCODEANDROIDSCAN.
	   */
	  public void do_android_barcode_scan() {
		  Intent nextScreen = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
		  startActivityForResult(nextScreen, RESULT_BARCODEANDROIDSCAN);
		  return;
		  }
		  
	  /**
	   * Types only the first entry of the recognizer's result list. Nothing happens on a result
	   * other than RESULT_OK, on missing data or on an empty list. For example, "hi" arrives as
	   * 'h' then 'i'; if onkey_unicode held 'x', the first char would be sent as 'x', and because
	   * it is reset to 0 afterwards, 'i' is sent unchanged.
	   */
	  void handle_speak(int resultCode, Intent data) {
		     	if (resultCode == RESULT_OK) {
		            if (data == null) 
		            	{
		            	return;
		            	}

		            ArrayList<String> matches = data
		                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		            if (matches == null) 
		            	{
		            	return;
		            	}
		            if (matches.size() > 0) 
		               {
		            	String text = matches.get(0);
		            	int slen = text.length();
		    	        for (int i = 0; i < slen; i++)
		    	        	{
		    		    	char key_pressed = text.charAt(i);
		    	        	if (key_pressed == '\n')
	                             xvt.do_function_key(KEY_ENTER);
		    	        	else if (key_pressed > 0)
		    	        		{
		    	        		if (onkey_unicode == 0)
		    	        			my_keypressed(key_pressed);
		    	        		else
		    						my_keypressed(onkey_unicode);
		    					onkey_unicode = 0;
		    	        		}
		    	        	}

		            	update_ctrl_shift_alt();		            	
		                }
	            }
		} // result

	
	
	
	/**
	 * When showing the panel, the terminal is offset by the panel height i, but only if
	 * myconfig.fxx_offset is set. In every other case extra_y is zero. The screen is redrawn
	 * either way.
	 */
	private void do_extra_y_dynamic(boolean b, int i) {
		if (b)
			{
			if (myconfig.fxx_offset)
				terminal.extra_y = i;
			else
				terminal.extra_y = 0;
			terminal.rewrite_screen();
			
			}
		else
			{
			terminal.extra_y = 0;
			terminal.rewrite_screen();
			}		
	}
	

	/**
	 * Hides the F-key panel and clears the offset without redrawing and without stopping the
	 * scroll task. It is used from the error handler and on configuration changes.
	 */
	private void close_all_buttons() {
		if (pop_keyboard_active == KEYBOARD_F1_F12) 
			unload_f1_f12();
		terminal.extra_y = 0;		
		pop_keyboard_active = KEYBOARD_NONE;
		}	

	/**
	 * Stops the layoutwrap's repeating task, which load_pop_keyboard starts. It is called before
	 * every finish so the task does not outlive the activity.
	 */
	private void stop_scroll_timer() {
		layoutwrap widget = findViewById(R.id.roottop);
		widget.stopRepeatingTask();
	}

	/**
	 * Always tears down a visible F-key panel first, so asking for KEYBOARD_F1_F12 while it shows
	 * rebuilds it. Asking for KEYBOARD_NONE just hides it. The layout gets a back-reference to
	 * this activity on every call.
	 */
	private void load_pop_keyboard(int which_keyboard) {
		layoutwrap widget = findViewById(R.id.roottop);
		widget.set_mother(this);
	
		if (pop_keyboard_active == KEYBOARD_F1_F12)
			{
			do_extra_y_dynamic(false, 0);
			unload_f1_f12();
			stop_scroll_timer();
			}
			
		if (which_keyboard == KEYBOARD_F1_F12)
			{
			load_f1_f12();
			do_extra_y_dynamic(true, widget.gethoejde());
			widget.startRepeatingTask();
			}
		
		pop_keyboard_active = which_keyboard;
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: myconfig must be loaded before anything reads it, xvt must exist and
		// be initialized before the DotView that takes it, setContentView must run before any
		// findViewById, and the socket thread starts last, once the handler exists.
		super.onCreate(savedInstanceState);

		myconfig.load_registry(getBaseContext(), false);

		// Pins the orientation the device is in now, so rotation cannot reset the session view.
		if (myconfig.lockscreen) {
		switch (getResources().getConfiguration().orientation) { 
		case Configuration.ORIENTATION_PORTRAIT:
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		  break; 
		case Configuration.ORIENTATION_LANDSCAPE: 
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		  break; 
		}}
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		// landscape_height always takes the shorter display side. A 1920×1080 display gives 1080
		// whichever way it is held.
		if (display.getWidth() > display.getHeight()) {
			this.is_landscape = true;
			landscape_height = display.getHeight();
		} else {
			this.is_landscape = false;
			landscape_height = display.getWidth();
		}

		getActionBar().setHomeButtonEnabled(true);

		lock_keyboard = true;
		xvt = new vncxvt(this);
		
		
		
		load_my_ip();
		xvt.load_ip(myipaddr);
		

		// setup resolution

		switch (myconfig.hostary[myconfig.param_my_session].screen_size)  {
			case 0: // small:
				xvt.SCREEN_WIDTH = 800;
				xvt.SCREEN_HEIGHT = 600;
				break;
			case 1: // med:
				xvt.SCREEN_WIDTH = 1024;
				xvt.SCREEN_HEIGHT = 768;
				break;
			case 2: // extra
				xvt.SCREEN_WIDTH = 1280;
				xvt.SCREEN_HEIGHT = 1024;
				break;
			case 3: // megalarge
				xvt.SCREEN_WIDTH = 1920;
				xvt.SCREEN_HEIGHT = 1080;
				break;
				
			case 4: // megahuge
				xvt.SCREEN_WIDTH = 2048;
				xvt.SCREEN_HEIGHT = 1536;
				break;
			}
		
		xvt.init_vnc();
		xvt.realbmp = null;

		terminal = new DotView(this, this, xvt);  

		setContentView(R.layout.mysession);

		LinearLayout layout = findViewById(R.id.widget30new181011);
		layout.addView(terminal,0);


		// Only config entries prefixed with "x" get a button. Labels matching a mode name are also
		// stored in the matching field so update_ctrl_shift_alt can color them.
		allbuttons =  new Button[myconfig.knap_a.length];
		int i;
		for (i = 0; i < myconfig.knap_a.length; i++)
			if (myconfig.knap_a[i] != null && myconfig.knap_a[i].startsWith("x"))
				{
				String label = myconfig.knap_a[i].substring(1);
				allbuttons[i] = add_button(label);

				if (label.compareTo("shift") == 0) button_shift = allbuttons[i];
				if (label.compareTo("ctrl") == 0) button_ctrl = allbuttons[i];
				if (label.compareTo("alt") == 0) button_alt = allbuttons[i];
				if (label.compareTo("win") == 0) button_windows = allbuttons[i];
				if (label.compareTo("hover") == 0) button_hover = allbuttons[i];

				}

		testdims = findViewById(R.id.TextView01);
		testdims.setEnabled(true);
		testdims.requestFocus(); 				
		testdims.setFocusable(true);
		
		testdims.setText("");
		
		testdims.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// setInputType replaces the whole value, so only this second call takes effect. The
		// visible-password variation keeps the soft keyboard from offering suggestions.
		testdims.setInputType(InputType.TYPE_CLASS_TEXT | 
				InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		
		Selection.setSelection(testdims.getText(), 0);

		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			  // Starts with the soft keyboard hidden. The "abc" menu item or a long press on Menu
			  // shows it.
			  imm.hideSoftInputFromWindow(testdims.getWindowToken(), 0);

		slet_next = false;

	testdims.addTextChangedListener(new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
	int slen = testdims.getText().length();
	
	if (slen == 0) return; // very early on
	 
	// think we have backspace
		
	int count2 = slen - testdims_lastsize;
	
	// The same length as last time is treated as Backspace followed by a retype of the final
	// character. For example, "ab" becoming "ac" with last size 2 sends Backspace and then 'c'.
	if (count2 == 0)
		{
		xvt.do_function_key(KEY_BACKSPACE);
		count2 = 1; // >0 it is
		}
	
	testdims_lastsize = slen;
	
	int startpos = slen - count2; // position in string (not cursor stuff)
	// A shorter field gives a negative count. For example, last size 5 and now 3 gives count2 =
	// -2. The field is then emptied and tracking restarts from zero.
	if (count2 < 0 || startpos < 0) 
		{ // content messed up. Clear all
		testdims.setText("");
		testdims_lastsize = 0;
		Log.e("dbg","strange input bug");
		return;
		}


    // dat holds 80 chars. keytask empties the field at 78 characters, so the new tail stays small,
    // but text inserted at once, such as a paste, can be longer.
    if (count2 > dat.length) dat = new char[count2];
    // Copies just the new tail, characters startpos to slen, into dat.
    testdims.getText().getChars(startpos,slen,dat,0);
    int i;
    for (i = 0; i < count2; i++)
    	{
    	char key_pressed = dat[i];
    	// Newlines in the field are dropped here; NUL chars are skipped too.
    	if (key_pressed == '\n');
    	else if (key_pressed > 0)
    		{
			my_keypressed(key_pressed);
			onkey_unicode = 0;
    		}
       	}
    // Records the time of this change so keytask does not clear the field while typing continues.
    last_keyclick_time = System.currentTimeMillis();
    update_ctrl_shift_alt();
   
    }

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}});
	
	
	// The IME's Next action is sent as Tab. Returning false lets the default action handling run
	// as well.
	testdims.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_NEXT)
			    {
			    Log.e("setOnEditorActionListener","TAB");
			    xvt.do_function_key(KEY_TAB);
			    }
			return false;
	    }
	}); 

	
	testdims.setOnKeyListener(new View.OnKeyListener() {
		
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// Ctrl, Alt and Meta chords are handled here and never reach the EditText, because both
		// key down and key up return true. The key's base character comes from the key map without
		// meta state and is lower-cased; a key with no character (0) falls through to the code
		// below.
		if (event.isCtrlPressed() || event.isAltPressed() || event.isMetaPressed())
			{
			char dd = (char) event.getKeyCharacterMap().get(keyCode, 0);
			
			// to work around Android manager bug (no clipboard active key with ctrl
			dd = Character.toLowerCase(dd);
			if (dd != 0)  // known key
				{
				// For Ctrl+V the local primary clip is replaced with empty text before the key is
				// forwarded.
				if (dd == 'v') // ctrl-v // paste
					{
					ClipboardManager cm = (ClipboardManager) MySessionActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setPrimaryClip(ClipData.newPlainText("", ""));
					}
			
				// On key down the character is sent first and each pressed modifier is then
				// toggled in xvt, followed by a repaint of the buttons.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
					my_keypressed(dd);
					if (event.isCtrlPressed()) xvt.do_function_key(KEY_CTRL);
					if (event.isAltPressed()) xvt.do_function_key(KEY_ALT);
					if (event.isMetaPressed()) xvt.do_function_key(KEY_WIN);
					update_ctrl_shift_alt();				
					}
				return true;
				}
			}

		onkey_unicode = event.getUnicodeChar();
	
		// Physical modifier keys are mirrored into xvt's latched state. Key down toggles only when
		// the mode is off and key up only when it is on, so auto-repeat never flips it twice.
		switch (keyCode) {
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			Log.e("setOnKeyListener", "ctrl is " + xvt.get_ctrl_mode());
			if (event.getAction() == KeyEvent.ACTION_DOWN && !xvt.get_ctrl_mode()) 
				xvt.do_function_key(KEY_CTRL);
			else if (event.getAction() == KeyEvent.ACTION_UP && xvt.get_ctrl_mode()) 
				xvt.do_function_key(KEY_CTRL);
			update_ctrl_shift_alt();
			return true; // cancel Not

		case KeyEvent.KEYCODE_ALT_RIGHT: // AltGr is sent as ctrl + alt
			if (event.getAction() == KeyEvent.ACTION_DOWN && !xvt.get_ctrl_mode()) 
				xvt.do_function_key(KEY_CTRL);
			else if (event.getAction() == KeyEvent.ACTION_UP && xvt.get_ctrl_mode()) 
				xvt.do_function_key(KEY_CTRL);
			if (event.getAction() == KeyEvent.ACTION_DOWN && !xvt.get_alt_mode()) 
				xvt.do_function_key(KEY_ALT);    				
			else if (event.getAction() == KeyEvent.ACTION_UP && xvt.get_alt_mode()) 
				xvt.do_function_key(KEY_ALT);
			update_ctrl_shift_alt();
			return true; // cancel Not

		case KeyEvent.KEYCODE_ALT_LEFT:
			if (event.getAction() == KeyEvent.ACTION_DOWN && !xvt.get_alt_mode()) 
				xvt.do_function_key(KEY_ALT);    				
			else if (event.getAction() == KeyEvent.ACTION_UP && xvt.get_alt_mode()) 
				xvt.do_function_key(KEY_ALT);
			update_ctrl_shift_alt();
			return true; // cancel Not

		case KeyEvent.KEYCODE_META_LEFT:
		case KeyEvent.KEYCODE_META_RIGHT:
			if (event.getAction() == KeyEvent.ACTION_DOWN && !xvt.get_win_mode()) 
				xvt.do_function_key(KEY_WIN);
			else if (event.getAction() == KeyEvent.ACTION_UP && xvt.get_win_mode()) 
				xvt.do_function_key(KEY_WIN);
			update_ctrl_shift_alt();
			return true; // cancel Not

		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			if (event.getAction() == KeyEvent.ACTION_DOWN && !xvt.get_shift_mode()) 
				xvt.do_function_key(KEY_SHIFT);
			else if (event.getAction() == KeyEvent.ACTION_UP && xvt.get_shift_mode()) 
				xvt.do_function_key(KEY_SHIFT);
			update_ctrl_shift_alt();
			return true; // cancel Not
		}

		// Key down and ACTION_MULTIPLE are mapped to xvt keys. Keys not listed return false, so
		// ordinary characters reach the EditText and its watcher.
		if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE)
				{					
				switch (keyCode)
					{
					case KeyEvent.KEYCODE_MENU:
						// a long press on menu pops up the soft keyboard
						if (event.getRepeatCount() > 0)
							{
							// Only the first repeat toggles the soft keyboard. Later repeats are
							// consumed, and popkeyboard_forced makes the following Menu key up be
							// consumed too. A short press returns false and keeps the normal menu
							// behavior.
							if (event.getRepeatCount() == 1)
								{
								Context context = getBaseContext();
								if (terminal != null && !has_hw_keyboard)
									terminal.show_keyboard_flag = true;
								((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
										.toggleSoftInput(0, 0);
								popkeyboard_forced = true;
								}
							return true;
							}
						return false;

					case KeyEvent.KEYCODE_VOLUME_UP:
						// Volume keys scroll the remote wheel. Their key-up events are also
						// consumed below so the volume never changes.
						xvt.pda_do_mouse_wheel(1);
						return true;

					case KeyEvent.KEYCODE_VOLUME_DOWN:
						xvt.pda_do_mouse_wheel(0);
						return true;

					case KeyEvent.KEYCODE_DPAD_UP:
					    xvt.do_function_key(KEY_UP);
					    // With Shift held, the arrow key is sent first and shift is then toggled
					    // through xvt.
					    if (event.isShiftPressed()) xvt.do_function_key(KEY_SHIFT);
						return true;

					case KeyEvent.KEYCODE_DPAD_DOWN:
					    xvt.do_function_key(KEY_DOWN);
					    if (event.isShiftPressed()) xvt.do_function_key(KEY_SHIFT);
						return true;

					case KeyEvent.KEYCODE_DPAD_LEFT:
					    xvt.do_function_key(KEY_LEFT);
					    if (event.isShiftPressed()) xvt.do_function_key(KEY_SHIFT);
						return true;

					case KeyEvent.KEYCODE_DPAD_RIGHT:
					    xvt.do_function_key(KEY_RIGHT);
					    if (event.isShiftPressed()) xvt.do_function_key(KEY_SHIFT);
						return true;
								
					case KeyEvent.KEYCODE_DEL:
						xvt.do_function_key(KEY_BACKSPACE);
						return true;
						
					case KeyEvent.KEYCODE_INSERT:
						xvt.do_function_key(KEY_INSERT);
						return true;
		                  
					case KeyEvent.KEYCODE_PAGE_UP:
						xvt.do_function_key(KEY_PGUP);
						return true;

					case KeyEvent.KEYCODE_PAGE_DOWN:
						xvt.do_function_key(KEY_PGDN);
						return true;
						
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
					case KeyEvent.KEYCODE_ENTER:
						xvt.do_function_key(KEY_ENTER);
						return true;

					case KeyEvent.KEYCODE_BACK:
						if (event.getSource() == InputDevice.SOURCE_MOUSE)
							{
							// ignore back events from a mouse
							return true;
							}
						ActionBar actionBar = getActionBar();
						// The first Back press only brings back a hidden action bar. After that,
						// Back either ends at once or asks for confirmation, depending on
						// param_confirmexit.
						if (!actionBar.isShowing()) 
							{
							actionBar.show();
							return true;
							}
						if (!myconfig.param_confirmexit)
							{
							stop_scroll_timer();
							if (timer_lite != null)
								timer_lite.cancel();
							if (timer_fasttext != null)
								timer_fasttext.cancel();
							finish();
							}
						else
							{
							show_message_abort("Do you want to close the session with the Windows PC?");
							}						
						return true;
							
					case KeyEvent.KEYCODE_FORWARD_DEL:
						xvt.do_function_key(KEY_DEL);
						return true;
						
					case KeyEvent.KEYCODE_TAB:
						xvt.do_function_key(KEY_TAB);
						return true;
						
					case KeyEvent.KEYCODE_ESCAPE:
						xvt.do_function_key(KEY_ESC);
						return true;
					
					case KeyEvent.KEYCODE_MOVE_HOME:
						xvt.do_function_key(KEY_HOME);
						return true;
					
					case KeyEvent.KEYCODE_MOVE_END:
						xvt.do_function_key(KEY_END);
						return true;

					case KeyEvent.KEYCODE_F1:
						xvt.do_function_key(KEY_F1);
						return true;
					
					case KeyEvent.KEYCODE_F2:
						xvt.do_function_key(KEY_F2);
						return true;
	
					case KeyEvent.KEYCODE_F3:
						xvt.do_function_key(KEY_F3);
						return true;
						
					case KeyEvent.KEYCODE_F4:
						xvt.do_function_key(KEY_F4);
						return true;
						
					case KeyEvent.KEYCODE_F5:
						xvt.do_function_key(KEY_F5);
						return true;
	
					case KeyEvent.KEYCODE_F6:
						xvt.do_function_key(KEY_F6);
						return true;
	
					case KeyEvent.KEYCODE_F7:
						xvt.do_function_key(KEY_F7);
						return true;
	
					case KeyEvent.KEYCODE_F8:
						xvt.do_function_key(KEY_F8);
						return true;
	
					case KeyEvent.KEYCODE_F9:
						xvt.do_function_key(KEY_F9);
						return true;
	
					case KeyEvent.KEYCODE_F10:
						xvt.do_function_key(KEY_F10);
						return true;
	
					case KeyEvent.KEYCODE_F11:
						xvt.do_function_key(KEY_F11);
						return true;
	
					case KeyEvent.KEYCODE_F12:
						xvt.do_function_key(KEY_F12);
						return true;
						
					default:
						return false;
					}
			}

			else if (event.getAction() ==  KeyEvent.ACTION_UP)
				{
				// Key up clears onkey_unicode and always resets popkeyboard_forced, returning true
				// only for the Menu release it was set for.
				onkey_unicode = 0;
				
				if (KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode)
					{
				    return true; // cancel Not
					}

				if (popkeyboard_forced && KeyEvent.KEYCODE_MENU == keyCode)
					{
					popkeyboard_forced = false;
				    return true; // cancel Not
					}
				popkeyboard_forced = false;
				
				
				}
			return false;
	}}); // set on key listener
	
	
		if (myconfig.param_fullscreen)
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setTitle("RDP");


		user_close_session = false;

		terminal.x_offset = 0;
		terminal.y_offset = 0;

		// Created here on the UI thread, so messages sent from the socket thread are handled on
		// the UI thread.
		hnd_handle = new MyHandler(this);
		st = new MySocketClass(hnd_handle, this);
		
		try
			{
			param_port = Integer.parseInt(myconfig.hostary[myconfig.param_my_session].port);
			}
		catch (Exception e) { }


		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		powerlock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "RDP");

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wififorever = wm.createWifiLock("vnc99");
        
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    // The Wi-Fi lock is taken only when the option is on and the active network is Wi-Fi at
	    // this moment.
	    if (myconfig.param_wifilock)
	    	{
	    	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		    if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
		    	{			
		    	wififorever.acquire();
		    	} // wifi
	    	} // lock

        if (powerlock != null)
            {
            if (myconfig.param_screenon) 
            	{
            	powerlock.acquire();
            	}
            
            }

		
		

		// Port and server come from the selected host entry. RunSocket starts the connect-and-read
		// thread.
		st.Port = param_port;

		st.Server = myconfig.hostary[myconfig.param_my_session].ip;

		st.RunSocket();

		key_timer=new Timer();
		keytask key_task = new keytask();
		// First run at once, then every 40 ms at a fixed rate.
		key_timer.scheduleAtFixedRate( key_task, 0L, 40L /* msecs */);


		
		timer_fasttext = new Timer();

		// load titleBarHeight
		LinearLayout title_probe = new LinearLayout(this);
		title_probe.setOrientation(LinearLayout.VERTICAL);
		title_probe.post(new Runnable() {
			@Override
			public void run() {
			Rect rect = new Rect();
			Window window = MySessionActivity.this.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			titleBarHeight = rect.top;
		}});

		
				/*
				 * fast text 
				 */
				
				timer_fasttext.cancel();
				// Each tick sends up to 20 bytes directly to xvt from the timer thread, without
				// the online check in my_keypressed. A newline sends Enter and ends the tick.
				timer_fasttext = new Timer();
				   //Set the schedule function and rate
				TimerTask timer_task_fasttext =            new TimerTask() {

				        @Override
				        public void run() {
				         	int i;
				        	if (fast_text_ary != null)	
				        	     {
				        	     int xleft = fast_text_ary.length;
				        	     xleft -= fast_text_index;                      

				                 boolean entered = false;
				        	     if (xleft > 20) // at most 20 keys per tick
				        	    	 xleft = 20;
				        	     // The loop counter also advances past the newline, so it counts
				        	     // as consumed. For "ab\ncd": the first tick sends a, b and Enter
				        	     // and the index becomes 3; the next sends c and d, the index
				        	     // reaches the length 5 and the array is released. Forty-five
				        	     // plain bytes take three ticks: 20, 20 and 5.
				        	     for (i = 0; i < xleft && !entered; i++)
				        	    	 {
				        	    	 if (fast_text_ary[fast_text_index+i] == '\n') 		     	
				        	    		{
				        	    		xvt.do_function_key(KEY_ENTER);
				        	    		entered = true;
				        	    		}
				        	    	 else
				        	    		 { // no ctrl change here
				    	        		 xvt.my_keypressedvt(fast_text_ary[fast_text_index+i]);
				    	        		 }
				        	    	 }
				        	     fast_text_index += i;				        	     				        	     
				        	     if (fast_text_ary.length <= fast_text_index)				        	     
				        	    	 {
				        	    	 fast_text_ary = null;
				        	         fast_text_index = 0;
				        	    	 }
				        	     }
				        	    
				        	}

				   };

				   // First run after 100 ms, then every 100 ms.
				   timer_fasttext.scheduleAtFixedRate(timer_task_fasttext, 100, 100);		
				   
		lite_secondleft = LITESECONDSLEFT;
		
		// Lite builds get a once-a-second countdown shown in the action bar title, and the session
		// ends when it reaches zero.
		if (myconfig.is_lite2)
			{

			timer_lite = new Timer();
			   //Set the schedule function and rate
			   TimerTask timertask_lite =            new TimerTask() {

			        @Override
			        public void run() {


			        	MySessionActivity.this.runOnUiThread(new Runnable() {
			        	     @Override
			        	     public void run() {
									// Runs each second on the UI thread, counting down from 300.
									// For example, 299 seconds left gives 4 minutes and 59
									// seconds, shown as " 4:59"; 65 seconds show as " 1:05".
									lite_secondleft--;
									int minutes = lite_secondleft / 60;
									int seconds = lite_secondleft - minutes * 60;
									String timetxt = String.format("%2d:%02d", minutes, seconds);
									
									String mtitle = "RDP Lite: " + timetxt;						        	
										getActionBar().setTitle(mtitle);
									
									// At zero this timer cancels itself and the fast-text timer,
									// then shows the closing dialog, which is the only way on.
									if (lite_secondleft <= 0)
										{
										timer_lite.cancel();
										if (timer_fasttext != null)
											timer_fasttext.cancel();
										close_lite_running();
										}

									} // run
			        	       }                  );
			                    }                };

					   // Starts one second after onCreate and repeats every second.
					   timer_lite.scheduleAtFixedRate(timertask_lite, 1000, 1000);					
					   } // lite
					}

	/**
	 * Both buttons stop the scroll task and end the activity; the dialog cannot be left another way.
	 */
	public void close_lite_running() {
		new AlertDialog.Builder(MySessionActivity.this).setTitle("Information").setMessage("The Lite version must close a session to the Server after 5 minutes. Please consider upgrading Acme Viewer to the paid version.").
		setCancelable(false).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			stop_scroll_timer();
		    finish();
			}}).setPositiveButton("Get the full version today", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

			stop_scroll_timer();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
								Uri.parse("http://market.android.com/search?q=pub:ExampleVendor"));
			MySessionActivity.this.startActivity(browserIntent);
            finish();
            return;
        
    }}			
		
		).show();
	}

	/**
	 * Reconnects after an error: resets xvt and starts a fresh MySocketClass on the same handler,
	 * with port and server read from config again. A Thread can only be started once, so a new
	 * instance is needed each time.
	 */
	public void restart_connection()
		{
		if (hnd_handle == null)
			return;

		xvt.init_vnc();

		st = new MySocketClass(hnd_handle, this);
		st.Port = param_port;
		st.Server = myconfig.hostary[myconfig.param_my_session].ip;
		st.RunSocket();

		}

	
	/**
	 * Characters are dropped while the socket is not connected.
	 */
	public void my_keypressed(int mychar) {
		if (!online)
			return;
		
		xvt.my_keypressedvt(mychar);
		
		}

	/**
	 * Copies the first asize bytes into a new burst only when no burst is pending; otherwise the
	 * text is not queued. The fast-text timer sends it from index 0.
	 */
	void clientcuttext(byte[] buf, int asize)
		{
		int i;
		if (fast_text_ary == null) 
			{
			fast_text_ary = new byte[asize];
			for (i = 0; i < asize; i++)	
				fast_text_ary[i] = buf[i];
			fast_text_index = 0;
			}
		}

	/**
	 * The right-button flag is checked first. It sends the press or release, then plays a click,
	 * redraws and shows a toast on the UI thread, and returns. Move or drag is checked before
	 * left, so flags 129 (B_MOVE | B_LEFT) only move the pointer, while 17 (B_LEFT | B_DOWN)
	 * presses the left button.
	 */
	public void a_mouse_event(int x, int y, int flags) {
		boolean is_down = (flags & B_DOWN) > 0;

		if ((flags & B_RIGHT) > 0)
			{

			xvt.pda_do_mouse_right_button(x, y, is_down);
			
			MySessionActivity.this.runOnUiThread(new Runnable() {
	    	     @Override
	    	     public void run() {
						if (terminal.isSoundEffectsEnabled())
						    ((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
						
						terminal.rewrite_screen();									
						do_a_toast ("right click");
    	     
	    	       } } );
			return;
			}  // right button
		else if ((flags & B_MOVE) > 0 || (flags & B_DRAG) > 0) 		
			xvt.pda_do_mouse_move(x, y);
		else if ((flags & B_LEFT) > 0)
			xvt.pda_do_mouse_left_button(x, y, is_down);
	
		terminal.rewrite_screen();
		}

	/**
	 * A double click is two full press-and-release pairs at the same point, sent back to back.
	 */
	void do_mouse_left_button2click(int x, int y) {
			xvt.pda_do_mouse_left_button(x,y,true);
			xvt.pda_do_mouse_left_button(x,y,false);
			xvt.pda_do_mouse_left_button(x,y,true);
			xvt.pda_do_mouse_left_button(x,y,false);
			}
	

	public boolean is_landscape = false;
	/**
	 * Holds 10 until onCreate sets it to the display's shorter side. onConfigurationChanged does
	 * not update it.
	 */
	public int landscape_height = 10;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
		{
		// Rotation resets the view to the origin with zoom 8. When fxx_offset is on, the F-key
		// panel is also closed, because extra_y has just been zeroed under it.
		super.onConfigurationChanged(newConfig);

		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation)
			is_landscape = true;
		else
			is_landscape = false;

		if (terminal != null)
			{
			terminal.extra_y = 0;
			terminal.clear_window = true;
			terminal.x_offset = 0;
			terminal.y_offset = 0;
			terminal.zoom_factor = 8;
			terminal.rewrite_screen();
			}

		if (myconfig.fxx_offset)
			close_all_buttons();
		
		} // onconfig

	
	/**
	 * Field length the TextWatcher saw last. Every clear of testdims must reset it to 0, or the
	 * next change is measured against a stale size.
	 */
	private int testdims_lastsize = 0;
	private char[] dat = new char[80];

	@Override
	public void onStart()
		{
		super.onStart();

		  // Takes the wake lock again after onStop released it, when the screen-on option is set.
		  if (powerlock != null)
    	    if (myconfig.param_screenon && !powerlock.isHeld())
	            {
                powerlock.acquire();
                }
		
        }
	
	@Override 
    protected void onStop(){
       super.onStop();
       
       // The wake lock is always released. The socket, key timer and Wi-Fi lock are stopped only
       // when param_backgroundrun is off, so the session can keep running in the background.
       if (powerlock != null && powerlock.isHeld())
           powerlock.release();
       
       if (!myconfig.param_backgroundrun)
    	   {
    	   if(st != null) 
	    		st.StopSocket();
	    	if (key_timer != null) 
				key_timer.cancel();

	    	if (wififorever != null && wififorever.isHeld()) 
	            wififorever.release();
	    	} // stopsocket
     }  

	
	
	/**
	 * Stops the connection, the timers and Wi-Fi lock regardless of param_backgroundrun.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// StopSocket only sets flags and interrupts the thread. The read loop ends when it next
		// checks running, at the latest after an 80 ms read timeout.
		if(st != null) 
    		st.StopSocket();
    	if (key_timer != null) 
			key_timer.cancel();
		if (timer_lite != null)
			timer_lite.cancel();
		if (timer_fasttext != null)
			timer_fasttext.cancel();
    
		if (wififorever != null && wififorever.isHeld()) 
            wififorever.release();
		
		xvt.realbmp = null;
	} // onDestroy


	
	/**
	 * Runs on the UI thread through the handler's data message. The offset argument is not used.
	 * Clearing my_busy_flag last lets the socket thread read again only after the bytes have been
	 * parsed and drawn.
	 */
	public void Onterminal_data(byte[] sock_buf, int offset, int insize) {
		xvt.do_transport_ingoing(sock_buf, insize);
		xvt.reload_bitmp();
		terminal.rewrite_screen();
		my_busy_flag = false;
		

		}




	 /**
	  * Ok stops the scroll task and timers and ends the activity; No only dismisses the dialog.
	  */
	 private void show_message_abort(String message) {
		   /* Create the Alert Dialog Builder Class */
		   AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		   alertBox.setTitle("Warning");
		   alertBox.setMessage(message);
		   /* When positive (yes/ok) is clicked */
		   alertBox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    stop_scroll_timer();
		    	
			if (timer_lite != null)
				timer_lite.cancel();				
			if (timer_fasttext != null)
				timer_fasttext.cancel();

			finish();
		    
		     }});

		   alertBox.setNegativeButton("No", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface arg0, int arg1) { 
				return;				  
			     }});
		  
		   alertBox.show();
	       return;
		   }

	/**
	 * Its single button ends the session in the same way as a disconnect.
	 */
	public void show_message(String line) {
		new AlertDialog.Builder(MySessionActivity.this).setTitle("Information").setMessage(line).
		setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			stop_scroll_timer();
			if (timer_lite != null)
				timer_lite.cancel();				
			if (timer_fasttext != null)
				timer_fasttext.cancel();
			finish();}}).show();
	}
	
	/**
	 * Reports a failed sign-on. Ok ends the session.
	 */
	public void show_message_nla() {
		new AlertDialog.Builder(MySessionActivity.this).setTitle("Remote desktop disconnected").setMessage("Sign on to the PC failed. Check your user id/password").
		setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			stop_scroll_timer();
			if (timer_lite != null)
				timer_lite.cancel();				
			if (timer_fasttext != null)
				timer_fasttext.cancel();
			finish();}}).show();
	}

		/**
		 * The same dialog as do_help, loading the bundled sign-on help page instead.
		 */
		void do_nla_for_dummies() {
			final Dialog dialog = new Dialog(this);
	        LayoutInflater factory = LayoutInflater.from (this);
	        final View helpView = factory.inflate(R.layout.helpdialog, null);
	    	dialog.setContentView(helpView);
			dialog.setTitle("Help");
			dialog.setCancelable(true);
			
		    WebView myWeb = helpView.findViewById(R.id.myweb);
		    myWeb.loadUrl("file:///android_asset/helpquickNLA.htm");
		    dialog.show();
		}

	/**
	 * The arguments are not used. It always shows the same fixed dialog, whose Ok only dismisses
	 * it.
	 */
	public void do_a_toast2(String text, int lowRowNo, int select_old)
		{
		new AlertDialog.Builder(MySessionActivity.this).setTitle("Information").setMessage("The LITE version includes only a limited set of VNC keys. This key is only possible in the paid version").
		setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			}}).show();

		}
	 
		private boolean slet_next = false;

	public void do_a_toast(String text)
		{
        Toast toast = Toast.makeText(getApplicationContext(),
                text, Toast.LENGTH_SHORT);
        toast.show();
		}


	public void do_a_long_toast(String text)
		{
        Toast toast = Toast.makeText(getApplicationContext(),
                text, Toast.LENGTH_LONG);
        toast.show();
		}

	/**
	 * Appends under the data_outg lock. The socket thread writes and resets the size under the
	 * same lock, so a copy is never split by a write. Pending bytes plus len must fit in 327679
	 * bytes, otherwise System.arraycopy throws and nothing is appended.
	 */
	public void send_raw_data(byte[] buf, int len)
		{
		synchronized (data_outg)
			{
			System.arraycopy(buf, 0, data_outg, data_outg_size, len);
			data_outg_size += len;
			}
		}
	
	
    /**
     * Receives what the socket thread posts: what 1 is an error dialog, 2 a toast, 3 received
     * bytes and 4 the connect notice. All four run on the UI thread.
     */
    class MyHandler extends Handler
    	{
    	   MySessionActivity tn;

    	   MyHandler(MySessionActivity t)
    	       { tn = t; }

    	      @Override public void handleMessage(Message msg) {
              Bundle b = msg.getData();
              switch (msg.what)
              { // these must be excuted from UIthread
              case 1:
            	  // Closes the F-key panel before the dialog. Ok ends the session.
            	  close_all_buttons();
                  String text = b.getString("message");
                  AlertDialog.Builder db = new AlertDialog.Builder(tn).setTitle("Information").setMessage(text).
                  setNeutralButton("Ok", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					stop_scroll_timer();
    					
    					if (timer_lite != null)
    						timer_lite.cancel();				
    					if (timer_fasttext != null)
    						timer_fasttext.cancel();
    					finish();
    					}});
                  
                  // Reconnect is offered unless the text starts with "Cannot", which covers the
                  // failed name lookup, connect and data-layer messages. An unknown host or a
                  // closed session does get the button.
                  if (!text.startsWith("Cannot"))
                  	{

                 	db.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							stop_scroll_timer();
    				            restart_connection();
    				            }});
                  	}

                 	db.show();
              	  break;         
              case 2:
                  text = b.getString("message");
                  do_a_toast(text);
            	  
            	  break;
              case 3:
            	  byte[] xbuf = b.getByteArray("message");

            	  // Bytes that arrive after the connection was marked offline are discarded.
            	  if (online)
                	 Onterminal_data(xbuf, 0, xbuf.length);
            	  
              break;
              case 4:
            	  // Posted once, on the socket thread's first loop pass after the connection is
            	  // up.
            	  xvt.my_connect_reply();
            	  
            	  break;
              } } } ;


    			
			private Button button_windows;
    			
    			/**
    			 * Every 40 ms, on the timer thread, it checks whether testdims holds 78 or more
    			 * chars and typing has paused for over 100 ms. The clear itself is posted to the
    			 * UI thread, and the flag blocks a second post until it has run. A 78th char typed
    			 * at time t is cleared at the first tick after t + 100 ms.
    			 */
    			public class keytask extends TimerTask
    				{
    				@Override
    				public void run()
    					{		
    					if ( last_keyclick_time_flag)
    					  return;

    					// clear the input field when it is nearly full and typing has paused
    					if (testdims.getText().length() >= 78 && (System.currentTimeMillis() - last_keyclick_time) > 100)
    							{
    	                    last_keyclick_time_flag = true;
    	        			MySessionActivity.this.runOnUiThread(new Runnable() {
    	        	     @Override
    	        	     public void run() {
    	        	             	testdims.setText("");
    	        	         		testdims_lastsize = 0;
    	        					last_keyclick_time_flag = false;
    	        					
    	        	             	}});
    							}
    					}
    				}


	
    public MySocketClass st = null;

    
        /**
         * Owns the TCP connection on its own thread. It reports progress and data to the handler,
         * reads into the activity's bufread and writes what is pending in data_outg.
         */
        class MySocketClass implements Runnable {
		private MyHandler hnd;
		private MySessionActivity tn;
		private Socket sk = null;
		private InputStream ing_Stream = null;
		private OutputStream outg_Stream = null;
		public byte X = 1;
		public byte Y = 1;
		public String Server = "";
		public int Port = 3389;

		/**
		 * Set to false from the UI thread by StopSocket, hence volatile.
		 */
		public volatile boolean running = true;

		/**
		 * Builds the thread but does not start it; RunSocket starts it. A finished instance cannot
		 * be restarted, so restart_connection makes a new one.
		 */
		public MySocketClass(MyHandler hndin, MySessionActivity tn) {
			hnd = hndin;
			this.tn = tn;
			mythead = new Thread(this);
		}

		public Thread mythead;

		public void RunSocket() {
			mythead.start();
		}

		public void StopSocket() {
			
			running = false;
			tn.online = false;

			try {
				mythead.interrupt();
			} catch (SecurityException s) {
			}
			
		} // stop
		
		/**
		 * These four builders give the what codes 1 to 4 that MyHandler switches on. Text or bytes
		 * go under the "message" key.
		 */
		private Message ErrorToMessage(String message)
		{
			Message msg = new Message();
			msg.what = 1;
			Bundle b = new Bundle();
			b.putString("message", message);
			msg.setData(b);
			return msg;
		} // ErrorToMessage
		
		private Message InfoToMessage(String message)
			{
			Message msg = new Message();
			msg.what = 2;
			Bundle b = new Bundle();
			b.putString("message", message);
			msg.setData(b);
			return msg;
		} // InfoToMessage
		
		private Message DataToMessage(byte[] message)
		{
			Message msg = new Message();
			msg.what = 3;
			Bundle b = new Bundle();
			b.putByteArray("message", message);
			msg.setData(b);
			return msg;
		} // DataToMessage
		
		private Message connectMessage()
		{
			Message msg = new Message();
			msg.what = 4;
		 	return msg;
		} // connectMessage
		
        /**
         * Exact, case-sensitive match, first against the NetBIOS table and then against the
         * Bonjour table. It returns null when the name is null or not found. Server values
         * starting with "#" are resolved through it, so "#PC1" looks up "PC1".
         */
        private String netbios_lookup(final String name) {
        	int i;
        	
        	if (name == null)
        		return null;
        	
        	for (i = 0; i < myconfig.netbios_antal; i++)
        		if (myconfig.netbios_name[i] != null &&
        			name.compareTo(myconfig.netbios_name[i]) == 0) return myconfig.netbios_ip[i]; 
	
        	for (i = 0; i < myconfig.bonjour_antal; i++)
        		if (myconfig.bonjour_name[i] != null &&
        			name.compareTo(myconfig.bonjour_name[i]) == 0) return myconfig.bonjour_ip[i]; 

        	return null;
        } // netbios_lookup
		
		
		public void run() {
	
			// Stays 1 until the first loop pass with a connected socket sends the connect message,
			// so that message goes out only once.
			int connectreply = 1;
			InetAddress addr;
	    	
	    	int sizer = 0;
	    	int totalbytes = 0;
	    	
	    	// Discards any outgoing bytes left from before this connection.
	    	data_outg_size = 0;
	    	
	    	my_busy_flag = false;
	    	
			if (Server.startsWith("#"))	
				{
				String myhostname = Server.substring(1);
				Server = netbios_lookup(myhostname);
				if (Server == null)
					{
					hnd.sendMessage(ErrorToMessage("Cannot lookup name: " + myhostname));
					return;
					}
				}
			
			try {
				addr = InetAddress.getByName(Server);
			} catch (UnknownHostException e) {
				// Name resolution, connect and stream setup each post their own error and end the
				// thread before online is ever set.
				hnd.sendMessage(ErrorToMessage("DNS says unknown host " + Server));
				return;
			}

			hnd.sendMessage(InfoToMessage("Connecting to " + Server + ":" + Port));
						
			try {
			sk = new Socket(addr, Port);
			} catch (IOException e) {
				hnd.sendMessage(ErrorToMessage("Cannot connect to Server: " + Server + ":" + Port));
				return;
				}

			
			try {
				ing_Stream = sk.getInputStream();
				outg_Stream = sk.getOutputStream();
				} catch (IOException e) {
					hnd.sendMessage(ErrorToMessage("Cannot open socket data layer " + Server + ":" + Port + " " + e));
					return;
				}
			
			try {
					sk.setKeepAlive(true);
				} catch (IOException e) {}
			
			tn.online = true;	

			try {
				// A read that receives nothing for 80 ms throws SocketTimeoutException. That is
				// the signal to hand over whatever has gathered in bufread.
				sk.setSoTimeout(80);  // set first blocking timeout to 80msec
			} catch (Exception e) { };
			
			while (running)
				{

				if (connectreply == 1 && sk.isConnected())
					{
					connectreply = 0;
					hnd.sendMessage(connectMessage());
					}
				
				// Pending output is written on every pass. On failure the error is logged and the
				// bytes are dropped, since the size is reset either way.
				synchronized (data_outg)
					{
					if (data_outg_size > 0)
						{
						try {
							savedata("iphone", data_outg, 0, data_outg_size);
							outg_Stream.write(data_outg, 0, data_outg_size);
						} catch (Exception e) {
						Log.e("dbgdbg","send_raw_data failed");
					    }
						data_outg_size = 0;
						} // write data
					}
					
				
				try {
					// A closed, unconnected or half-shut socket sets running to false; the
					// continue below then leaves the loop.
					if (sk.isClosed() || !sk.isConnected())
						running = false;

					if (sk.isInputShutdown() || sk.isOutputShutdown())
						running = false;
					
					
					if (!running) continue;
					
					if (my_busy_flag)
						{
						// the previous data is still being drawn
			            try {
							Thread.sleep(40);
						} catch (InterruptedException e) { }
						// Nothing is read while busy, so sizer stays 0 and the loop goes round
						// again after the sleep.
						sizer = 0;
						}
					else
						sizer = ing_Stream.read(bufread, totalbytes, (bufread.length - totalbytes));  // magic IO read

					if (sizer > 0) totalbytes += sizer;
					
					// A negative count is end of stream. What was read before it is handed over
					// first, and the socket is closed after the loop.
					if (sizer < 0)
						{
						Log.e("TEST","sizer < 0 in thread " + sizer + " " + (bufread.length - totalbytes));
						// Bytes gathered before the end of stream are posted as one last batch
						// before the close message.
						if (totalbytes > 0) hnd.sendMessage(DataToMessage(java.util.Arrays.copyOf(bufread, totalbytes)));
						hnd.sendMessage(ErrorToMessage("Windows PC has closed the session"));
						break;
						}
					
					// keep reading until the buffer is nearly full or the read times out
					if (totalbytes <= (bufread.length - 8192))
						continue; // read again

					byte[] buf2;
					try {
						buf2 = new byte[totalbytes];
					}
					catch (OutOfMemoryError ex) {
						Log.e("TEST","OutOfMemoryError");
						hnd.sendMessage(ErrorToMessage("RDP is low on memory, and must close the session"));
						return;
					}
					
					System.arraycopy(bufread, 0, buf2, 0, totalbytes); // make a copy

                    // Busy is set before posting so the reader stops until the UI thread has
                    // drawn. The copy lets bufread be reused right away.
                    my_busy_flag = true;
                    hnd.sendMessage(DataToMessage(buf2));

					totalbytes = 0;
					continue;

					}
				catch (SocketTimeoutException s)
					{
					// no more data right now, hand over what we have
					if (totalbytes <= 0)
						{
						my_busy_flag = false;
						continue;
						}
						
					byte[] buf2;
					try {
						buf2 = new byte[totalbytes];
					}
					catch (OutOfMemoryError ex) {
						Log.e("dbgdbg","OutOfMemoryError ex2");
						hnd.sendMessage(ErrorToMessage("RDP is low on memory, and must close the session"));
						return;
					}
					System.arraycopy(bufread, 0, buf2, 0, totalbytes); // make a copy

					try {
						// A failed post ends the loop, reports the closed session and closes the
						// socket.
						my_busy_flag = true;
                    	hnd.sendMessage(DataToMessage(buf2));
	                    } catch (Exception e) 														
	    						{
	    						running = false;
	    						hnd.sendMessage(ErrorToMessage("Windows PC has closed the session"));
	    						try {
	    							sk.close();
	    						} catch (IOException b) {
	    				              Log.e("stop","sk.close fails. harmless");				
	    						}
	    						}

					totalbytes = 0;
						
					continue;
					} // socket_timeout_ex
				catch (Exception e) {
				running = false;							
				hnd.sendMessage(ErrorToMessage("Windows PC has closed the session"));

				try {
					sk.close();
				} catch (IOException b) {
		              Log.e("stop","sk.close fails. harmless");				
				} // catch 
				} // catch exception
	
				} // while

			// Closes the socket once the loop has ended. It may already be closed, and any
			// exception here is ignored.
			try {
				sk.close();
				} catch (IOException b) {}

			Log.e("TEST","runs ends");
			
			} // run

		}  // class



	/**
	 * Receive buffer filled by the socket thread. Batches are handed out as copies so it can be
	 * refilled at once.
	 */
	byte[] bufread = new byte[65535];

	/**
	 * Called with every outgoing write; its body is empty.
	 */
	public void savedata(String fname, byte[] buf, int offset, int len)
		{
		} // savedata


	/**
	 * Formats the low byte of the value as two lowercase hex digits. 0x1AF gives "af" and 10 gives
	 * "0a".
	 */
	public String tohex(int mychar2)
	{
		
		String ps = "";
		int x;
		int low;
		
		int myh1 = mychar2 & 255;
		
		x = myh1 >> 4;
		low = myh1 & 15;
		if (x <= 9) ps += (char) (0x30 + x);
		else ps += (char) ((0x61 - 10) + x);

		x = low;
		if (x <= 9) ps += (char) (0x30 + x);
		else ps += (char) ((0x61 - 10) + x);

		return ps;
	}
	
	/**
	 * Sets myipaddr to a fixed fallback, then overwrites it with the Wi-Fi DHCP address when Wi-Fi
	 * is on, or otherwise with an address from the network interfaces. Any exception leaves the
	 * value already set.
	 */
	private void load_my_ip()
		
		{
			String thisip = "";
			String thisip2 = "192.168.20.30";

			myipaddr = thisip2;
			
			try {

			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

			if (wifiManager != null && wifiManager.isWifiEnabled())
				{
				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				if (dhcpInfo != null) {

					byte[] byteaddr = new byte[4];
					int i;
					for (i = 0; i < 4; i++)
						byteaddr[i] = (byte) ((dhcpInfo.ipAddress >> (i * 8)) & 0xFF);

					InetAddress addr = InetAddress.getByAddress(byteaddr);
					// An address built without a host name prints as "/" followed by the dotted
					// form, so the first character is dropped.
					thisip = addr.toString();
					if (thisip.length() > 1)
						{						
						thisip2 = thisip.substring(1);
						myipaddr = thisip2;
						}
				}
				
			} else {
				try
				{
			       Enumeration<NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
				   while (interfaces.hasMoreElements())
				       {
				       NetworkInterface current = interfaces.nextElement();
				       Enumeration<InetAddress> addresses = current.getInetAddresses();
				       while (addresses.hasMoreElements())
				    	   {
				    	   InetAddress current_addr = addresses.nextElement();
					       // Skips loopback addresses. The last non-loopback address found wins,
					       // and it may be IPv6.
					       if (current_addr.isLoopbackAddress()) continue;
					       
					       thisip2 = current_addr.getHostAddress();
					       
					       myipaddr = thisip2;
				    	   }
				        }
				} catch (SocketException e)
				       {
				       }
			
			
			}} catch (Exception e) {}
		}  // load_my_ip


	/**
	 * Absolute difference of the two floats. It is used to measure sideways finger movement on
	 * buttons.
	 */
	private final float my_diff(float f1, float f2)
		{
	    if (f1 > f2) return f1 - f2;
	    return f2 - f1;
		}
	
	public void update() {
		
	} // update

	/**
	 * Bytes queued for the socket. Guarded by the data_outg lock, except for the reset at thread
	 * start.
	 */
	int data_outg_size = 0;
	final byte[] data_outg = new byte[327679];

	public void fragmentClick(View v) {
		
	} // fragment click

	
	protected void onResize(float scaleWidth, float scaleHeight) {
		
	}

	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth,
			int oldHeight) {
		
	}

	public final int WAIT_NONE = 0;
	public final int WAIT_VERSION = 1;
	public final int WAIT_AUTH = 2;
	public final int WAIT_AUTH_RANDOM = 3;
	public final int WAIT_AUTH_RESULT = 4;
	public final int WAIT_SERVER_INIT = 5;
	public final int WAIT_SERVER_DATA = 6;
	public final int WAIT_SERVER_CHALLENGE = 7;
	public final int WAIT_SECURITY_RESULT = 8;
	public final int WAIT_AUTH_ARD = 9;

	/**
	 * Key codes understood by xvt.do_function_key. Modifier codes toggle a latched state and the
	 * others send a key.
	 */
	public final int KEY_F1 = 22;
	public final int KEY_F2 = 23;
	public final int KEY_F3 = 24;
	public final int KEY_F4 = 25;
	public final int KEY_F5 = 26;
	public final int KEY_F6 = 27;
	public final int KEY_F7 = 28;
	public final int KEY_F8 = 29;
	public final int KEY_F9 = 30;
	public final int KEY_F10 = 31;
	public final int KEY_F11 = 32;
	public final int KEY_F12 = 33;
	
	public final int KEY_ENTER = 46;
	public final int KEY_PGUP = 49;
	public final int KEY_PGDN = 50;

	public final int KEY_UP = 51;
	public final int KEY_DOWN = 52;
	public final int KEY_LEFT = 53;
	public final int KEY_RIGHT = 54;

	public final int KEY_DEL = 55;
	public final int KEY_TAB = 56;
	public final int KEY_ESC = 57;
	public final int KEY_CTRLALTDEL = 59;
	public final int KEY_ALT_TAB = 60;
	public final int KEY_ALT_F4 = 61;

	public final int KEY_HOME = 62;
	public final int KEY_INSERT = 63;
	public final int KEY_END = 64;
	public final int KEY_BACKSPACE = 65;
	public final int KEY_CTRL = 66;
	public final int KEY_ALT = 67;
	public final int KEY_WIN = 68;
	public final int KEY_SHIFT = 69;
	
	public final int KEY_PRTSCN = 72;
	public final int KEY_S_LOCK = 73;
	public final int KEY_PAUSE = 74;

    /**
     * Set by a long press on Menu that toggled the soft keyboard, so the matching Menu key up is
     * consumed.
     */
    private boolean popkeyboard_forced = false;

    public final int KBDFLAGS_EXTENDED	= 0x0100;
	public final int KBDFLAGS_DOWN = 0x4000;
	public final int KBDFLAGS_RELEASE = 0x8000;

	public final int MY_KBDFLAGS_DOWN = 0;
	public final int MY_KBDFLAGS_UP = 0xc000;



	/**
	 * When true, a long press on Menu toggles the soft input without setting the terminal's
	 * show_keyboard_flag.
	 */
	public boolean has_hw_keyboard = false;

}

/*
 * Hosts one app screen inside connect_detail_container, chosen by the numeric "item_id" string
 * extra of the launching intent. onCreate loads the saved configuration and sets the title from
 * myconfig.is_lite2. It then adds the matching fragment. While myconfig.is_locked is set, the
 * Configure and Settings screens show a locked message instead. onStart starts NetBIOS support
 * through myconfig whenever Wi-Fi is enabled.
 */
package dk.zalnonia.rdp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

public class phoneActivity  extends Activity
	{
	private static final boolean DEBUG = false;

	@Override
	protected void onStart ()
		{
		super.onStart();
		Log.e("rdp", "START");
		// start netbios support

		WifiManager wimanager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wimanager != null)
			{
			if (wimanager.isWifiEnabled())
				{
				myconfig.start_netbios();
				}
			}
		}


	/**
	 * Shows the quick-guide page from the app assets in a cancelable dialog.
	 */
	void do_help()
		{
		Dialog dialog;
		WebView myweb = null;

		dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.helpdialog, null);
		dialog.setContentView(layout);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		myweb = layout.findViewById(R.id.myweb);
		myweb.loadUrl("file:///android_asset/helpquick.htm");			
			
		dialog.show();

		}	
	

	@Override
	protected void onCreate (Bundle savedInstanceState)
		{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_connect_detail);

		myconfig.is_tablet = false;

		myconfig.load_registry(getBaseContext(), true);

		
		  final ActionBar actionbar = getActionBar();
			actionbar.setDisplayHomeAsUpEnabled(true); 
		
		
		if (myconfig.is_lite2)
			{
			this.setTitle("Mocha RDP LITE");
			}
		else
			{
			this.setTitle("Mocha RDP");
			}

		// On recreation the fragment manager restores the fragment it already holds, so one is
		// added only on first creation.
		if (savedInstanceState == null)
			{
			Fragment mychild = null;

			// Integer.parseInt throws NumberFormatException if the extra is missing or not a
			// number.
			int index = Integer.parseInt(getIntent().getStringExtra("item_id"));
			switch (index)
				{
				case 1:
					// Create the detail fragment and add it to the activity
					// using a fragment transaction.
					getActionBar().setTitle("Connect");
					// Connect and Configure both use iplistfragment; configure_flag tells it which
					// mode to run in.
					myconfig.configure_flag = false;
					mychild = new iplistfragment();
					break;

				case 2:
					// only show a message if locked
					if (myconfig.is_locked)
						{
						log_message();	
						// Returns before any fragment is added, leaving only the dialog over an
						// empty container.
						return;
						}
					else
					{
					getActionBar().setTitle("Configure");
					myconfig.configure_flag = true;
					mychild = new iplistfragment();					
					}
					break;

				case 3:
					// only show a message if locked
					if (myconfig.is_locked)
						{
						log_message();	
						return;
						}
					else
					{
					getActionBar().setTitle("Settings");
					mychild = new Settingsfragment();
					}
					break;

				case 7:
					getActionBar().setTitle("Net status");
					mychild = new netstatusfragment();
					break;
				case 8:
					getActionBar().setTitle("Quick guide");
					mychild = new quickfragment();
					break;
				case 9:
					getActionBar().setTitle("About");
					mychild = new aboutfragment();
					break;
				case 10:
					// Runs the lock toggle and adds no fragment; an unlisted index also leaves the
					// container empty.
					myconfig.run_lock_unlock(this);
					return;
					
				default:
					return;
				}
			
			getFragmentManager().beginTransaction().add(R.id.connect_detail_container, mychild).commit();
		
			
			}

		}
	
	
	private void run_unlock ()
		{
		myconfig.run_unlock(this);
		}

	/**
	 * Tells the user the configuration is locked. Unlock hands off to myconfig.run_unlock, and Ok
	 * just closes the dialog.
	 */
	private void log_message ()
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Information");
		builder.setMessage("The configuration is locked.");
		builder.setNegativeButton("Unlock", new DialogInterface.OnClickListener()
			{
				public void onClick (DialogInterface dialog, int which)
					{
					run_unlock();
					}
			});
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick (DialogInterface dialog, int which)
					{
					return;

					}
			});

		builder.show();

		}

	}

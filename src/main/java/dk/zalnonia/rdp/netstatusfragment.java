/*
 * Shows the device's network status and runs a ping against a host the user types in. When the
 * view is built, it takes a Wi-Fi lock if the active network is Wi-Fi. It then fills in the Wi-Fi
 * address and gateway, or a non-loopback interface address when Wi-Fi is off, and prefills the
 * ping field. The ping button starts a background thread that runs the system ping command and
 * posts the output back through a MyHandlerPing, which shows it and re-enables the button on the
 * UI thread. onStop releases the lock, and echoresult keeps the last result so a rebuilt view
 * shows it again.
 */
package dk.zalnonia.rdp;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class netstatusfragment extends Fragment
	{
	private static final boolean DEBUG = false;	
	private View rootView = null;
	/**
	 * Created again on each onCreateView, acquired only when the active network is Wi-Fi, and
	 * released in onStop if held.
	 */
	private WifiLock wififorever;
	/**
	 * Last text shown in the ping result view, starting empty. MyHandlerPing writes it and
	 * onCreateView reads it back, so a result survives a view rebuild in the same fragment
	 * instance.
	 */
	private String echoresult = "";

	/**
	 * Only the help item is handled here; any other item goes to the default Fragment handling.
	 */
	public boolean onOptionsItemSelected (MenuItem item)
		{
		final int n = item.getItemId();
		switch (n)
			{
			case R.id.help_item:
				do_help();
				return true;

			default:
				return super.onOptionsItemSelected(item);
			}
		}

	public static final String ARG_ITEM_ID = "item_id";
	

	/**
	 * Opens a cancelable dialog whose WebView shows the main help page from the app assets.
	 */
	void do_help()
		{
		Dialog dialog;
		WebView myweb = null;

		dialog = new Dialog(this.getActivity());
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(this.getActivity().LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.helpdialog, null);
		dialog.setContentView(layout);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		myweb = layout.findViewById(R.id.myweb);
		myweb.loadUrl("file:///android_asset/helpmain.htm");			
			
		dialog.show();

		}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{

		// Not attached here, since the framework attaches the returned view to container itself.
		rootView = inflater.inflate(R.layout.netstatus_fragment, container, false);

		WifiManager wm = (WifiManager) this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wififorever = wm.createWifiLock("vnc99aa");

		ConnectivityManager connManager = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is connected, so the null test keeps the
		// lock from being taken without a network.
		if ( mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI)
			{
			wififorever.acquire();
			}

		TextView mytext = rootView.findViewById(R.id.pingres);
		// Shows the last ping output, which is empty the first time.
		mytext.setText(echoresult);

		// make setting easier
		EditText et = rootView.findViewById(R.id.pingip);
		// Plain text with suggestions turned off, so the input method offers no word suggestions
		// while a host name or address is typed.
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);


		// Created here on the UI thread, so its messages are handled on that thread and may touch
		// views.
		final MyHandlerPing hp = new MyHandlerPing();

		final Button bping = rootView.findViewById(R.id.bping);
		bping.setOnClickListener(new OnClickListener()
			{

				public void onClick (View arg0)
					{
					// make sure button do not get double clicked
					bping.setEnabled(false);

					// close soft keyboard
					close_keyboard();

					TextView mytext = rootView.findViewById(R.id.pingres);
					// The result reads "wait" while a ping runs; this check stops a second thread
					// from starting for the same request.
					if (!mytext.getText().toString().startsWith("wait"))
						{
						mytext.setText("wait");
						// The button stays disabled until MyHandlerPing receives a reply from the
						// thread.
						pingHostname(hp);
						}
					}

			});

		// Also prefills the ping field, which replaces whatever was in it.
		load_screen_info();

		return rootView;
		}

	/**
	 * Forces the activity window to keep the soft keyboard hidden. If some view has focus, it also
	 * hides any keyboard open for that window. Called on ping and from onStop.
	 */
	public void close_keyboard()
		{
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();
		if (view != null)
			{
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		return;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// Lets the fragment take part in the options menu so onOptionsItemSelected gets the help
		// item; onCreateOptionsMenu below adds no items itself.
		this.setHasOptionsMenu(true);
		}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
		{
		}

	/**
	 * Takes results from the ping thread. what 1 carries the output in the "message" bundle entry,
	 * and what 2 means the entered host was too short. Both cases store the text in echoresult,
	 * show it and re-enable the ping button.
	 */
	class MyHandlerPing extends Handler
		{
		public void handleMessage (Message msg)
			{
			if (msg.what == 1)
				{
				TextView mytext = rootView.findViewById(R.id.pingres);
				Bundle bg = msg.getData();
				String result = bg.getString("message");
				echoresult = result;
				mytext.setText(echoresult);
				Button bping = rootView.findViewById(R.id.bping);
				bping.setEnabled(true);
				}
			else if (msg.what == 2)
				{
				TextView mytext = rootView.findViewById(R.id.pingres);
				echoresult = "Missing an IP address to ping";
				mytext.setText(echoresult);
				Button bping = rootView.findViewById(R.id.bping);
				bping.setEnabled(true);

				}
			}
		}

	/**
	 * Runs ping off the UI thread, because reading the command's output blocks until the process
	 * ends.
	 */
	private void pingHostname (final MyHandlerPing hp)
		{
		Thread pingThread = new Thread()
			{
				public void run ()
					{
					EditText et = rootView.findViewById(R.id.pingip);
					String command = et.getText().toString();
					// Fewer than two characters, including an empty field, counts as no address,
					// so it sends what 2 and runs nothing.
					if (command.length() < 2)
						{
						Message msg = new Message();
						msg.what = 2;
						hp.sendMessage(msg);
						return;
						}
					String line = "";
					String lines = "";
					try
						{
						// The count of four makes the process end by itself, so the read loop
						// below reaches end of stream.
						final Process process = Runtime.getRuntime().exec("ping -c 4 " + command);
						InputStreamReader ir = new InputStreamReader(process.getInputStream());
						BufferedReader br = new BufferedReader(ir);
						while ((line = br.readLine()) != null)
							{
							lines += line + "\n";
							}
						process.destroy();
						// After this extra newline, empty output has length 1, so the check below
						// reports it as "failed".
						lines += "\n";

						Message msg = new Message();
						msg.what = 1;

						if (lines.length() < 4)
							{
							lines = "failed";
							}

						Bundle bd = new Bundle();
						bd.putString("message", lines);
						msg.setData(bd);
						hp.sendMessage(msg);
						}
					catch (Exception e)
						{
						// Any exception, such as the process failing to start, is logged and still
						// sent as "failed", so the button comes back.
						Message msg = new Message();
						msg.what = 1;
						Bundle bd = new Bundle();
						Log.e("pingHostname"," bug "+e.toString());
						lines = "failed";
						bd.putString("message", lines);
						msg.setData(bd);
						hp.sendMessage(msg);
						}
					}
			};
		pingThread.start();

		}

	private void load_screen_info ()
		{
		int i;
		String ina;

		try
			{
			WifiManager WM = (WifiManager) this.getActivity().getApplicationContext().getSystemService(this.getActivity().WIFI_SERVICE);
			// are we on wifi, only show WiFi address
			if (WM != null && WM.isWifiEnabled())
				{
				DhcpInfo D = WM.getDhcpInfo();
				if (D != null)
					{
					// The lowest byte becomes the first octet: for example 0x0101A8C0 gives C0,
					// A8, 01, 01, that is 192.168.1.1.
					int ip = D.ipAddress;
					byte[] quads = new byte[4];
					for (i = 0; i < 4; i++)
						{
						quads[i] = (byte) ((ip >> i * 8) & 0xFF);
						}
					TextView ipAddress = rootView.findViewById(R.id.wifiip);
					ina = (InetAddress.getByAddress(quads)).toString();
					if (ina.length() > 1)
						{
						ipAddress.setText("WiFi IP Address : " + (ina.substring(1)));
						}

					// also show gateway info
					ip = D.gateway;
					quads = new byte[4];
					for (i = 0; i < 4; i++)
						{
						quads[i] = (byte) ((ip >> i * 8) & 0xFF);
						}
					ipAddress = rootView.findViewById(R.id.wifigateway);
					ina = (InetAddress.getByAddress(quads)).toString();
					if (ina.length() > 1)
						{
						ipAddress.setText("WiFi gateway : " + (ina.substring(1)));
						}

					// make setting the ping IP address easy
					EditText et = rootView.findViewById(R.id.pingip);
					// Uses the first saved host's address unless it is null or a "New..." or "#"
					// entry; otherwise it falls back to ina, which now holds the gateway address.
					if (myconfig.hostary[0].ip != null && !myconfig.hostary[0].ip.startsWith("New...") && !myconfig.hostary[0].ip.startsWith("#"))
						{
						et.setText(myconfig.hostary[0].ip);
						}

					else
						{
						et.setText(ina.substring(1));
						}
					}
				// With Wi-Fi enabled, the phone address label is left unset.
				return;
				}
			else
				{
				// figure out what IP address
				try
					{
					// Walks every interface and address; each non-loopback address overwrites the
					// same label, so the last one found is shown.
					for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
							.hasMoreElements();)
						{
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
								.hasMoreElements();)
							{
							InetAddress inetAddress = enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress())
								{
								TextView ipAddress = rootView.findViewById(R.id.phoneip);
								ipAddress.setText("Phone IP Address : " + inetAddress.getHostAddress());
								}
							}
						}
					}
				catch (SocketException ex)
					{
					}

				}

			}
		catch (Exception e)
			{
			}

		}

	/** Fragment lifecylce below this point **/
	@Override
	public void onStart ()
		{
		super.onStart();
		}

	@Override
	public void onResume ()
		{
		super.onResume();
		}

	@Override
	public void onPause ()
		{
		super.onPause();

		}

	@Override
	public void onStop ()
		{
		super.onStop();
		// Released only if held, since it is acquired only on Wi-Fi.
		if (wififorever != null)
			{
			if (wififorever.isHeld())
				{
				wififorever.release();
				}
			}
		close_keyboard();

		}
		
		
		}

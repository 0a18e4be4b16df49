package dk.zalnonia.rdp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import dk.zalnonia.rdp.dummy.DummyContent;

/**
 * <h1>list of session profiles</h1>
 * 
 *         This class is used to show the list of profiles defined. Purpose of
 *         the application is to make a list of profiles and use that list to
 *         connect to remote host (computer). <H2>Configure mode</H2> Basic user
 *         interface seen in (top right option menu) configure mode is a list of
 *         connection profiles.
 *         <LI>Profiles can be added using a option menu function.
 *         <LI>Drag'n'drop gives the option of reordering a profile list.
 *         <LI>The whole list can be sorted or deleted from the option menu.
 *         <H2>Normal mode</H2> Basic user interface seen in 'normal' mode
 *         (without option menu)
 *         <LI>If there is only one profile defined, the application will
 *         connect directly to that profile.
 * 
 */
public class iplistfragment extends Fragment {
	private static final boolean DEBUG = false;

	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The dummy content this fragment is presenting.
	 */

	private DummyContent.DummyItem mItem;

	private View rootView;
	String[] iplist = null;
	ListView l2;
	int bingo_antal = 0;

	
	static boolean first_time=true;
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		/**
		 * In non configure mode the option menu is irrelevant.
		 */
		if (myconfig.configure_flag)
			inflater.inflate(R.menu.iplist_menu, menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(myconfig.configure_flag);
		iplist = myconfig.load_iplist_advanced();

	}

	private TouchInterceptor mList;

	/**
	 * Rotates one profile from 'from' to 'to' and shifts the ones in between. Example: from=1,
	 * to=3 gives hostary[1]=old[2], hostary[2]=old[3], hostary[3]=old[1].
	 */
	private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from == to)
				return;
			int step;
			if (from < to)
				step = 1;
			else
				step = -1;
			/**
			 * Keep the moved profile aside, shift the ones in between one
			 * place towards the old position and put it at the new position
			 */
			myconfig.tmphostary = myconfig.hostary[from];
			// step is +1 or -1 so that i reaches 'to' exactly. The profile was saved in tmphostary
			// first, so hostary[from] can be overwritten here.
			for (int i = from; i != to; i = i + step) {
				myconfig.hostary[i] = myconfig.hostary[i + step];
			}
			myconfig.hostary[to] = myconfig.tmphostary;
			// Persist the new order first, then rebuild the display list from the stored config so
			// the rows match hostary.
			myconfig.save_registry(getActivity());
			iplist = myconfig.load_iplist_advanced();

			iplistarray adapter = new iplistarray(getActivity(), iplist);
			l2 = rootView.findViewById(R.id.ListView1);
			l2.setAdapter(adapter);

		}
	};

	/**
	 * The main userinterface setup
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.iplist_fragment, container, false);
		iplistarray adapter = null;

		// One profile in normal mode. On a tablet a real profile is not listed, because it is
		// connected to automatically further down. A "New..." placeholder is still shown.
		if (iplist.length == 1 && myconfig.configure_flag == false) {
			if (myconfig.is_tablet == true
					&& myconfig.hostary[0].ip.startsWith("New...") == false) {
				adapter = new iplistarray(getActivity(), new String[0]);
			} else {
				adapter = new iplistarray(getActivity(), iplist);
			}
		}

		else {
			adapter = new iplistarray(getActivity(), iplist);
		}

		l2 = rootView.findViewById(R.id.ListView1);
		l2.setAdapter(adapter);
		l2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (myconfig.configure_flag) {
					showconfigDialog(position);
				}

				else
					make_connection(position);
			}

		});

		// Drag'n'drop needs ListView1 in the layout to be a TouchInterceptor. The cast is only
		// done in configure mode.
		if (myconfig.configure_flag == true) {
			mList = (TouchInterceptor) l2;
			mList.setDropListener(mDropListener);
			registerForContextMenu(mList);
		}
		/**
		 * Start the connection automatically when in normal mode and the
		 * session list contains only one defined session
		 * */

		else if (iplist.length == 1
				&& myconfig.hostary[0].ip.startsWith("New...") == false)
			make_connection(0);

		return rootView;
	}

	/** Display a small message ( toast ) just on top of current activity. */
	public void do_a_toast(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.help_item:
			do_help();
			return true;
		case R.id.deleteall_item:
			do_deleteall();
			return true;
		case R.id.add_item:
			do_add();
			return true;
		case R.id.sort_item:
			do_sort();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Using a simpel dialog, it opens for the help document */
	void do_help() {
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater factory = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.helpdialog, null);
		dialog.setContentView(textEntryView);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		((WebView) textEntryView.findViewById(R.id.myweb))
				.loadUrl("file:///android_asset/helpconfig.htm");
		dialog.show();
	}

	/**
	 * Deletes every profile, but only after the user taps "Yes". "No" just closes the dialog.
	 */
	private void do_deleteall() {
		new AlertDialog.Builder(getActivity())
				.setTitle("Warning")
				.setMessage(
						"Do you really want to delete all elements in the list ?")
				.setNeutralButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								myconfig.delete_all();
								myconfig.save_registry(getActivity());
								iplist = myconfig.load_iplist_advanced();

								iplistarray adapter = new iplistarray(
										getActivity(), iplist);

								l2 = (ListView) rootView
										.findViewById(R.id.ListView1);
								l2.setAdapter(adapter);

							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();

	}

	/**
	 * Sorts profiles in place. Addresses starting with a digit are sorted numerically, all others
	 * by string order.
	 */
	private void do_sort() {
		int num_entries = 0;
		int i, j;
		boolean swapped = true;
		/**
		 * Find number of valid entries in config list (array)
		 */
		for (i = 0; i < myconfig.MAX_HOSTS; i++) {
			if (myconfig.hostary[i].ip == null)
				continue;
			if (myconfig.hostary[i].ip.length() > 0)
				num_entries++;
		}
		// With zero or one entry there is nothing to sort.
		if (num_entries <= 1)
			return;

		// Bubble sort that restarts from the top after every single swap. The loop condition stops
		// the pass at the first swap. It assumes the num_entries valid profiles are packed at
		// indexes 0..num_entries-1.
		while (swapped) {
			swapped = false;

			for (i = 0; swapped == false && i < num_entries - 1; i++) {

				if (myconfig.hostary[i].ip.matches("[0-9]{1,9}(\\.[0-9]{1,9})*")
						&& myconfig.hostary[i + 1].ip.matches("[0-9]{1,9}(\\.[0-9]{1,9})*")) {
					{
						String hs[] = myconfig.hostary[i].ip.split("\\.");
						long value_a = 0;

						// Each part is taken modulo 256, so "300" counts as 44. A fifth part gets
						// weight (long)256^-1 = 0 and is ignored. "10.1" counts as 10*256^3 +
						// 1*256^2.
						for (j = 0; j < hs.length; j++)
							value_a = value_a
									+ Integer.parseInt(hs[j]) % 256
									* (long) (Math.pow(256, (3 - j)));

						hs = myconfig.hostary[i + 1].ip.split("\\.");
						long value_b = 0;
						for (j = 0; j < hs.length; j++)
							value_b = value_b
									+ Integer.parseInt(hs[j]) % 256
									* (long) (Math.pow(256, (3 - j)));
						{
							if (value_a > value_b) {
								// swap them...!
								myconfig.host_list h = myconfig.hostary[i + 1];
								myconfig.hostary[i + 1] = myconfig.hostary[i];
								myconfig.hostary[i] = h;
								swapped = true;
							}
						}

					}
				} else {
					// At least one is not plain dotted numbers, so case-sensitive String.compareTo
					// is used. Digits sort before letters, and uppercase before lowercase.
					if (myconfig.hostary[i].ip.compareTo(myconfig.hostary[i + 1].ip) > 0) {
						// swap them...!
						myconfig.host_list h = myconfig.hostary[i + 1];
						myconfig.hostary[i + 1] = myconfig.hostary[i];
						myconfig.hostary[i] = h;
						swapped = true;
					}
				}

			}

		}
		// Save the sorted array, then reload the display strings so the list matches.
		myconfig.save_registry(getActivity());
		iplist = myconfig.load_iplist_advanced();

		iplistarray adapter = new iplistarray(getActivity(), iplist);

		l2 = rootView.findViewById(R.id.ListView1);
		l2.setAdapter(adapter);
	}

	/**
	 * A new profile goes into index num_entries, the first slot after the packed valid entries.
	 */
	private void do_add() {
		int i;
		int num_entries = 0;
		/**
		 * Find number of valid entries in config list (array)
		 */
		for (i = 0; i < myconfig.MAX_HOSTS; i++) {
			if (myconfig.hostary[i].ip == null)
				continue;
			if (myconfig.hostary[i].ip.length() > 0)
				num_entries++;
		}
		/**
		 * Test, see if there is space for more
		 */
		if (num_entries >= myconfig.MAX_HOSTS) {
			show_messagebox("No space for more devices");

		} else
			showconfigDialog(num_entries);
	}

	private void show_message(String s) {
		new AlertDialog.Builder(getActivity()).setTitle("Information")
				.setMessage(s)
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	/**
	 * Connects to profile n, which is kept in param_my_session for the session activity.
	 */
	private void make_connection(int n)

	{

		// Credentials remembered from an earlier login prompt are cleared and saved before each
		// attempt. They therefore never carry over to another profile.
		myconfig.param_my_session = n;

		/************ Clear remembered userid, password and domain ************/
		myconfig.myhusk_password = "";
		myconfig.myhusk_userid = "";
		myconfig.myhusk_domain = "";
		myconfig.save_registry(getActivity());
		// An empty address or the "New..." placeholder counts as an undefined profile.
		if (myconfig.hostary[myconfig.param_my_session].ip.length() > 0
				&& myconfig.hostary[myconfig.param_my_session].ip
						.startsWith("New...") == false) {
			/**
			 * Check for NLA login without stored user or password
			 */
			if (myconfig.hostary[myconfig.param_my_session].use_nla == true
					&& (myconfig.hostary[myconfig.param_my_session].macxuser
							.length() <= 0 || myconfig.hostary[myconfig.param_my_session].macxpassword
							.length() <= 0))
				get_user_password();
			else {
				do_a_toast("Connecting...");

				Intent intent = new Intent(getActivity(), MySessionActivity.class);
				startActivityForResult(intent, 0);
			}

		} else
		{
			show_message("An IP address has not been defined for this configuration. Use menu - configure.");

		}
	}

	/**
	 * Login prompt. Stored user and domain are filled in, the password field always starts blank.
	 * If a user is stored, focus goes straight to the password.
	 */
	private void get_user_password() {

		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View textEntryView = factory.inflate(R.layout.text_entry, null);
		CharSequence s;
		final EditText userInput = (EditText) textEntryView
				.findViewById(R.id.EditText1);
		final EditText passwordInput = (EditText) textEntryView
				.findViewById(R.id.EditText2);
		final EditText domainInput = (EditText) textEntryView
				.findViewById(R.id.EditText3);

		if (myconfig.hostary[myconfig.param_my_session].macxuser.length() > 0) {
			s = myconfig.hostary[myconfig.param_my_session].macxuser;
			userInput.setText(s, EditText.BufferType.EDITABLE);

			passwordInput.requestFocus();
		}
		if (myconfig.hostary[myconfig.param_my_session].macxdomain.length() > 0) {
			s = myconfig.hostary[myconfig.param_my_session].macxdomain;
			domainInput.setText(s);

		}

		s = "";
		passwordInput.setText(s, EditText.BufferType.EDITABLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Login")
				.setView(textEntryView)

				.setPositiveButton(

				"Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both user name and password are required. Only they are copied to the
						// remembered myhusk_ fields used for this session.
						if (userInput.getText().toString().length() > 0
								&& passwordInput.getText().toString().length() > 0) {
							do_a_toast("Connecting...");
							myconfig.myhusk_userid = userInput.getText()
									.toString();
							myconfig.myhusk_password = passwordInput.getText()
									.toString();

							Intent intent = new Intent(getActivity(),
									MySessionActivity.class);
							startActivityForResult(intent, 0);
						} else {

							do_a_toast("Required : User name and password");
							// Empty input reopens the same prompt. This repeats until both fields
							// are filled or Cancel is pressed.
							get_user_password();

						}

					}
				}).setNegativeButton("Cancel",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		builder.show();

	}

	/**
	 * Opens the profile configuration dialog for profile n.
	 */
	private void showconfigDialog(int n) {

		// n is the profile index to edit. For do_add it is the first free slot.
		FragmentManager fm = getFragmentManager();
		iplistDialogFragment confDialog = new iplistDialogFragment();
		confDialog.setCancelable(true);
		confDialog.setDialogTitle("Configure");
		confDialog.show(fm, "input dialog");
		confDialog.save_mother(this, n);

	}

	/**
	 * Rebuilds the list from the stored profiles after the configuration dialog changes them.
	 */
	public void onFinishInputDialog() {
		iplist = myconfig.load_iplist_advanced();
		iplistarray adapter = new iplistarray(getActivity(), iplist);

		l2 = rootView.findViewById(R.id.ListView1);
		l2.setAdapter(adapter);

	}

	void show_messagebox(String s) {
		new AlertDialog.Builder(getActivity()).setTitle("Information")
				.setMessage(s)
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

}

package dk.zalnonia.rdp;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 *  A list of function buttons for the key banner
 *  <li> Keys can be dragged using the drag-n-drop listener
 *  <li> Keys can be turned on || off using a checkbox
 *  <li> On back key, the settings page is presented again.
 *  <li> The menu option is about getting help or resetting the keys.
 *  
 *  Entries of myconfig.knap_a that start with 'x' are turned on, the rest of
 *  the string is the button name.
 */
public class keybannerfragment extends Fragment {
    private static final boolean DEBUG = false;
		
	private View rootView;
	private String knaplist[] = null;
	ListView l2;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.keybanner_menu, menu);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		knaplist = get_list();

	}

	private TouchInterceptor mList;

	/**
	 * Same rotation as the profile list. Example: from=4, to=2 gives knap_a[4]=old[3],
	 * knap_a[3]=old[2], knap_a[2]=old[4].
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
			/** Move the key at 'from' to 'to', shifting the keys in between */
			String[] entries = entries();
			String h = entries[from];
			for (int i = from; i != to; i = i + step) {
				entries[i] = entries[i + step];
			}
			entries[to] = h;

			// load_list_again sets a new adapter, which scrolls back to the top. The first visible
			// row is restored afterwards.
			int a1= l2.getFirstVisiblePosition();
			myconfig.save_registry(getActivity());
			load_list_again();
			l2.setSelection(a1);
	}
	};
	/**
	 * Entries of knap_a start with 'x' when the key is turned on. The 'x' is stripped for display
	 * and kept as the checked flag.
	 */
	ArrayList<DataModel> dataModels;
	private CustomAdapter adapter2;	
	/** helper routine, to load list of masked buttons from internal list */
	void load_list_again(){
		knaplist = get_list();
		dataModels = new ArrayList<>();
		for (int i = 0; i < knaplist.length; i++) {
							if(knaplist[i].startsWith("x"))
						dataModels.add(new DataModel(knaplist[i].substring(1), true));
					else
						dataModels.add(new DataModel(knaplist[i], false));

					
		}
		adapter2 = new CustomAdapter(dataModels, getActivity());
		l2.setAdapter(adapter2);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Uses the profile list layout, so ListView1 is a TouchInterceptor here too.
		rootView = inflater.inflate(R.layout.iplist_fragment, container, false);
		dataModels = new ArrayList<>();
		for (int i = 0; i < knaplist.length; i++) {
			if (knaplist[i] != null) {
				
				if(knaplist[i].startsWith("x"))
					dataModels.add(new DataModel(knaplist[i].substring(1), true));
				else
					dataModels.add(new DataModel(knaplist[i], false));
			}
		}

		adapter2 = new CustomAdapter(dataModels, getActivity());
		l2 = rootView.findViewById(R.id.ListView1);
		l2.setAdapter(adapter2);
		
		l2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {


				// The clicked position is used both as the dataModels index and as the knap_a
				// index. The two lists must have the same order.
				DataModel dataModel= dataModels.get(position);
				dataModel.checked = !dataModel.checked;
				adapter2.notifyDataSetChanged();
				change(position, dataModel.checked);

				myconfig.save_registry(getActivity());
				
				}

		});

		mList = (TouchInterceptor) l2;
		mList.setDropListener(mDropListener);
		registerForContextMenu(mList);
		// The list must hold focus to receive the back key handled below.
		l2.setFocusableInTouchMode(true);
		l2.requestFocus();
		
	    l2.setOnKeyListener( new View.OnKeyListener()
        	{
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    switch( keyCode )
                    {
                        // Back replaces this fragment with the settings page. Returning true
                        // consumes the key, so the activity does not also handle it.
                        case KeyEvent.KEYCODE_BACK:
                			FragmentManager fragmentManager = getFragmentManager();
                			Settingsfragment settings = new Settingsfragment();
                			                			
                			fragmentManager.beginTransaction().replace(R.id.connect_detail_container, settings).commit();
                            return true;
                    }
                }
                return false;
            }
        } );

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.help_item:
			do_help();
			return true;
		// Restore the default keys, save them, and redraw the list from the stored values.
		case R.id.reset_item:
			reset();
			myconfig.save_registry(getActivity());
			load_list_again();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The list this screen edits; menubannerfragment edits myconfig.menu_a through the same four. */
	String[] get_list() {
		return myconfig.get_knap_a_list();
	}

	String[] entries() {
		return myconfig.knap_a;
	}

	void change(int pos, boolean follow) {
		myconfig.change_knap(pos, follow);
	}

	void reset() {
		myconfig.reset_knaps();
	}

	void do_help() {
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater factory = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.helpdialog, null);
		dialog.setContentView(textEntryView);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		((WebView) textEntryView.findViewById(R.id.myweb))
				.loadUrl("file:///android_asset/helpbannerkeys.htm");
		dialog.show();
	}

}

/*
 * Shows the bundled quick-guide HTML page in a WebView as the fragment's whole content. onCreate
 * calls setHasOptionsMenu(false), so the framework does not call this fragment's
 * onCreateOptionsMenu.
 */
package dk.zalnonia.rdp;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import dk.zalnonia.rdp.dummy.DummyContent;

public class quickfragment extends Fragment
	{
	private static final boolean DEBUG = false;
	private View rootView = null;

	public static final String ARG_ITEM_ID = "item_id";
	
	/**
	 * The dummy content this fragment is presenting.
	 */
	private DummyContent.DummyItem mItem;

	
	
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public quickfragment ()
		{
		}


	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
		{
		  // Adds main_menu's items, but is reached only when the fragment declares an options
		  // menu.
		  inflater.inflate(R.menu.main_menu, menu);
		}

	
	/**
	 * Shows the main help page in a cancelable dialog over the hosting activity.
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
	public void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(false);
		}
	
	@Override
	public View onCreateView (LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState)
		{
		// Not attached here; the framework attaches the returned view to container.
		rootView = inflater.inflate(R.layout.quick_fragment, container, false);
		
		WebView myweb = null;
		myweb = rootView.findViewById(R.id.myweb);
		// Loads the quick guide from the app's assets folder.
		myweb.loadUrl("file:///android_asset/helpquick.htm");				
		
		return rootView;
		}
	

	@Override
	public void onStart()
		{
	    super.onStart();
	    }
	
	@Override
	public void onResume()
		{
	    super.onResume();
		}
	
	@Override
	public void onPause()
		{
	    super.onPause();
	    }
	
	@Override
	public void onStop()
		{
	    super.onStop();
	    }
		}

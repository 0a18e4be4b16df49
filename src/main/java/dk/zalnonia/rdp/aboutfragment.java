/*
 * Builds the About page in code as one padded TextView holding the activity title and, on a second
 * line, the build's version name; no layout is inflated.
 */
package dk.zalnonia.rdp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the app's title and version.
 */
public class aboutfragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView about = new TextView(getActivity());
		about.setPadding(32, 32, 32, 32);
		about.setText(getActivity().getTitle() + "\nVersion " + BuildConfig.VERSION_NAME);
		return about;
	}
}

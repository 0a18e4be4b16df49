/*
 * Settings screen built from the R.xml.settings preference resource, with a help item in its
 * options menu that opens helpsettings.htm in a dialog. The shared myconfig state is reloaded with
 * load_registry when the fragment is created, when it stops, and right before either banner editor
 * opens, so values are read again after each round of preference edits. Tapping the "Key banner"
 * or "Menu" preference replaces whatever is in connect_detail_container with the matching editor
 * fragment. That makes this fragment depend on its host layout having a view with that id.
 */
package dk.zalnonia.rdp;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Settingsfragment extends PreferenceFragment
{
    private Preference menubanner ;
    private Preference keybanner ;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.set_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help_item) {

            do_help();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    void do_help() {

        final Dialog dialog = new Dialog(this.getActivity());

        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //inflate the layout
        View layout = inflater.inflate(R.layout.helpdialog, null);

        //now set this layout into the dialog
        dialog.setContentView(layout);
        dialog.setTitle("Help");
        dialog.setCancelable(true);

        WebView myweb = layout.findViewById(R.id.myweb);
        myweb.loadUrl("file:///android_asset/helpsettings.htm");
        dialog.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);
		// Without this call the fragment's options menu is never requested, so the help item would
		// not appear.
		setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.settings);
        myconfig.load_registry(getActivity(), false);

        // These two preferences are kept so that onPreferenceTreeClick can match a tapped
        // preference against them by reference.
        menubanner = findPreference("Menu");
        keybanner = findPreference("Key banner");

    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Reloading on stop picks up whatever the preference screen wrote while it was open.
        myconfig.load_registry(getActivity(), false);
    }

    /**
     * Reads the "eula" asset line by line and appends a newline after each line. Any IOException,
     * including one partway through, makes it return an empty string rather than the partial text.
     * The reader is closed in finally, and a failure to close is ignored.
     */
    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eula")));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null)
                buffer.append(line).append('\n');
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) try { in.close(); } catch (IOException e) {}
        }
    }

    /**
     * Same reading as readEula, but from the "eulag" asset, with the same empty-string result on
     * failure.
     */
    private static CharSequence readEula_google(Activity activity) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eulag")));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null)
                buffer.append(line).append('\n');
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) try { in.close(); } catch (IOException e) {}
        }
    }

    private void showkeybannerDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        keybannerfragment  fragment = new keybannerfragment();
        // replace removes the current detail fragment, which is this settings fragment itself, and
        // puts the editor in its place. No back-stack entry is added.
        fragmentManager.beginTransaction()
                .replace(R.id.connect_detail_container, fragment)
                .commit();
    }


    private void showmenubannerDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        menubannerfragment  fragment = new menubannerfragment();
        fragmentManager.beginTransaction()
                .replace(R.id.connect_detail_container, fragment)
                .commit();
    }


    /**
     * The two checks are independent, so a tap on either banner preference opens its editor. Every
     * tap, matched or not, still goes on to the default handling in the super call.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen prefersceen, Preference pref)
    {
        if(pref == keybanner) {
            myconfig.load_registry(getActivity(), false);
            showkeybannerDialog();
        }
        if (pref == menubanner) {
            myconfig.load_registry(getActivity(), false);
            showmenubannerDialog();
        }
        return super.onPreferenceTreeClick(prefersceen, pref);
    }


}

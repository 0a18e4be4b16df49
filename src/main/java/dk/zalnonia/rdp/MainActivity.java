package dk.zalnonia.rdp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

/**
 * An activity representing a list of Connects. On handsets, touching
 * an item leads to a {@link phoneActivity}. On tablets, the activity
 * presents the list of items and the selected screen side-by-side
 * using two vertical panes.
 * <p>
 * The list of items is a {@link ConnectListFragment}.
 * <p>
 * This activity also implements the required
 * {@link ConnectListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class MainActivity extends Activity implements ConnectListFragment.Callbacks {

    static {
        // The native library is loaded once, when the class is initialised, before any instance
        // code runs.
        System.loadLibrary("native-lib");
    }

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    private static final boolean DEBUG = false;

    void do_help() {

        Log.e("rdp", "do_help a");
        final Dialog dialog = new Dialog(MainActivity.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //inflate the layout
        View layout = inflater.inflate(R.layout.helpdialog, null);

        //now set this layout into the dialog
        dialog.setContentView(layout);
        dialog.setTitle("Help");
        dialog.setCancelable(true);

        WebView myweb = layout.findViewById(R.id.myweb);
        myweb.loadUrl("file:///android_asset/helpquick.htm");
        dialog.show();
    }

    /**
     * Runs every time the activity becomes visible, so NetBIOS is started only while WiFi is
     * enabled at that moment. The application context is used to get WifiManager.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.e("rdp", "START");
        WifiManager mywifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mywifi != null) {
            if (mywifi.isWifiEnabled()) {
                myconfig.start_netbios();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Always set to true, whatever layout is actually used.
        myconfig.is_tablet = true;
        myconfig.load_registry(getBaseContext(), true);
        if (myconfig.is_lite2) {
            setTitle("Mocha RDP LITE");
        }
        else setTitle("Mocha RDP");

        if (findViewById(R.id.connect_detail_container) != null) {
            // The detail container view is present only in the
            // two-pane layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((ConnectListFragment) getFragmentManager().findFragmentById(
                    R.id.connect_list)).setActivateOnItemClick(true);
        }
    }

    /**
     * Callback method from {@link ConnectListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {
        Fragment fragment;

        if (mTwoPane) {
            // The id must be a numeric string, or parseInt throws NumberFormatException.
            int the_item = Integer.parseInt(id);
            // In two-pane mode, show the selected screen in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            switch (the_item) {
                // Items 2 and 3 change configuration, so they are blocked while myconfig.is_locked
                // is set. A dialog offering unlock is shown instead.
                case 3:
                    if (myconfig.is_locked) {
                        log_message();
                        return;
                    }
                    fragment = new Settingsfragment();
                    break;
                case 7:
                    fragment = new netstatusfragment();
                    break;
                case 8:
                    // Help opens a dialog and leaves the detail pane unchanged.
                    do_help();
                    return;
                case 9:
                    fragment = new aboutfragment();
                    break;
                // Items 1 and 2 both show iplistfragment. They differ only in
                // myconfig.configure_flag, which is set before the fragment is created.
                case 1:
                    myconfig.configure_flag = false;
                    fragment = new iplistfragment();
                    break;


                case 2:
                    if (myconfig.is_locked) {
                        log_message();
                        return;
                    }
                    myconfig.configure_flag = true;
                    fragment = new iplistfragment();
                    break;
                case 10:
                    // Lock and unlock are handled by myconfig and leave the detail pane unchanged.
                    myconfig.run_lock_unlock(this);
                    return;

                // Unknown ids do nothing.
                default:
                    return;

            }
            // Every detail fragment gets an empty arguments bundle.
            Bundle arguments = new Bundle();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .replace(R.id.connect_detail_container, fragment)
                    .commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, phoneActivity.class);
            // In single-pane mode, the id is passed on as the raw string, unparsed.
            detailIntent.putExtra(ConnectDetailFragment.ARG_ITEM_ID, id);
            startActivity(detailIntent);
        }
    }

    private void run_unlock() {
        myconfig.run_unlock(this);
    }

    /**
     * "Unlock" hands over to myconfig.run_unlock. "Ok" only dismisses the dialog.
     */
    private void log_message() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Information");
        alert.setMessage("The configuration is locked.");

        alert.setNegativeButton("Unlock", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                run_unlock();
            }
        });

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        alert.show();

    }
}

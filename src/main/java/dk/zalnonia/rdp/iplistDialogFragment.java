/*
 * Edits one saved host entry, chosen by index, in a dialog and writes the changes back to the
 * shared myconfig host array. save_mother has to run before the dialog is shown, because the
 * parent fragment and host index are static and load_data reads hostary at that index while the
 * view is built. Done and cancel copy the fields back through save_data and tell the parent to
 * refresh, while Delete shifts later hosts down instead. A lookup dialog fills a spinner from the
 * NetBIOS and Bonjour name tables in myconfig. Its Search button starts a background scan and
 * rebuilds the list four seconds later on the fragment's handler.
 */
package dk.zalnonia.rdp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class iplistDialogFragment extends DialogFragment {
    private static final boolean DEBUG = false;

    public EditText EditText_name, EditText_ip, EditText_port, EditText_macxuser,
            EditText_macxdomain, EditText_macxpassword;
    public CheckBox CheckBox_rightclick, CheckBox_ts, CheckBox_NLA;
    public Spinner spinner_screensize;
    Button btn;
    Button bsearch, bdelete, bhelp;
    Spinner s_ip;
    List<String> iplist;
    /**
     * Static, so one title is shared by every instance; it is applied in onCreateView, so
     * setDialogTitle has to be called before the view is built.
     */
    static String dialogTitle;

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mother != null) {
            save_data();
            mother.onFinishInputDialog();
        }
    }

    public void setDialogTitle(String title) {
        dialogTitle = title;
    }

    public iplistDialogFragment() {
    }

    /**
     * Parent fragment and host index are static, set together by save_mother and read by every
     * instance; my_session stays 0 if save_mother was never called.
     */
    static iplistfragment mother;
    static int my_session;

    public void save_mother(iplistfragment m, int f) {
        mother = m;
        my_session = f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The keyboard stays hidden when the dialog opens, and once it appears the window resizes
        // instead of being covered.
        getDialog().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.iplist_input_dialog, container);
        // load_data has to run first: it finds the form views and fills them from the selected
        // host, and save_data later reads those same views.
        load_data(inflater, container, view);
        bhelp = view.findViewById(R.id.btnHelp);
        bsearch = view.findViewById(R.id.btnlookup);
        btn = view.findViewById(R.id.btnDone);
        bdelete = view.findViewById(R.id.btnDelete);

        bhelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                do_help();
            }
        });

        bsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                do_search();
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mother != null) {
                    save_data();
                    mother.onFinishInputDialog();
                }
                dismiss();
            }
        });
        bdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int x;
                // If MAX_HOSTS were 4 and my_session 1, hosts 2 and 3 move to slots 1 and 2 and
                // slot 3 gets a fresh default entry; save_data is not called, so unsaved edits in
                // the form are dropped.
                if (mother != null) {
                    // Shift the following hosts down over the deleted one and clear the last slot
                    for (x = my_session; x < myconfig.MAX_HOSTS - 1; x++) {
                        myconfig.hostary[x] = myconfig.hostary[x + 1];
                    }
                    // The last slot gets a new entry, reset to defaults: empty strings and the
                    // standard RDP port 3389.
                    myconfig.hostary[myconfig.MAX_HOSTS - 1] = new myconfig.host_list();
                    myconfig.hostary[myconfig.MAX_HOSTS - 1].name = "";
                    myconfig.hostary[myconfig.MAX_HOSTS - 1].ip = "";
                    myconfig.hostary[myconfig.MAX_HOSTS - 1].port = "3389";
                    myconfig.hostary[myconfig.MAX_HOSTS - 1].macxuser = "";
                    myconfig.hostary[myconfig.MAX_HOSTS - 1].macxdomain = "";
                    myconfig.hostary[myconfig.MAX_HOSTS - 1].macxpassword = "";
                    myconfig.save_registry(getActivity());
                    mother.onFinishInputDialog();
                }
                dismiss();
            }
        });

        getDialog().setTitle(dialogTitle);
        return view;
    }

    /**
     * Opens a separate cancelable dialog whose web view loads a help page bundled in the app's
     * assets.
     */
    void do_help() {
        Dialog d = new Dialog(getActivity());
        LayoutInflater factory = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = factory.inflate(R.layout.helpdialog, null);
        WebView myWebView;
        d.setContentView(dialogView);
        d.setTitle("Help");
        d.setCancelable(true);
        myWebView = dialogView.findViewById(R.id.myweb);
        myWebView.loadUrl("file:///android_asset/helpconfig2.htm");
        d.show();
    }

    void load_netbios_from_memory() {
        Log.d("JANUS2", "TEST load_netbios_from_memory " + myconfig.netbios_antal + " "
                + myconfig.bonjour_antal);
        iplist.clear();
        boolean ok;
        for (int x = 0; x < myconfig.netbios_antal; x++) {
            Log.d("JANUS2", "TEST " + x + " " + myconfig.netbios_name[x] + " "
                    + myconfig.netbios_ip[x]);
            // NetBIOS names with this prefix are left out; the rest are kept only if no earlier
            // index, skipped ones included, holds the same IP.
            if (!myconfig.netbios_name[x].startsWith("TOMTOMPC")) {
                ok = true;
                for (int i = 0; ok && i < x; i++) {
                    if (myconfig.netbios_ip[i].contentEquals(myconfig.netbios_ip[x])) {
                        ok = false;
                    }
                }
                if (ok) iplist.add("#" + myconfig.netbios_name[x] + " " + myconfig.netbios_ip[x]);
            }
        }
        // Bonjour hosts are checked against every NetBIOS IP, not against each other, so a host
        // found by both lookups appears once under its NetBIOS name.
        for (int x = 0; x < myconfig.bonjour_antal; x++) {
            ok = true;
            for (int i = 0; ok && i < myconfig.netbios_antal; i++) {
                if (myconfig.netbios_ip[i].contentEquals(myconfig.bonjour_ip[x])) {
                    ok = false;
                }
            }
            if (ok)
                iplist.add("#" + myconfig.bonjour_name[x] + " " + myconfig.bonjour_ip[x]);
        }
        // The placeholder keeps the spinner from showing nothing when both tables give no entries.
        if (iplist.isEmpty()) {
            iplist.add("empty...");
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, iplist);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_ip.setAdapter(dataAdapter); // show the list
        s_ip.setSelection(0);
    }

    public void do_search() {
        // A fresh spinner and list are made on each call, and the handler tasks and the Select
        // button read these fields, so they act on the lookup dialog opened most recently.
        s_ip = new Spinner(getActivity());
        iplist = new ArrayList<String>();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, iplist);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_ip.setAdapter(dataAdapter); // show the list

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        load_netbios_from_memory();
        builder.setTitle("Lookup Windows PC");
        builder.setView(s_ip);

        builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Entries longer than one character are copied into the IP field: the whole entry
                // if it has no space, otherwise only the text before its last space; a position
                // outside the list does nothing.
                if (iplist.size() == 0)
                    return;
                int pos = s_ip.getSelectedItemPosition();
                int i;
                if (iplist.size() > pos && pos >= 0) {
                    if (iplist.get(pos).length() > 1) {
                        i = iplist.get(pos).lastIndexOf(' ');
                        if (i == -1) {
                            EditText_ip.setText(iplist.get(pos));
                        } else {
                            EditText_ip.setText(iplist.get(pos).substring(0, i));
                        }
                    }
                }
            }
        });
        // This listener is replaced after show(); Cancel below only closes the dialog.
        builder.setNeutralButton("Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Replace the neutral button's listener so the dialog stays open while scanning
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting the count and both NetBIOS tables before scanning means the rebuilt
                // list holds only NetBIOS hosts from this scan, while the Bonjour tables are kept.
                iplist.clear();
                iplist.add("wait...");
                myconfig.netbios_antal = 0;
                for (int x = 0; x < myconfig.netbios_ip.length; x++)
                    myconfig.netbios_ip[x] = null;
                for (int x = 0; x < myconfig.netbios_name.length; x++)
                    myconfig.netbios_name[x] = null;
                load_netbios();
            }
        });
    }

    /**
     * Handler bound to the thread that constructs the fragment, so the posted tasks run there and
     * can touch the spinner.
     */
    private Handler mHandler = new Handler();
    /**
     * Set from the start of a scan until the list is rebuilt four seconds later; while it is set,
     * load_netbios refuses a new scan and shows a toast.
     */
    private boolean wait_timer = false;

    @Override
    public void onDestroy() {
        // the list refresh needs the activity, so it does not outlive the dialog
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onDestroy();
    }

    /**
     * The spinner first shows the "wait..." list prepared by the Search button; the scan starts 5
     * ms later, and 4000 ms later mUpdateTimeTask rebuilds the list from whatever the name tables
     * hold then, without waiting for the scan to finish.
     */
    private void load_netbios() {
        if (wait_timer) {
            Toast.makeText(getActivity(), "wait", Toast.LENGTH_LONG).show();
            return;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, iplist);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_ip.setAdapter(dataAdapter); // show the list
        s_ip.setSelection(0);

        Toast.makeText(getActivity(), "Scanning - wait", Toast.LENGTH_LONG).show();
        // Removing before posting keeps at most one pending run of each task.
        mHandler.removeCallbacks(mnetbiosTask);
        mHandler.postDelayed(mnetbiosTask, 5);
        mHandler.removeCallbacks(mUpdateTimeTask);
        wait_timer = true;
        mHandler.postDelayed(mUpdateTimeTask, 4000);
    }

    /**
     * Fills the form from hostary[my_session]; the screen-size spinner uses the screensize array
     * resource, and the host's screen_size is the selected index into it.
     */
    private void load_data(LayoutInflater inflater, ViewGroup container, View view) {

        spinner_screensize = view.findViewById(R.id.spinnerscreensize);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.screensize,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_screensize.setAdapter(adapter);

        EditText_name = view.findViewById(R.id.name_string);
        EditText_name.setText(myconfig.hostary[my_session].name);
        EditText_ip = view.findViewById(R.id.ip_string);
        // A host whose IP starts with "New..." is shown with an empty IP field.
        if (myconfig.hostary[my_session].ip.startsWith("New...")) {
            EditText_ip.setText("");
        } else {
            EditText_ip.setText(myconfig.hostary[my_session].ip);
        }
        EditText_port = view.findViewById(R.id.port_string);
        EditText_port.setText(myconfig.hostary[my_session].port);
        CheckBox_rightclick = view.findViewById(R.id.rightclick_chkbox);
        CheckBox_rightclick.setChecked(myconfig.hostary[my_session].right_click_mouse);
        CheckBox_NLA = view.findViewById(R.id.nla_chkbox);
        CheckBox_NLA.setChecked(myconfig.hostary[my_session].use_nla);
        // IP, name, user and domain fields take plain text without suggestions.
        EditText_ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        EditText_macxpassword = view.findViewById(R.id.macxpassword_string);
        EditText_macxpassword.setText(myconfig.hostary[my_session].macxpassword);

        EditText_macxuser = view.findViewById(R.id.macxuser_string);
        EditText_macxuser.setText(myconfig.hostary[my_session].macxuser);
        EditText_macxuser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        EditText_macxdomain = view.findViewById(R.id.macxdomain_string);
        EditText_macxdomain.setText(myconfig.hostary[my_session].macxdomain);
        EditText_macxdomain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        spinner_screensize = view.findViewById(R.id.spinnerscreensize);
        spinner_screensize.setSelection(myconfig.hostary[my_session].screen_size);

        // Any change to this box unchecks it again and shows the warning, and save_data never
        // reads it, so no terminal-server setting is stored for the host.
        CheckBox_ts = view.findViewById(R.id.ts_chkbox);
        CheckBox_ts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckBox_ts.setChecked(false);
                show_message(
                        "Mocha RDP supports only Windows Workstation XP and Windows 7/8/10. A Terminal Server (TS) cannot be used. To offer Terminal Server access will require another patent license from Microsoft \u00AE. We have only bought a patent license to sell workstation access. If you use a Terminal Server, RDP will request the server for a console session."
                );
            }

        });
    }

    /**
     * Warning dialog with a single Ok button that only closes it.
     */
    public void show_message(String Message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Warning")
                .setMessage(
                        Message
                )
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Copies every form field back into hostary[my_session], then calls save_registry; the views
     * must already exist, which holds on the Done and cancel paths that call it.
     */
    private void save_data() {
        myconfig.hostary[my_session].name = EditText_name.getText().toString();
        myconfig.hostary[my_session].ip = EditText_ip.getText().toString();
        myconfig.hostary[my_session].port = EditText_port.getText().toString();
        myconfig.hostary[my_session].right_click_mouse = CheckBox_rightclick.isChecked();
        myconfig.hostary[my_session].use_nla = CheckBox_NLA.isChecked();
        myconfig.hostary[my_session].macxuser = EditText_macxuser.getText().toString();
        myconfig.hostary[my_session].macxdomain = EditText_macxdomain.getText().toString();
        myconfig.hostary[my_session].macxpassword = EditText_macxpassword.getText().toString();
        myconfig.hostary[my_session].screen_size = spinner_screensize.getSelectedItemPosition();
        myconfig.save_registry(getActivity());
    }

    /**
     * Runs the netbios socket call off the main thread and returns a fixed string.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            final netbios nb = new netbios();
            nb.RunSocket(null);
            return "Executed";
        }
    }

    private Runnable mnetbiosTask = new Runnable() {
        public void run() {
            new LongOperation().execute("");
        }
    };

    /**
     * Runs four seconds after a scan starts: refreshes the spinner from the name tables and clears
     * wait_timer so another scan may start.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            Log.e("findip", "waittask 1");
            iplist.clear();
            load_netbios_from_memory();
            Log.e("findip", "waittask 2");
            Log.e("findip", "waittask 3");
            wait_timer = false;
        }
    };

    public interface InputNameDialogListener {
        void onFinishInputDialog(String inputText);
    }
}

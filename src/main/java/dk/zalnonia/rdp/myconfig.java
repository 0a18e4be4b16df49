/*
 * Holds the app's settings as static state shared across the program and moves it to and from the
 * default SharedPreferences. load_registry fills hostary, knap_a, menu_a and the scalar params.
 * The list helpers, change_knap, change_menu and delete_all edit those arrays in memory, and
 * save_registry writes them back with hosts packed to the front. The lock dialogs set is_locked
 * and locked_string and save at once. start_netbios drives a repeating Handler timer that launches
 * netbios discovery in an AsyncTask, and the results land in the netbios_* tables under
 * netbioslock.
 */
package dk.zalnonia.rdp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class myconfig {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG9 = false;

    public static boolean param_backgroundrun;
    public static boolean param_hover_auto_off = false;
    public static boolean param_confirmexit;
    public static boolean param_zxing = false;
    public static boolean lockscreen = false;
    /**
     * Parallel tables of discovered hosts with 255 slots; entry k is valid for k < netbios_antal,
     * and netbios code touches them only while holding netbioslock.
     */
    public static String[] netbios_name = new String[255];
    public static String[] netbios_ip = new String[255];
    public static String[] bonjour_name = new String[255];
    public static String[] bonjour_ip = new String[255];
    public static int netbios_antal;
    public static int bonjour_antal;
    /**
     * Set to 1 once a name query has been sent to the ip at the same index; a broadcast RunSocket
     * resets every slot to 0, so known hosts are queried again.
     */
    public static int[] netbios_flag = new int[255];
    /**
     * Counts broadcast discovery requests; sendDiscoveryRequest_broadcast increments it.
     */
    public static int antal_netbios_lookup;
    public static Lock netbioslock = new ReentrantLock();
    public static boolean param_mouse_offset;
    public static int husk_height = 222;
    public static boolean is_locked = false;
    public static String locked_string = "";
    public static String param_banner_speed = "Normal";
    public static String fast_text_husk = "";
    public static String myhusk_password = "";
    public static String myhusk_userid = "";
    public static String myhusk_domain = "";
    public static boolean param_zoomstart = false;
    public static boolean configure_flag = true;

    /**
     * Sizes hostary and bounds the indexed preference keys, NAME0 to NAME49 and the like.
     */
    public static int MAX_HOSTS = 50;

    /**
     * One saved connection. When values are missing, load_registry gives port "3389",
     * right_click_mouse and use_nla true, and screen_size 1.
     */
    static class host_list {
        public String name;
        public String ip;
        public String port;
        public String macxpassword;
        public String macxuser;
        public String macxdomain;
        public boolean right_click_mouse;
        public boolean use_nla;
        public int screen_size;

    }

    /**
     * Slots stay null until load_registry creates all MAX_HOSTS entries. load_iplist, delete_all
     * and save_registry dereference every slot, so load_registry must run first.
     */
    public static host_list[] hostary = new host_list[MAX_HOSTS];
    /**
     * Entries mirror default_knaps and default_menu; a leading "x" on an entry is the mark that
     * change_knap and change_menu set and clear.
     */
    public static String[] knap_a;
    public static String[] menu_a;
    public static int param_my_session;
    public static boolean param_crypto;
    public static boolean param_fullscreen = true;
    public static boolean param_wifilock = true;
    public static boolean param_screenon = true;
    public static host_list tmphostary;
    public static boolean fxx_offset = true;
    public static int param_color_button = 0xFFF8F8F8;
    public static boolean is_tablet = false;

    /**
     * Counts hosts with a non-empty ip, then returns the ips of that many leading slots.
     * save_registry stores hosts packed from index 0, so after load_registry the filled slots come
     * first.
     */
    public static String[] load_iplist() {
        int antal = 0;
        for (int i = 0; i < MAX_HOSTS; i++) {
            if (hostary[i].ip != null && hostary[i].ip.length() > 0) {
                antal++;
            }
        }
        String[] iplist = new String[antal];
        for (int i = 0; i < antal; i++) {
            iplist[i] = hostary[i].ip;
        }
        return iplist;
    }

    /**
     * Blanking ip is enough for save_registry to drop the host, because it writes only non-empty
     * ips; the other fields are left as they are.
     */
    public static void delete_all() {
        for (int i = 0; i < MAX_HOSTS; i++) {
            hostary[i].name = "";
            hostary[i].ip = "";
        }
    }

    /**
     * Unlike load_iplist, this tolerates null slots and never returns an empty array.
     */
    public static String[] load_iplist_advanced() {
        if (hostary == null) {
            hostary = new host_list[MAX_HOSTS];
            for (int i = 0; i < MAX_HOSTS; i++) {
                hostary[i] = new host_list();
            }
        }

        int antal = 0;
        for (int i = 0; i < MAX_HOSTS; i++) {
            if (hostary[i] != null && hostary[i].ip != null && hostary[i].ip.length() > 0) {
                antal++;
            }
        }
        // With no hosts, "New..." is written into slot 0 of hostary itself, so later counts treat
        // it as a host ip. save_registry does not store it.
        if (antal == 0) {
            if (hostary[0] == null) {
                hostary[0] = new host_list();
            }
            hostary[0].ip = "New...";
            antal = 1;
        }
        String[] iplist = new String[antal];
        // Slots among the first antal that are null or blank show as "New...".
        for (int i = 0; i < antal; i++) {
            if (hostary[i] != null && hostary[i].ip != null && hostary[i].ip.length() > 0) {
                iplist[i] = hostary[i].ip;
            } else {
                iplist[i] = "New...";
            }
        }
        return iplist;
    }

    /**
     * Counts non-null entries over the length of default_menu and returns that many leading
     * entries with their x marks intact; with the defaults, 11 of 12 entries come back and the
     * trailing null is dropped.
     */
    public static String[] get_menu_a_list() {
        int antal = 0;
        for (int i = 0; i < default_menu.length; i++) {
            if (menu_a[i] != null) {
                antal++;
            }
        }
        String[] l = new String[antal];
        for (int i = 0; i < antal; i++) {
            l[i] = menu_a[i];
        }
        return l;
    }

    /**
     * pos must index a non-null entry. follow true makes sure the entry has a leading x, and false
     * strips one; repeating a call changes nothing, e.g. "xZoom" with false gives "Zoom", and
     * false again still gives "Zoom".
     */
    public static void change_menu(int pos, boolean follow) {
        String item = menu_a[pos];
        if (follow == false) {
            /* remove the x */
            if (item.startsWith("x")) {
                item = item.substring(1);
            }
            menu_a[pos] = item;
        } else {
            if (!item.startsWith("x")) {
                item = "x" + item;
            }
            menu_a[pos] = item;
        }
    }

    /**
     * Builds a new array from the defaults, including the trailing null, so all x changes are
     * discarded.
     */
    public static void reset_menus() {
        menu_a = new String[default_menu.length];
        for (int i = 0; i < default_menu.length; i++) {
            menu_a[i] = null;
        }
        for (int i = 0; i < default_menu.length; i++) {
            menu_a[i] = default_menu[i];
        }
    }

    /**
     * Same counting as get_menu_a_list, applied to knap_a over the length of default_knaps.
     */
    public static String[] get_knap_a_list() {
        int antal = 0;
        for (int i = 0; i < default_knaps.length; i++) {
            if (knap_a[i] != null) {
                antal++;
            }
        }
        String[] l = new String[antal];
        for (int i = 0; i < antal; i++) {
            l[i] = knap_a[i];
        }
        return l;
    }

    /**
     * Same x-mark rules as change_menu, applied to knap_a.
     */
    public static void change_knap(int pos, boolean follow) {
        String item = knap_a[pos];
        if (follow == false) {
            /* remove the x */
            if (item.startsWith("x")) {
                item = item.substring(1);
            }
            knap_a[pos] = item;
        } else {
            if (!item.startsWith("x")) {
                item = "x" + item;
            }
            knap_a[pos] = item;
        }
    }

    /**
     * Builds a new array from default_knaps and drops every x change.
     */
    public static void reset_knaps() {
        knap_a = new String[default_knaps.length];
        for (int i = 0; i < default_knaps.length; i++) {
            knap_a[i] = null;
        }
        for (int i = 0; i < default_knaps.length; i++) {
            knap_a[i] = default_knaps[i];
        }
    }

    /**
     * Holds 36 entries, each starting with x, followed by a null. The null ends load_registry's
     * read loop and is left out by get_knap_a_list.
     */
    public static String[] default_knaps = {"xshift", "xctrl", "xalt", "xwin", "xenter", "x←", "x↑", "x↓", "x→", "xpgup",
            "xpgdn", "xesc", "xtab", "xins",
            "xdel", "xF1", "xF2", "xF3", "xF4",
            "xF5", "xF6", "xF7", "xF8", "xF9", "xF10", "xF11", "xF12", "xhome", "xend", "xhover", "xright click", "xw-up", "xw-down", "xalt+tab", "xctrlaltdel", "xalt+f4", null};

    /**
     * Holds 11 entries followed by a null terminator, used the same way as default_knaps.
     */
    public static String[] default_menu = {"xABC", "xLock", "xKeys", "xZoom", "xDisconnect", "xBarcode scanner",
            "xVoice input", "xSend clipboard", "xQuick guide", "xFull screen", "xFast typing", null};

    public static boolean is_lite2 = true;

    /**
     * Rebuilds knap_a, menu_a and every hostary slot from stored keys and falls back to defaults
     * for missing keys. Any in-memory edits that were not saved are lost.
     */
    public static void load_registry(Context mycontext, boolean punkt_mode) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mycontext);
        knap_a = new String[default_knaps.length];
        for (int i = 0; i < default_knaps.length; i++) {
            knap_a[i] = null;
        }
        /* default knaps */
        for (int i = 0; default_knaps[i] != null; i++) {
            String p = "knap_a_" + i;
            // Reads key knap_a_<i>, falling back to the default entry; the trailing null slot
            // stays null.
            knap_a[i] = sharedPref.getString(p, default_knaps[i]);
        }

        menu_a = new String[default_menu.length];
        for (int i = 0; i < default_menu.length; i++) {
            menu_a[i] = null;
        }
        /* default menus */
        boolean fast_is_set = false;
        for (int i = 0; default_menu[i] != null; i++) {
            String p = "menu_a_" + i;
            menu_a[i] = sharedPref.getString(p, default_menu[i]);
            if (menu_a[i].contains("Fast typing")) {
                fast_is_set = true;
            }
        }

        // If no stored entry contains "Fast typing", the whole menu returns to defaults and the
        // stored x marks are dropped; a saved menu without that item, for example, comes back as
        // default_menu.
        if (fast_is_set == false) {
            reset_menus();
        }

        param_crypto = sharedPref.getBoolean("CRYPTO", false);

        // Creates fresh objects on every call, so references held to the old slots no longer
        // reflect hostary.
        for (int i = 0; i < MAX_HOSTS; i++) {
            hostary[i] = new host_list();
            String p = "";


            p = "NAME" + i;
            hostary[i].name = sharedPref.getString(p, "");
            p = "IP" + i;
            hostary[i].ip = sharedPref.getString(p, "");
            p = "PORT" + i;
            hostary[i].port = sharedPref.getString(p, "3389");
            // A stored empty port also becomes "3389", not only a missing key.
            if (hostary[i].port.length() == 0) {
                hostary[i].port = "3389";
            }
            p = "MACXUSER" + i;
            hostary[i].macxuser = sharedPref.getString(p, "");
            p = "MACXPASSWORD" + i;
            hostary[i].macxpassword = sharedPref.getString(p, "");
            p = "MACXDOMAIN" + i;
            hostary[i].macxdomain = sharedPref.getString(p, "");
            p = "RCLICK" + i;
            hostary[i].right_click_mouse = sharedPref.getBoolean(p, true);
            p = "NLA" + i;
            hostary[i].use_nla = sharedPref.getBoolean(p, true);
            p = "SCREENSIZE" + i;
            hostary[i].screen_size = sharedPref.getInt(p, 1);
        }
        // MOUSEOFFSET, ZOOMSTART, AUTOHOVER, CONFIRMEXIT, BACKGROUNDRUN and CRYPTO are read here
        // but never written by save_registry, so they keep their stored values.
        param_mouse_offset = sharedPref.getBoolean("MOUSEOFFSET", false);

        param_zoomstart = sharedPref.getBoolean("ZOOMSTART", true);

        param_hover_auto_off = sharedPref.getBoolean("AUTOHOVER", false);
        param_confirmexit = sharedPref.getBoolean("CONFIRMEXIT", true);
        param_zxing = sharedPref.getBoolean("paramZXING", false);

        param_banner_speed = sharedPref.getString("KEYBANNERSPEED", "Normal");

        param_my_session = sharedPref.getInt("SESSION", 0);
        param_backgroundrun = sharedPref.getBoolean("BACKGROUNDRUN", true);
        param_fullscreen = sharedPref.getBoolean("FULL", false);
        is_locked = sharedPref.getBoolean("LOCKED", false);
        locked_string = sharedPref.getString("LOCKEDKEY", "");
        // Forces fullscreen off in memory only; the stored FULL value is untouched.
        if (punkt_mode) {
            param_fullscreen = false;
        }

    }

    public static void save_registry(Context mycontext) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mycontext);
        SharedPreferences.Editor edit = sharedPref.edit();
        String p = "";
        int i, j;

        // Clears all MAX_HOSTS slots first, so slots past the packed count don't keep old hosts;
        // with three stored hosts and one deleted, keys 0 and 1 are rewritten and key 2 stays
        // cleared. USER, 8COLOR and KEYBOARD keys are cleared too, though load_registry doesn't
        // read them.
        for (i = 0; i < MAX_HOSTS; i++) {
            p = "NAME" + i;
            edit.putString(p, "");
            p = "IP" + i;
            edit.putString(p, "");
            p = "PORT" + i;
            edit.putString(p, "3389");
            p = "USER" + i;
            edit.putString(p, "");
            p = "MACXPASSWORD" + i;
            edit.putString(p, "");
            p = "MACXUSER" + i;
            edit.putString(p, "");
            p = "MACXDOMAIN" + i;
            edit.putString(p, "");
            p = "RCLICK" + i;
            edit.putBoolean(p, true);
            p = "NLA" + i;
            edit.putBoolean(p, true);
            p = "8COLOR" + i;
            edit.putBoolean(p, false);
            p = "KEYBOARD" + i;
            edit.putInt(p, 0);
            p = "SCREENSIZE" + i;
            edit.putInt(p, 1);
        }

        // Writes every slot, including the trailing null, which the Editor treats as removing that
        // key.
        for (i = 0; i < knap_a.length; i++) {
            String item = knap_a[i];
            p = "knap_a_" + i;
            edit.putString(p, item);
        }
        for (i = 0; i < menu_a.length; i++) {
            String item = menu_a[i];
            p = "menu_a_" + i;
            edit.putString(p, item);
        }
        // Only hosts with a non-empty ip, other than the "New..." placeholder, are written,
        // renumbered by j. Hosts in slots 0 and 3 are stored as 0 and 1.
        j = 0;
        for (i = 0; i < MAX_HOSTS; i++) {
            // Every slot needs a non-null ip here; load_registry supplies "" when the key is
            // missing.
            if (hostary[i].ip.length() > 0 && !hostary[i].ip.startsWith("New...")) {
                p = "NAME" + j;
                edit.putString(p, hostary[i].name);
                p = "IP" + j;
                edit.putString(p, hostary[i].ip);
                p = "PORT" + j;
                edit.putString(p, hostary[i].port);
                p = "MACXPASSWORD" + j;
                edit.putString(p, hostary[i].macxpassword);
                p = "MACXDOMAIN" + j;
                edit.putString(p, hostary[i].macxdomain);
                p = "MACXUSER" + j;
                edit.putString(p, hostary[i].macxuser);

                p = "RCLICK" + j;
                edit.putBoolean(p, hostary[i].right_click_mouse);
                p = "NLA" + j;
                edit.putBoolean(p, hostary[i].use_nla);
                p = "SCREENSIZE" + j;
                edit.putInt(p, hostary[i].screen_size);


                j++;
            }
        }

        edit.putString("KEYBANNERSPEED", param_banner_speed);
        edit.putBoolean("paramZXING", param_zxing);
        edit.putInt("SESSION", param_my_session);
        // punkt_mode changes param_fullscreen in memory only, so the stored choice is kept.
        edit.putBoolean("FULL", sharedPref.getBoolean("FULL", param_fullscreen));
        edit.putBoolean("LOCKED", is_locked);
        edit.putString("LOCKEDKEY", locked_string);

        // commit writes synchronously before returning, and its boolean result is not checked.
        edit.commit();
    }

    /**
     * Toggles between the two dialogs based on is_locked.
     */
    public static void run_lock_unlock(final Activity activity) {
        if (is_locked) {
            run_unlock(activity);
        } else {
            run_lock(activity);
        }
    }

    /**
     * Ok stores the typed text as the key, even when empty, sets the lock and saves at once;
     * Cancel changes nothing.
     */
    public static void run_lock(final Activity activity) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("Lock with key");
        alert.setMessage("Lock the configuration, useful for a system administrator");
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                locked_string = input.getText().toString();
                is_locked = true;
                save_registry(activity);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    public static void run_unlock(final Activity activity) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("Unlock with key");
        alert.setMessage("The configuration is locked.");
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // contentEquals needs an exact, case-sensitive match; a key saved as "" is
                // unlocked by an empty input.
                if (locked_string != null && locked_string.contentEquals(input.getText().toString())) {
                    is_locked = false;
                    locked_string = "";
                    save_registry(activity);
                    return;
                }
                // On a mismatch, only an error dialog appears and the lock stays in place.
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle("Error");
                alert.setMessage("Wrong key");
                alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, and
     * netbiosdisplayTask runs there.
     */
    private static Handler mHandler = new Handler();

    /**
     * Removing pending callbacks first keeps repeated calls from scheduling the task twice; the
     * first tick comes after 100 ms with the counter at 0, so a scan starts at once.
     */
    public static final void start_netbios() {
        netbios_counter = 0;
        mHandler.removeCallbacks(netbiosdisplayTask);
        mHandler.postDelayed(netbiosdisplayTask, 100);
    }

    /**
     * Ticks left before the next scan; LongOperation sets it to 4.
     */
    static int netbios_counter = 0;
    /**
     * Reposts itself every second with no stop. A tick at 0 or below launches a scan, and ticks
     * while netbios_antal is 0 count down: 4, 3, 2, 1, 0, then a new scan, about every five
     * seconds. Once any host is found, the counter stays at 4 and no further scans start.
     */
    private static Runnable netbiosdisplayTask = new Runnable() {
        public void run() {
            if (netbios_counter <= 0) {
                new LongOperation().execute("");
            }
            if (netbios_antal == 0) {
                netbios_counter--;
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Keeps the socket work off the Handler thread. RunSocket returns after sending while its
     * listener thread keeps reading, so the counter is set to 4 shortly after the scan starts.
     */
    private static class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            netbios udp_responder = new netbios();
            udp_responder.RunSocket(null);
            netbios_counter = 4;
            return "Executed";
        }
    }

}

/*
 * Works the profile list, the Connect list, Settings and the two setup lists through their UI.
 * Then it usually reloads myconfig from storage to show what was really saved. The helpers find
 * the detail fragment, its ListView1 rows and the profile dialog tagged "input dialog", running
 * the main looper after each step so fragment commits and clicks take effect. drag sends a down,
 * two moves and an up through a list, so the list's drop listener sees a real drag. The last test
 * starts a session against a RemotePc to check that only ticked keys and menu items appear.
 */
package dk.zalnonia.rdp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.RemotePc;

/** Configure, Connect, Settings and the key banner and menu setup screens. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @After
    public void close() {
        // Any session a test opened is closed, so the next test starts without one.
        Ui.close_sessions();
    }

    private static Fragment detail(phoneActivity p) {
        // Pending fragment transactions run first; otherwise the container could still hold the
        // previous fragment.
        Ui.idle();
        return p.getFragmentManager().findFragmentById(R.id.connect_detail_container);
    }

    private static ListView list(phoneActivity p) {
        return (ListView) detail(p).getView().findViewById(R.id.ListView1);
    }

    private static List<String> rows(phoneActivity p) {
        List<String> r = new ArrayList<>();
        ListView lv = list(p);
        // Each row is read through String.valueOf of its adapter item, so the item's toString
        // gives the text; profile rows show their address.
        for (int i = 0; i < lv.getCount(); i++) r.add(String.valueOf(lv.getItemAtPosition(i)));
        return r;
    }

    private static iplistDialogFragment profileDialog(phoneActivity p) {
        Ui.idle();
        // Runs the looper first so a dialog just shown is committed and can be found by its tag.
        return (iplistDialogFragment) p.getFragmentManager().findFragmentByTag("input dialog");
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        Ui.idle();
    }

    private static String helpPage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Takes the newest dialog to be the help dialog; its WebView's last URL names the page.
        return shadowOf((WebView) d.findViewById(R.id.myweb)).getLastLoadedUrl();
    }

    /** Adds a profile through the profile dialog: the "New..." row of an empty list, else menu Add. */
    private static void add(phoneActivity p, String name, String ip) {
        // An empty list has only a "New..." row, which opens the dialog; a list with profiles uses
        // the Add menu item instead.
        if (rows(p).equals(Arrays.asList("New..."))) shadowOf(list(p)).performItemClick(0);
        else shadowOf(p).clickMenuItem(R.id.add_item);
        iplistDialogFragment d = profileDialog(p);
        d.EditText_name.setText(name);
        d.EditText_ip.setText(ip);
        click(d.getView(), R.id.btnDone);
    }

    /** Drags row from onto row to with the finger. */
    private static void drag(ListView lv, int from, int to) {
        // All four events share down time t and are spaced 50 ms apart.
        long t = SystemClock.uptimeMillis();
        float x = lv.getWidth() / 2f;
        // Row centres come from getChildAt, which indexes visible children only, so both rows must
        // be on screen in an unscrolled list.
        float y0 = lv.getChildAt(from).getTop() + lv.getChildAt(from).getHeight() / 2f;
        float y1 = lv.getChildAt(to).getTop() + lv.getChildAt(to).getHeight() / 2f;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // The halfway move must pass the touch slop for the list to treat the gesture as a drag.
        // The later move and the up sit over the target row's centre, so the drop lands on to.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y1, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y1, 0));
        Ui.idle();
    }

    @Test
    public void configureAddsEditsAndDeletesProfiles() {
        phoneActivity p = Ui.open(Ui.main(), 1);
        // With fresh storage, the only row is "New...".
        assertEquals(Arrays.asList("New..."), rows(p));
        add(p, "first", "10.0.0.1");
        shadowOf(p).clickMenuItem(R.id.add_item);
        iplistDialogFragment d = profileDialog(p);
        // The Add dialog edits slot 1, the slot after the one profile in slot 0.
        assertEquals(1, iplistDialogFragment.my_session);
        // A new profile starts with an empty address.
        assertEquals("", d.EditText_ip.getText().toString());
        d.EditText_name.setText("Office");
        d.EditText_ip.setText("10.0.0.7");
        d.EditText_port.setText("3390");
        d.EditText_macxuser.setText("anna");
        d.EditText_macxpassword.setText("pw");
        d.EditText_macxdomain.setText("HOME");
        d.CheckBox_rightclick.setChecked(false);
        d.CheckBox_NLA.setChecked(false);
        d.spinner_screensize.setSelection(3);
        // Clicking the TS box leaves it unchecked and shows a dialog explaining why it cannot be
        // used.
        d.CheckBox_ts.performClick();
        assertFalse(d.CheckBox_ts.isChecked());
        assertTrue(Ui.message(Ui.dialog()).contains("A Terminal Server (TS) cannot be used"));
        click(d.getView(), R.id.btnHelp);
        assertEquals("file:///android_asset/helpconfig2.htm", helpPage());
        click(d.getView(), R.id.btnDone);
        // Rows list addresses, and the row view shows the profile's name in txtDescription.
        assertEquals(Arrays.asList("10.0.0.1", "10.0.0.7"), rows(p));
        View row = list(p).getAdapter().getView(1, null, list(p));
        assertEquals("Office", ((TextView) row.findViewById(R.id.txtDescription)).getText().toString());

        // Reloading the profiles from storage makes these asserts check the saved values, not the
        // dialog's fields.
        myconfig.load_registry(p, true);
        myconfig.host_list h = myconfig.hostary[1];
        // The port is kept as the text "3390", and the screen size as spinner index 3.
        assertEquals(Arrays.asList("Office", "10.0.0.7", "3390", "anna", "pw", "HOME", false, false, 3),
                Arrays.asList(h.name, h.ip, h.port, h.macxuser, h.macxpassword, h.macxdomain, h.right_click_mouse, h.use_nla, h.screen_size));

        shadowOf(list(p)).performItemClick(1);
        d = profileDialog(p);
        d.EditText_name.setText("kept");
        // Cancelling the dialog still keeps the edited name, as the reload shows.
        d.getDialog().cancel();
        Ui.idle();
        myconfig.load_registry(p, true);
        assertEquals("kept", myconfig.hostary[1].name);

        add(p, "c", "10.0.0.9");
        shadowOf(list(p)).performItemClick(0);
        // Deleting row 0 moves the later profiles up by one.
        click(profileDialog(p).getView(), R.id.btnDelete);
        assertEquals(Arrays.asList("10.0.0.7", "10.0.0.9"), rows(p));

        shadowOf(p).clickMenuItem(R.id.help_item);
        assertEquals("file:///android_asset/helpconfig.htm", helpPage());

        shadowOf(p).clickMenuItem(R.id.deleteall_item);
        // Delete all asks first: the negative button keeps both rows, and the neutral one empties
        // the list back to "New...".
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        assertEquals(2, rows(p).size());
        shadowOf(p).clickMenuItem(R.id.deleteall_item);
        Ui.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        assertEquals(Arrays.asList("New..."), rows(p));

        // Fills every slot and saves, then reopens Configure so the list is rebuilt from the full
        // table.
        for (int i = 0; i < myconfig.MAX_HOSTS; i++) myconfig.hostary[i].ip = "10.0.1." + i;
        myconfig.save_registry(p);
        p = Ui.open(Ui.main(), 1);
        shadowOf(list(p)).performItemClick(0);
        click(profileDialog(p).getView(), R.id.btnDelete);
        // After deleting the first profile of a full table, one fewer row remains, and the last
        // address has moved up one place.
        assertEquals(myconfig.MAX_HOSTS - 1, rows(p).size());
        assertEquals("10.0.1." + (myconfig.MAX_HOSTS - 1), rows(p).get(myconfig.MAX_HOSTS - 2));
    }

    @Test
    public void sortOrdersAddressesByNumberAndNamesByTextAndDragRotates() {
        phoneActivity p = Ui.open(Ui.main(), 1);
        // Each name is "n" plus its address, so a profile's name can be followed through sort and
        // drags.
        for (String ip : new String[] {"beta", "10.0.0.20", "Alpha", "10.0.0.3", "9.1.1.1"}) add(p, "n" + ip, ip);
        shadowOf(p).clickMenuItem(R.id.sort_item);
        List<String> sorted = Arrays.asList("9.1.1.1", "10.0.0.3", "10.0.0.20", "Alpha", "beta");
        assertEquals(sorted, rows(p));
        // Dragging 0 to 2 takes the row out and inserts it at 2, and the rows between move up: 9,
        // 10.3, 10.20 becomes 10.3, 10.20, 9.
        drag(list(p), 0, 2);
        assertEquals(Arrays.asList("10.0.0.3", "10.0.0.20", "9.1.1.1", "Alpha", "beta"), rows(p));
        // Dragging 4 to 1 moves "beta" up to position 1, and rows 1–3 move down one.
        drag(list(p), 4, 1);
        List<String> moved = Arrays.asList("10.0.0.3", "beta", "10.0.0.20", "9.1.1.1", "Alpha");
        assertEquals(moved, rows(p));
        myconfig.load_registry(p, true);
        // The saved order matches, and names travel with their addresses, as "nbeta" in slot 1
        // shows.
        assertEquals(moved, Arrays.asList(myconfig.load_iplist()));
        assertEquals("nbeta", myconfig.hostary[1].name);

        shadowOf(p).clickMenuItem(R.id.deleteall_item);
        Ui.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        add(p, "n", "2pc");
        // Two mixed forms are sorted together: an address with a port and a name that starts with
        // a digit.
        add(p, "n", "10.0.0.1:3390");
        shadowOf(p).clickMenuItem(R.id.sort_item);
        assertEquals(Arrays.asList("10.0.0.1:3390", "2pc"), rows(p));
    }

    @Test
    public void connectOpensTheSessionOrAsks() {
        phoneActivity p = Ui.open(Ui.main(), 0);
        assertEquals(Arrays.asList("New..."), rows(p));
        shadowOf(list(p)).performItemClick(0);
        // Tapping "New..." in Connect only reports that no address is defined; no session starts.
        assertTrue(Ui.message(Ui.dialog()).startsWith("An IP address has not been defined"));

        Ui.profile(null, "", "", true);
        // After Ui.profile, slot 1 gets a loopback address with NLA off and is saved; Connect is
        // then reopened to show both rows.
        myconfig.hostary[1].ip = "127.0.0.2";
        myconfig.hostary[1].use_nla = false;
        myconfig.save_registry(p);
        p = Ui.open(Ui.main(), 0);
        assertEquals(2, rows(p).size());
        // Tapping profile 1 starts the session activity and records 1 in param_my_session.
        shadowOf(list(p)).performItemClick(1);
        assertEquals(MySessionActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, myconfig.param_my_session);

        // Row 0 asks for a login first. OK with empty fields gives a toast and a new dialog, not
        // the same one again.
        shadowOf(list(p)).performItemClick(0);
        AlertDialog login = Ui.dialog();
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("Required : User name and password", ShadowToast.getTextOfLatestToast());
        AlertDialog again = Ui.dialog();
        assertNotSame(login, again);
        View form = shadowOf(again).getView();
        ((EditText) form.findViewById(R.id.EditText1)).setText("bob");
        ((EditText) form.findViewById(R.id.EditText2)).setText("pw");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(MySessionActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // The entered user and password are stored in myconfig before the session activity starts.
        assertEquals("bob", myconfig.myhusk_userid);
        assertEquals("pw", myconfig.myhusk_password);
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        phoneActivity p = Ui.open(Ui.main(), 2);
        Settingsfragment f = (Settingsfragment) detail(p);
        // Preference keys of the checkboxes; each one is flipped from its current value.
        String[] flags = {"FULL", "CONFIRMEXIT", "BACKGROUNDRUN", "paramZXING", "ZOOMSTART", "AUTOHOVER", "MOUSEOFFSET"};
        for (String key : flags) {
            CheckBoxPreference c = (CheckBoxPreference) f.findPreference(key);
            c.setChecked(!c.isChecked());
        }
        ((ListPreference) f.findPreference("KEYBANNERSPEED")).setValue("Fast");
        // false rereads the settings. The expected flags are the flipped values, so their defaults
        // were the opposite.
        myconfig.load_registry(p, false);
        assertEquals(Arrays.asList(true, false, false, true, false, true, true, "Fast"),
                Arrays.asList(myconfig.param_fullscreen, myconfig.param_confirmexit, myconfig.param_backgroundrun, myconfig.param_zxing,
                        myconfig.param_zoomstart, myconfig.param_hover_auto_off, myconfig.param_mouse_offset, myconfig.param_banner_speed));
        shadowOf(p).clickMenuItem(R.id.help_item);
        assertEquals("file:///android_asset/helpsettings.htm", helpPage());
    }

    /** A setup screen: tap toggles and saves, drag reorders and saves, Reset, Help, Back. */
    private static void setupScreen(String preference, String prefix, String[] defaults) {
        phoneActivity p = Ui.open(Ui.main(), 2);
        Settingsfragment settings = (Settingsfragment) detail(p);
        // Calls the preference click handler directly to open the setup list named by the
        // preference.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(preference));
        assertTrue(detail(p) instanceof keybannerfragment);
        ListView lv = list(p);
        // The list shows one row fewer than the defaults array has entries.
        assertEquals(defaults.length - 1, lv.getCount());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p);
        shadowOf(lv).performItemClick(1);
        // Tapping row 1 toggles its tick, and the saved entry loses its leading marker character.
        assertEquals(defaults[1].substring(1), prefs.getString(prefix + 1, null));
        // Dragging 0 to 2 rotates the first three stored entries: old 1 goes to 0, old 2 to 1 and
        // old 0 to 2. The list's model follows.
        drag(lv, 0, 2);
        assertEquals(Arrays.asList(defaults[1].substring(1), defaults[2], defaults[0]),
                Arrays.asList(prefs.getString(prefix + 0, null), prefs.getString(prefix + 1, null), prefs.getString(prefix + 2, null)));
        assertEquals(defaults[1].substring(1), String.valueOf(((DataModel) list(p).getItemAtPosition(0)).name));
        // Reset writes the defaults back and ticks row 1 again.
        shadowOf(p).clickMenuItem(R.id.reset_item);
        assertEquals(defaults[0], prefs.getString(prefix + 0, null));
        assertTrue(((DataModel) list(p).getItemAtPosition(1)).checked);
        shadowOf(p).clickMenuItem(R.id.help_item);
        assertEquals("file:///android_asset/helpbannerkeys.htm", helpPage());
        shadowOf(list(p)).performItemClick(1);
        // A Back key on the list returns the pane to Settings.
        list(p).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(detail(p) instanceof Settingsfragment);
    }

    @Test
    public void keyBannerSetup() {
        // Keys are saved under "knap_a_" plus the row index.
        setupScreen("Key banner", "knap_a_", myconfig.default_knaps);
    }

    @Test
    public void menuSetup() {
        // Menu items are saved under "menu_a_" plus the row index.
        setupScreen("Menu", "menu_a_", myconfig.default_menu);
    }

    @Test
    public void sessionShowsOnlyTheTickedKeysAndMenuItems() throws Exception {
        RemotePc pc = new RemotePc("127.0.0.1", 0, "user", "secret");
        try {
            myconfig.load_registry(RuntimeEnvironment.getApplication(), true);
            // Unticks key 1 and menu item 6 and saves, before the session reads them; the asserts
            // expect them to be "ctrl" and "Voice input".
            myconfig.change_knap(1, false);
            myconfig.change_menu(6, false);
            myconfig.save_registry(RuntimeEnvironment.getApplication());
            MySessionActivity s = Ui.session(pc);
            // The Keys menu item shows the banner; its keys are the visible Buttons in the root
            // layout.
            Ui.menu(s, "Keys");
            layoutwrap root = s.findViewById(R.id.roottop);
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < root.getChildCount(); i++)
                if (root.getChildAt(i) instanceof android.widget.Button && root.getChildAt(i).getVisibility() == View.VISIBLE)
                    keys.add(((TextView) root.getChildAt(i)).getText().toString());
            assertTrue(keys.contains("shift"));
            assertFalse(keys.contains("ctrl"));
            // A RoboMenu lets the options menu be built and read without showing it.
            org.robolectric.fakes.RoboMenu m = new org.robolectric.fakes.RoboMenu(s);
            s.onCreateOptionsMenu(m);
            List<String> items = new ArrayList<>();
            for (int i = 0; i < m.size(); i++) items.add(m.getItem(i).getTitle().toString());
            assertTrue(items.contains("Send clipboard"));
            assertFalse(items.contains("Voice input"));
        } finally {
            // The session and the RemotePc are stopped even if an assertion fails.
            Ui.close_sessions();
            pc.stop();
        }
    }
}

/*
 * Drives the main menu under Robolectric through the Ui helper, checking which screen each row
 * opens on phone and tablet layouts and how the Lock row guards Configure and Settings. On a phone
 * a tap starts a phoneActivity whose detail container holds the chosen fragment. On a tablet the
 * container is in MainActivity; rows 0–3 and 5 replace its content, and row 4 opens help as a
 * dialog. The lock tests set a key through the Lock dialog, then check the refusal and unlock
 * prompts and that the key is restored when MainActivity starts again.
 */
package dk.zalnonia.rdp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Returns null when nothing was placed in the container, as happens while the configuration is
     * locked.
     */
    private static Fragment detail(android.app.Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.connect_detail_container);
    }

    @Test
    public void phoneMenuOpensEachScreen() {
        MainActivity main = Ui.main();
        ListView menu = main.findViewById(android.R.id.list);
        assertEquals("Connect", menu.getItemAtPosition(0).toString());
        // Rows 0 and 1 open the same list fragment; only myconfig.configure_flag tells Connect
        // from Configure.
        assertTrue(detail(Ui.open(main, 0)) instanceof iplistfragment);
        assertFalse(myconfig.configure_flag);
        assertTrue(detail(Ui.open(main, 1)) instanceof iplistfragment);
        assertTrue(myconfig.configure_flag);
        assertTrue(detail(Ui.open(main, 2)) instanceof Settingsfragment);
        phoneActivity net = Ui.open(main, 3);
        assertTrue(detail(net) instanceof netstatusfragment);
        // Detail activities on a phone show Up and name MainActivity as their parent.
        assertTrue("Up is shown", (net.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Up goes back", MainActivity.class.getName(), net.getParentActivityIntent().getComponent().getClassName());
        Fragment quick = detail(Ui.open(main, 4));
        assertEquals("file:///android_asset/helpquick.htm",
                shadowOf((WebView) quick.getView().findViewById(R.id.myweb)).getLastLoadedUrl());
        phoneActivity about = Ui.open(main, 5);
        assertTrue(((TextView) detail(about).getView()).getText().toString().contains(BuildConfig.VERSION_NAME));
        // With no key set yet, row 6 asks for one; the test checks only the dialog's message.
        Ui.open(main, 6);
        assertEquals("Lock the configuration, useful for a system administrator", Ui.message(Ui.dialog()));
    }

    @Test
    public void tabletMenuFillsTheDetailPane() throws Exception {
        // The sw600dp qualifier selects the two-pane layout, in which the list keeps the chosen
        // row marked.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        MainActivity main = Ui.main();
        ListView menu = main.findViewById(android.R.id.list);
        assertEquals(ListView.CHOICE_MODE_SINGLE, menu.getChoiceMode());
        // Row 4 is left out here because on a tablet it opens a dialog instead of changing the
        // pane.
        int[] rows = {0, 1, 2, 3, 5};
        Class<?>[] screens = {iplistfragment.class, iplistfragment.class, Settingsfragment.class, netstatusfragment.class, aboutfragment.class};
        for (int i = 0; i < rows.length; i++) {
            shadowOf(menu).performItemClick(rows[i]);
            Ui.idle();
            assertEquals(screens[i], detail(main).getClass());
        }
        shadowOf(menu).performItemClick(4);
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/helpquick.htm",
                shadowOf((WebView) help.findViewById(R.id.myweb)).getLastLoadedUrl());
        // The shadow WebView only records the URL, so this checks that the help page really is
        // among the app's assets.
        assertNotNull(main.getAssets().open("helpquick.htm"));
    }

    /**
     * Types into the dialog's single EditText, presses OK, then runs the main looper so the answer
     * takes effect.
     */
    private static void answer(AlertDialog d, String text) {
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    @Test
    public void lockRefusesConfigureAndSettingsUntilTheRightKey() {
        MainActivity main = Ui.main();
        Ui.open(main, 6);
        // On an unlocked app, the first answer becomes the key and locks the configuration.
        answer(Ui.dialog(), "k3y");
        assertTrue(myconfig.is_locked);
        for (int row : new int[] {1, 2}) {
            phoneActivity p = Ui.open(main, row);
            assertNull(detail(p));
            AlertDialog locked = Ui.dialog();
            assertEquals("The configuration is locked.", Ui.message(locked));
            // The refusal's negative button leads to the unlock prompt, and a wrong key leaves the
            // lock in place.
            locked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Ui.idle();
            AlertDialog unlock = Ui.dialog();
            assertEquals("Unlock with key", shadowOf(unlock).getTitle().toString());
            answer(unlock, "wrong");
            assertEquals("Wrong key", Ui.message(Ui.dialog()));
            assertTrue(myconfig.is_locked);
        }
        // Answering row 6 again with the same key unlocks, and Configure opens normally.
        Ui.open(main, 6);
        answer(Ui.dialog(), "k3y");
        assertFalse(myconfig.is_locked);
        assertTrue(detail(Ui.open(main, 1)) instanceof iplistfragment);
    }

    @Test
    public void lockSurvivesARestart() {
        MainActivity main = Ui.main();
        Ui.open(main, 6);
        answer(Ui.dialog(), "k3y");
        // Clears the in-memory lock, so the asserts pass only if starting MainActivity reloads
        // both the lock and the key.
        myconfig.is_locked = false;
        myconfig.locked_string = "";
        Ui.main();
        assertTrue(myconfig.is_locked);
        assertEquals("k3y", myconfig.locked_string);
    }
}

/*
 * Drives the app under Robolectric as a user would. main() starts MainActivity, open() taps a menu
 * row, and next() builds the activity that the previous one started. connect() and session() chain
 * these calls after profile() has written the single host entry. Session controllers are kept in a
 * shared static list so that close_sessions() can disconnect and destroy them. until() waits for
 * background threads by idling the main looper and polling a condition.
 */
package dk.zalnonia.rdp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import android.view.MenuItem;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.RemotePc;

/** Test helpers: the app started as a user starts it, and waits for its threads. */
class Ui {
    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a main-menu row, and on a phone opens the phoneActivity it starts. */
    static phoneActivity open(MainActivity main, int row) {
        ListView menu = main.findViewById(android.R.id.list);
        shadowOf(menu).performItemClick(row);
        // Builds a phoneActivity from whatever intent the tap started, without checking that
        // class.
        return Robolectric.buildActivity(phoneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Static, so controllers stay here across tests until close_sessions() clears them; only
     * next() adds to it, and only for MySessionActivity.
     */
    static final List<ActivityController<?>> sessions = new ArrayList<>();

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Fails fast when nothing was started or a different activity was started, rather than
        // building the wrong type.
        assertTrue("no " + type.getSimpleName() + " started", i != null && i.getComponent().getClassName().equals(type.getName()));
        ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
        if (type == MySessionActivity.class) sessions.add(c);
        return c.get();
    }

    /** Stores profile 0 for the stand-in PC, the only profile. */
    static void profile(RemotePc pc, String user, String password, boolean nla) {
        myconfig.load_registry(org.robolectric.RuntimeEnvironment.getApplication(), true);
        myconfig.hostary[0].name = "pc";
        myconfig.hostary[0].ip = "127.0.0.1";
        // With no PC the port is "1"; otherwise it is the port the RemotePc's server socket got,
        // which the system picks when it is created with port 0.
        myconfig.hostary[0].port = "" + (pc == null ? 1 : pc.port());
        myconfig.hostary[0].macxuser = user;
        myconfig.hostary[0].macxpassword = password;
        myconfig.hostary[0].use_nla = nla;
        myconfig.save_registry(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Main menu, Connect: the single profile connects at once. */
    static MySessionActivity connect() {
        return next(open(main(), 0), MySessionActivity.class);
    }

    /** A session showing the stand-in PC's screen. */
    static MySessionActivity session(RemotePc pc) {
        profile(pc, "user", "secret", true);
        MySessionActivity s = connect();
        // getPixel returns ARGB while the PC sends RGB, so full alpha is added: 0xFF000000 |
        // 0x2060a0 gives 0xFF2060A0.
        until("the PC's screen", () -> s.xvt.realbmp != null && s.online
                && s.xvt.realbmp.getPixel(0, 0) == (0xFF000000 | RemotePc.BACKGROUND));
        return s;
    }

    /** Waits until the stand-in PC has received this event. */
    static void pc_got(RemotePc pc, String event) {
        until(event, () -> pc.events.contains(event));
    }

    /** Chooses an item of the activity's options menu by its title. */
    static boolean menu(Activity a, String title) {
        RoboMenu m = new RoboMenu(a);
        // A fresh menu is created and prepared on each call, so visibility reflects the activity's
        // current state.
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (item.isVisible() && item.getTitle().toString().equals(title)) {
                boolean done = a.onOptionsItemSelected(item);
                // Lets work that the selection posted run before the result is returned.
                idle();
                return done;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void close_sessions() {
        for (ActivityController<?> c : sessions) {
            // An activity that is already finishing gets no Disconnect, but it still goes through
            // pause, stop and destroy.
            if (!c.get().isFinishing()) menu(c.get(), "Disconnect");
            c.pause().stop().destroy();
        }
        sessions.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Runs the main looper until the condition holds, at most 10 seconds. */
    static void until(String what, BooleanSupplier condition) {
        // The condition is checked before the deadline, so a condition that holds exactly at the
        // deadline still passes; each 20 ms sleep gives the PC's threads time to run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

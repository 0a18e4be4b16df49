/*
 * Connects the session activity to the PC and checks the round trip: sign-on, typed keys and taps
 * reach the PC, and what the PC draws shows up in the session's bitmap. The error cases check that
 * each failure opens one dialog with the right message and buttons. Further tests check the
 * reconnect after the PC closes the session and the close of a time-limited session.
 */
package dk.zalnonia.rdp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.RemotePc;

/** The remote session against the stand-in PC: connection, screen and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends WithPc {
    /**
     * A single tap with a 50 ms press, then 400 ms of looper time so the click is sent before the
     * caller checks.
     */
    static void tap(DotView v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    @Test
    public void sessionShowsThePcScreenAndCarriesInput() {
        MySessionActivity s = Ui.session(pc);
        // The sign-on line carries the PC's screen size and the profile's user.
        Ui.pc_got(pc, "HELLO 1024x768 swap=1 nla=1 user=user");
        s.testdims.append("a");
        Ui.pc_got(pc, "KEY 97 -");
        // The PC answers the typed key by drawing a white block at its margin; realbmp is the
        // session's copy of the PC screen.
        Ui.until("the typed key's block", () -> s.xvt.realbmp.getPixel(RemotePc.MARGIN, RemotePc.MARGIN) == 0xFFFFFFFF);
        DotView t = s.terminal;
        tap(t, 100, 100);
        // At start there is no pan, so a screen point maps by 8 / zoom_factor alone.
        int x = 100 * 8 / t.zoom_factor, y = 100 * 8 / t.zoom_factor;
        Ui.pc_got(pc, "MOUSE LDOWN " + x + " " + y);
        Ui.pc_got(pc, "MOUSE LUP " + x + " " + y);
        Ui.until("the click's marker", () -> s.xvt.realbmp.getPixel(x, y) == (0xFF000000 | RemotePc.LEFT_COLOUR));
    }

    /**
     * Returns the first showing AlertDialog whose message begins with start, or null if there is
     * none.
     */
    private static AlertDialog shown(String start) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && Ui.message((AlertDialog) d).startsWith(start)) return (AlertDialog) d;
        return null;
    }

    private static AlertDialog dialog_saying(String start) {
        Ui.until("a dialog saying " + start, () -> shown(start) != null);
        return shown(start);
    }

    /**
     * A dialog offers a button only if the button exists and is visible.
     */
    private static boolean offers(AlertDialog d, int button) {
        return d.getButton(button) != null && d.getButton(button).getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectionErrorsGetTheirDialogs() throws Exception {
        Ui.profile(pc, "user", "wrong", true);
        Ui.connect();
        dialog_saying("Sign on to the PC failed. Check your user id/password");
        Ui.pc_got(pc, "SIGN-ON REFUSED");
        // Both the looper clock and real time move on, so a late second failure would have time to
        // open another dialog; exactly one such dialog may have been shown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Thread.sleep(300);
        Ui.idle();
        int signon = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && Ui.message((AlertDialog) d).startsWith("Sign on to the PC failed")) signon++;
        assertEquals(1, signon);

        Ui.profile(pc, "user", "secret", true);
        // A host under .invalid never resolves, so connecting fails at the name lookup.
        myconfig.hostary[0].ip = "no-such-host.invalid";
        myconfig.save_registry(org.robolectric.RuntimeEnvironment.getApplication());
        Ui.connect();
        dialog_saying("DNS says unknown host no-such-host.invalid");

        // Without a PC, connecting to port 1 is refused; that dialog offers no positive button,
        // only a neutral one.
        Ui.profile(null, "user", "secret", true);
        Ui.connect();
        AlertDialog refused = dialog_saying("Cannot connect to Server: 127.0.0.1:1");
        assertFalse(offers(refused, DialogInterface.BUTTON_POSITIVE));
        assertTrue(offers(refused, DialogInterface.BUTTON_NEUTRAL));

        MySessionActivity s = Ui.session(pc);
        // After the PC closes the session, the dialog's positive button must sign on again and
        // bring the screen back.
        pc.close_sessions();
        AlertDialog closed = dialog_saying("Windows PC has closed the session");
        closed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.until("a second sign-on", () -> pc.events.stream().filter(e -> e.startsWith("HELLO")).count() == 3);
        Ui.until("the screen again", () -> s.online && s.xvt.realbmp != null);
    }

    @Test
    public void liteSessionClosesAfterItsTime() throws Exception {
        MySessionActivity s = Ui.session(pc);
        // Reflection sets the remaining seconds to 3, so the countdown in the title reaches its
        // end quickly.
        java.lang.reflect.Field left = MySessionActivity.class.getDeclaredField("lite_secondleft");
        left.setAccessible(true);
        left.setInt(s, 3);
        Ui.until("the last seconds", () -> "RDP Lite:  0:01".equals(String.valueOf(s.getActionBar().getTitle())));
        AlertDialog end = dialog_saying("The Lite version must close a session to the Server after 5 minutes.");
        // The end dialog ignores Back; only its neutral button closes the session.
        end.onBackPressed();
        Ui.idle();
        assertTrue("Back does not leave the session running", end.isShowing());
        end.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        assertTrue(s.isFinishing());
    }
}

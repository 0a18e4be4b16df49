package dk.zalnonia.rdp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.RemotePc;

/** The remote session against the stand-in PC: connection, screen and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private RemotePc pc;

    @Before
    public void startPc() throws Exception {
        pc = new RemotePc("127.0.0.1", 0, "user", "secret");
    }

    @After
    public void stopPc() throws Exception {
        Ui.close_sessions();
        pc.stop();
    }

    static void tap(DotView v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    @Test
    public void sessionShowsThePcScreenAndCarriesInput() {
        MySessionActivity s = Ui.session(pc);
        Ui.pc_got(pc, "HELLO 1024x768 swap=1 nla=1 user=user");
        s.testdims.append("a");
        Ui.pc_got(pc, "KEY 97 -");
        Ui.until("the typed key's block", () -> s.xvt.realbmp.getPixel(RemotePc.MARGIN, RemotePc.MARGIN) == 0xFFFFFFFF);
        DotView t = s.terminal;
        tap(t, 100, 100);
        int x = 100 * 8 / t.zoom_factor, y = 100 * 8 / t.zoom_factor;
        Ui.pc_got(pc, "MOUSE LDOWN " + x + " " + y);
        Ui.pc_got(pc, "MOUSE LUP " + x + " " + y);
        Ui.until("the click's marker", () -> s.xvt.realbmp.getPixel(x, y) == (0xFF000000 | RemotePc.LEFT_COLOUR));
    }
}

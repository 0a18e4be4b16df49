/*
 * Drives the session activity's terminal view and key banner with synthetic touch and key events,
 * and checks the mouse, key and wheel events the PC records, along with the view's zoom, offsets
 * and modes. Each test starts from a fresh session made in connect(). The touch, tap, key and
 * press helpers feed events into the activity and then run the main looper for a set time, so
 * handlers and animations due in that window run before the next step. Later steps in a test rely
 * on the zoom, offsets and modes left by earlier ones.
 */
package dk.zalnonia.rdp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.RemotePc;

/** The session screen: touch, keys, key banner and session menu, against the stand-in PC. */
@RunWith(RobolectricTestRunner.class)
public class SessionInputTest extends WithPc {
    private MySessionActivity s;
    private DotView t;
    /**
     * Down time of the gesture in progress; every event of that gesture reuses it, so the view
     * sees one gesture rather than separate touches.
     */
    private long time;

    @Before
    public void connect() {
        // Every test gets a new connected session; t is its terminal view, which receives all the
        // synthetic touches.
        s = Ui.session(pc);
        t = s.terminal;
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due, so delayed handlers such as
     * long-press and click timers fire.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds one finger event with a pointer for each x,y pair, with pointer ids 0, 1, ... in
     * argument order. Multi-finger actions must pass every pointer's position; the pinch below
     * passes four floats for two pointers.
     */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Only ACTION_DOWN starts a new down time; POINTER_DOWN, MOVE and UP keep the one from the
        // first finger.
        if (action == MotionEvent.ACTION_DOWN) time = SystemClock.uptimeMillis();
        t.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The 20 ms gap lets the view handle each event before the next one arrives.
        wait(20);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // The 400 ms pause after the up keeps two taps from being read as a double click, which
        // the test makes later with a 100 ms gap instead.
        wait(400);
    }

    /**
     * Maps a screen point to PC pixels the way the view is expected to: add the pan offset,
     * subtract the banner height extra_y on y, then scale by 8 / zoom_factor. At zoom 8 with no
     * offsets, at(30, 40) is "30 40".
     */
    private String at(float x, float y) {
        return ((int) ((x + t.x_offset) * 8 / t.zoom_factor)) + " " + ((int) ((y - t.extra_y + t.y_offset) * 8 / t.zoom_factor));
    }

    @Test
    public void touchGivesClicksAtThePcPoint() {
        // The starting zoom fits the 1024-pixel PC width into the view with integer math; a
        // 512-wide view gives 512 * 8 / 1024 = 4.
        int start = t.zoom_factor;
        assertEquals("zoom at start fits the width", t.getWidth() * 8 / 1024, start);
        // Dragging from (200,200) to (120,160) moves the finger by (-80,-40), so the view pans by
        // +80 and +40: the offsets grow as the finger moves left and up.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 160, 180);
        touch(MotionEvent.ACTION_MOVE, 120, 160);
        touch(MotionEvent.ACTION_UP, 120, 160);
        assertEquals(80, t.x_offset, 0);
        assertEquals(40, t.y_offset, 0);
        // This drag covers 10 by 5 px, then 20 steps of 0.7 by 0.3 px, for 24 by 11 in total. That
        // gives 80+24=104 and 40+11=51; if each 0.7 step were lost to rounding, x would stop at
        // 80+10=90.
        touch(MotionEvent.ACTION_DOWN, 120, 160);
        touch(MotionEvent.ACTION_MOVE, 110, 155);
        for (int i = 1; i <= 20; i++)
            touch(MotionEvent.ACTION_MOVE, 110 - 0.7f * i, 155 - 0.3f * i);
        touch(MotionEvent.ACTION_UP, 96, 149);
        assertEquals("a drag in fractional steps pans by its whole length", 104, t.x_offset, 1);
        assertEquals(51, t.y_offset, 1);
        tap(50, 60);
        Ui.pc_got(pc, "MOUSE LDOWN " + at(50, 60));

        touch(MotionEvent.ACTION_DOWN, 60, 100);
        // A second finger goes down as pointer index 1, with the index placed above
        // ACTION_POINTER_INDEX_SHIFT. The gap between the fingers then grows from 200 to 300 px,
        // which must raise the zoom.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 260, 100);
        touch(MotionEvent.ACTION_MOVE, 40, 100, 280, 100);
        touch(MotionEvent.ACTION_MOVE, 10, 100, 310, 100);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 310, 100);
        touch(MotionEvent.ACTION_UP, 10, 100);
        assertTrue("pinch zooms in", t.zoom_factor > start);
        // This tap checks the mapping with the zoom and offsets the pinch left, since at() reads
        // them live.
        tap(70, 90);
        Ui.pc_got(pc, "MOUSE LUP " + at(70, 90));

        // The Zoom item returns to 1:1 (zoom 8) with no pan, so the points below reach the PC
        // unchanged.
        Ui.menu(s, "Zoom");
        assertEquals(8, t.zoom_factor);
        assertEquals(0, t.x_offset, 0);
        assertEquals(0, t.y_offset, 0);

        // Two taps 100 ms apart, followed by a pause, must send two left presses at the same
        // point, which is a double click.
        touch(MotionEvent.ACTION_DOWN, 30, 40);
        touch(MotionEvent.ACTION_UP, 30, 40);
        wait(100);
        touch(MotionEvent.ACTION_DOWN, 30, 40);
        touch(MotionEvent.ACTION_UP, 30, 40);
        wait(400);
        Ui.until("a double click", () -> pc.events.stream().filter(e -> e.equals("MOUSE LDOWN 30 40")).count() == 2);

        // Holding for 1000 ms without moving must become a right press instead of a left one.
        touch(MotionEvent.ACTION_DOWN, 20, 25);
        wait(1000);
        touch(MotionEvent.ACTION_UP, 20, 25);
        Ui.pc_got(pc, "MOUSE RDOWN 20 25");

        // The right click button makes only the next tap a right click; next_right_click is
        // cleared after it, so the following tap is a left click again.
        s.onClick(button("right click"));
        tap(22, 27);
        Ui.pc_got(pc, "MOUSE RUP 22 27");
        assertFalse(t.next_right_click);
        tap(24, 29);
        Ui.pc_got(pc, "MOUSE LDOWN 24 29");

        // In hover mode a drag moves the PC pointer to where the finger ends instead of panning,
        // so the offset stays 0.
        s.onClick(button("hover"));
        assertTrue(t.hover_mode);
        touch(MotionEvent.ACTION_DOWN, 40, 40);
        touch(MotionEvent.ACTION_MOVE, 60, 70);
        touch(MotionEvent.ACTION_UP, 60, 70);
        Ui.pc_got(pc, "MOUSE MOVE 60 70");
        assertEquals(0, t.x_offset, 0);
        s.onClick(button("hover"));
        assertFalse(t.hover_mode);
        // With param_hover_auto_off set, hover switches itself off after one tap.
        myconfig.param_hover_auto_off = true;
        s.onClick(button("hover"));
        tap(44, 44);
        assertFalse("a tap ends hover", t.hover_mode);
        // With param_mouse_offset the click lands above the finger: the tap at y 100 reaches the
        // PC at 60, 40 px higher at zoom 8. The flag is cleared right after so later taps map
        // straight.
        myconfig.param_mouse_offset = true;
        tap(50, 100);
        Ui.pc_got(pc, "MOUSE LDOWN 50 60");
        myconfig.param_mouse_offset = false;

        Ui.menu(s, "Lock");
        // While locked, taps must not reach the PC; only events recorded after index before are
        // searched, so earlier presses don't count.
        int before = pc.events.size();
        tap(33, 33);
        Ui.menu(s, "Unlock");
        tap(35, 35);
        Ui.pc_got(pc, "MOUSE LDOWN 35 35");
        assertFalse(pc.events.subList(before, pc.events.size()).contains("MOUSE LDOWN 33 33"));
    }

    /** A key banner button; the banner is the buttons laid on the session's root. */
    private Button button(String label) {
        // Matches the whole label text; a missing label fails the test and names the label.
        for (Button b : banner()) if (b.getText().toString().equals(label)) return b;
        throw new AssertionError("no key " + label);
    }

    /**
     * Collects the direct Button children of roottop in child order, whether visible or not.
     */
    private List<Button> banner() {
        List<Button> keys = new ArrayList<>();
        layoutwrap root = s.findViewById(R.id.roottop);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof Button) keys.add((Button) root.getChildAt(i));
        return keys;
    }

    private void key(int code, int meta, int action) {
        // Both times are zero; meta carries the modifier state the activity reads, such as
        // META_CTRL_ON.
        s.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, meta));
    }

    /**
     * A full down and up with no modifiers, then 500 ms of looper time before the next step.
     */
    private void press(int code) {
        key(code, 0, KeyEvent.ACTION_DOWN);
        key(code, 0, KeyEvent.ACTION_UP);
        wait(500);
    }

    @Test
    public void typingAndHardwareKeysReachThePc() {
        // testdims is the text field the session watches, and each change is sent as key events;
        // appending "ab" ends with KEY 98, the char code of 'b'.
        s.testdims.append("ab");
        Ui.pc_got(pc, "KEY 98 -");
        // Replacing the last character 'b' with 'c' arrives as a backspace followed by KEY 99.
        s.testdims.getText().replace(1, 2, "c");
        Ui.pc_got(pc, "FKEY BACKSPACE -");
        Ui.pc_got(pc, "KEY 99 -");
        // A 91-character append must still deliver its last character, 'z' = 122.
        s.testdims.append("0123456789".repeat(9) + "z");
        Ui.pc_got(pc, "KEY 122 -");
        // A hardware letter key arrives as its char code, 'x' = 120; the special keys arrive as
        // FKEY names, in the same order as the two arrays.
        press(KeyEvent.KEYCODE_X);
        Ui.pc_got(pc, "KEY 120 -");
        int[] codes = {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_FORWARD_DEL,
                KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_ESCAPE};
        for (int c : codes) press(c);
        for (String f : new String[] {"ENTER", "LEFT", "F5", "DEL", "TAB", "ESC"}) Ui.pc_got(pc, "FKEY " + f + " -");

        // While Ctrl is held, ctrl mode stays on through the C press and clears only when Ctrl
        // itself is released; the C is sent with the ctrl flag.
        key(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.META_CTRL_ON, KeyEvent.ACTION_DOWN);
        key(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON, KeyEvent.ACTION_DOWN);
        assertTrue("ctrl stays armed while held", s.xvt.get_ctrl_mode());
        key(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON, KeyEvent.ACTION_UP);
        key(KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.ACTION_UP);
        assertFalse(s.xvt.get_ctrl_mode());
        Ui.pc_got(pc, "KEY 99 ctrl");

        // Volume up and volume down become mouse wheel steps.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        Ui.pc_got(pc, "WHEEL UP");
        Ui.pc_got(pc, "WHEEL DOWN");
    }

    @Test
    public void keyBannerShowsTheTickedKeysAndArmsModifiers() {
        // The banner buttons exist before Keys is chosen, but none of them is visible.
        assertTrue(banner().stream().noneMatch(b -> b.getVisibility() == View.VISIBLE));
        Ui.menu(s, "Keys");
        List<String> shown = new ArrayList<>();
        for (Button b : banner()) if (b.getVisibility() == View.VISIBLE) shown.add(b.getText().toString());
        List<String> ticked = new ArrayList<>();
        // Entries of get_knap_a_list that start with "x" are the ticked keys; with the x removed
        // they must equal the visible labels, in the same order.
        for (String k : myconfig.get_knap_a_list()) if (k.startsWith("x")) ticked.add(k.substring(1));
        assertEquals(ticked, shown);
        layoutwrap root = s.findViewById(R.id.roottop);
        // The banner's height is passed to the terminal as extra_y, which at() subtracts from a
        // touch's y.
        assertTrue(root.gethoejde() > 0);
        assertEquals(root.gethoejde(), t.extra_y);

        // Shift turns red while armed, applies only to the next key (F1 is sent with shift), then
        // disarms.
        button("shift").performClick();
        assertEquals(Color.RED, button("shift").getCurrentTextColor());
        button("F1").performClick();
        Ui.pc_got(pc, "FKEY F1 shift");
        assertNotEquals(Color.RED, button("shift").getCurrentTextColor());
        // Labels and the events the PC receives line up by position in the two arrays.
        for (String k : new String[] {"enter", "pgdn", "ctrlaltdel", "alt+tab", "w-up"}) button(k).performClick();
        for (String f : new String[] {"FKEY ENTER -", "FKEY PGDN -", "FKEY CTRLALTDEL -", "FKEY ALTTAB -", "WHEEL UP"}) Ui.pc_got(pc, f);

        // A 100 px left swipe on the root at y 5 scrolls the banner. After 30 ms it must be
        // partway, on a multiple of 25 px; after 200 ms more it must rest at -100.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 100, 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 100, 5, 0));
        wait(30);
        int left = banner().get(0).getLeft();
        assertTrue("Normal steps of 25: " + left, left < 0 && left > -100 && left % 25 == 0);
        wait(200);
        assertEquals("the whole swipe", -100, banner().get(0).getLeft());

        // Choosing Keys again hides the banner and hands its height back to the terminal, so
        // extra_y is 0.
        Ui.menu(s, "Keys");
        assertTrue(banner().stream().noneMatch(b -> b.getVisibility() == View.VISIBLE));
        assertEquals(0, t.extra_y);
    }

    @Test
    public void sessionMenuItemsDoTheirWork() {
        List<String> titles = new ArrayList<>();
        // The options menu is built into a RoboMenu so its titles can be read in order.
        org.robolectric.fakes.RoboMenu m = new org.robolectric.fakes.RoboMenu(s);
        s.onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) titles.add(m.getItem(i).getTitle().toString());
        List<String> ticked = new ArrayList<>();
        for (String k : myconfig.get_menu_a_list()) if (k.startsWith("x")) ticked.add(k.substring(1));
        // Unlock is not among the configured entries; the menu shows it right after Lock, so the
        // expected list gets it there.
        ticked.add(ticked.indexOf("Lock") + 1, "Unlock");
        assertEquals(ticked, titles);

        InputMethodManager imm = (InputMethodManager) s.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // ABC toggles the soft keyboard: the first choice shows it and sets show_keyboard_flag,
        // the second clears the flag.
        Ui.menu(s, "ABC");
        assertTrue(t.show_keyboard_flag);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        Ui.menu(s, "ABC");
        assertFalse(t.show_keyboard_flag);

        // In full screen, the first Back only brings the action bar back and the session stays
        // open.
        Ui.menu(s, "Full screen");
        assertFalse(s.getActionBar().isShowing());
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(s.getActionBar().isShowing());
        assertFalse(s.isFinishing());
        // The next Back asks whether to close. The negative button keeps the session; the neutral
        // one finishes it.
        press(KeyEvent.KEYCODE_BACK);
        AlertDialog ask = Ui.dialog();
        assertEquals("Do you want to close the session with the Windows PC?", Ui.message(ask));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        assertFalse(s.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        Ui.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        assertTrue(s.isFinishing());

        // With CONFIRMEXIT false, Back on a new session finishes it without a dialog.
        android.preference.PreferenceManager.getDefaultSharedPreferences(s).edit().putBoolean("CONFIRMEXIT", false).commit();
        MySessionActivity second = Ui.session(pc);
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());

        MySessionActivity third = Ui.session(pc);
        // Disconnect finishes the session; Quick guide opens a dialog whose WebView loads the
        // quick help page from the app's assets.
        Ui.menu(third, "Disconnect");
        assertTrue(third.isFinishing());
        Ui.menu(third, "Quick guide");
        assertEquals("file:///android_asset/helpquick.htm", shadowOf((android.webkit.WebView)
                org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.myweb)).getLastLoadedUrl());
    }
}

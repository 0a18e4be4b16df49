/*
 * Feeds text into a session from each source the menu offers and checks that the PC gets it typed
 * key by key. Each source is started by a menu item as an activity for a result, and the test
 * builds or answers that activity and hands its result back to the session. typed() compares the
 * full list of key events since the session began, so a later call in a test includes the text of
 * earlier ones.
 */
package dk.zalnonia.rdp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import dk.zalnonia.rdp.barcode.BarcodeCaptureActivity;
import stubs.RemotePc;

/** Text input of the session: barcode scanner, Fast typing, voice input and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest extends WithPc {
    /** Waits until the PC has got these characters typed, in this order. */
    private void typed(String text) {
        // Each character becomes KEY with its char code, and a newline becomes FKEY ENTER; all
        // recorded KEY and FKEY events must equal this list exactly, with nothing extra.
        List<String> want = new ArrayList<>();
        for (char c : text.toCharArray()) want.add(c == '\n' ? "FKEY ENTER -" : "KEY " + (int) c + " -");
        Ui.until("typing of " + text, () -> {
            List<String> keys = new ArrayList<>();
            // pc.events is read under its own lock because it can grow while the test is waiting.
            synchronized (pc.events) {
                for (String e : pc.events) if (e.startsWith("KEY") || e.startsWith("FKEY")) keys.add(e);
            }
            return keys.equals(want);
        });
    }

    private static void answer(Activity session, Activity child) {
        // Delivers the child's result code and data to the session as if the child had finished,
        // matched by the intent that started the child.
        shadowOf(session).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Ui.idle();
    }

    /** The activity the session started last for a result. */
    private static ShadowActivity.IntentForResult asked(Activity s) {
        // Takes the next recorded start-for-result, so each call consumes one request.
        return shadowOf(s).getNextStartedActivityForResult();
    }

    private static Fasttype fasttype(MySessionActivity s) {
        // The session must have started Fasttype, which is then built with that same intent.
        Intent typing = asked(s).intent;
        assertEquals(Fasttype.class.getName(), typing.getComponent().getClassName());
        return Robolectric.buildActivity(Fasttype.class, typing).setup().get();
    }

    @Test
    public void cameraScannerTypesTheCodeAndItsTypeButtonOpensFastTyping() throws Exception {
        // Registering a camera lets the capture screen open one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MySessionActivity s = Ui.session(pc);
        Ui.menu(s, "Barcode scanner");
        Intent scan = asked(s).intent;
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        java.lang.reflect.Field opened = BarcodeCaptureActivity.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(capture);
        // The preview size is set to match the 240 by 240 frame built below.
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(240, 240);
        camera.setParameters(params);
        BitMatrix qr = new QRCodeWriter().encode("QR-2026", BarcodeFormat.QR_CODE, 240, 240);
        // The frame is in NV21 layout: a 240*240 luminance plane followed by 240*240/2 chroma
        // bytes, 86400 bytes in all. Chroma 128 is neutral, and luminance is 0 for dark QR modules
        // and 255 for light ones.
        byte[] frame = new byte[240 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++) frame[y * 240 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        // Decoding the frame must finish the capture activity, with the code as its result.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        answer(s, capture);
        typed("QR-2026");

        Ui.menu(s, "Barcode scanner");
        capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, asked(s).intent).setup().get();
        // The type button on the capture screen returns a result that makes the session open
        // Fasttype; the "7" sent from there is typed after the earlier code.
        capture.findViewById(R.id.type_button).performClick();
        answer(s, capture);
        Fasttype f = fasttype(s);
        ((EditText) f.findViewById(R.id.editText1)).setText("7");
        f.findViewById(R.id.button3).performClick();
        answer(s, f);
        typed("QR-20267");
    }

    @Test
    public void zxingScannerAppIsAskedWhenSet() {
        // With paramZXING set, the session asks for the external scanner app, and when none
        // resolves it offers to install one.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("paramZXING", true).commit();
        MySessionActivity s = Ui.session(pc);
        Ui.menu(s, "Barcode scanner");
        assertEquals("Install Barcode Scanner?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.google.zxing.client.android";
        app.activityInfo.name = "CaptureActivity";
        // Once an activity is registered for the SCAN intent, the session starts it with request
        // code 49374, and the SCAN_RESULT extra is then typed.
        shadowOf(s.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), app);
        Ui.menu(s, "Barcode scanner");
        ShadowActivity.IntentForResult scan = asked(s);
        Intent asked = scan.intent;
        assertEquals("com.google.zxing.client.android.SCAN", asked.getAction());
        assertEquals(49374, scan.requestCode);
        shadowOf(s).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5701234"));
        typed("5701234");
    }

    @Test
    public void fastTypingKeepsItsTextAndSendsIt() {
        MySessionActivity s = Ui.session(pc);
        Ui.menu(s, "Fast typing");
        Fasttype f = fasttype(s);
        EditText field = f.findViewById(R.id.editText1);
        field.setText("gone");
        // button2 empties the field, and sending the empty field with button3 gives
        // RESULT_CANCELED.
        f.findViewById(R.id.button2).performClick();
        assertEquals("", field.getText().toString());
        f.findViewById(R.id.button3).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());

        Ui.menu(s, "Fast typing");
        f = fasttype(s);
        ((EditText) f.findViewById(R.id.editText1)).setText("ab\ncd");
        // button1 keeps the text, so reopening Fasttype shows it again; button3 then sends it,
        // with the newline as Enter.
        f.findViewById(R.id.button1).performClick();
        Ui.menu(s, "Fast typing");
        f = fasttype(s);
        assertEquals("ab\ncd", ((EditText) f.findViewById(R.id.editText1)).getText().toString());
        f.findViewById(R.id.button3).performClick();
        answer(s, f);
        typed("ab\ncd");
    }

    @Test
    public void voiceInputTypesTheFirstResult() {
        MySessionActivity s = Ui.session(pc);
        Ui.menu(s, "Voice input");
        // With no speech recognizer installed, the session only shows a toast.
        assertEquals("Voice recognizer not possible on this device", ShadowToast.getTextOfLatestToast());

        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(s.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        Ui.menu(s, "Voice input");
        Intent asked = asked(s).intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // Of the recognised phrases, only the first one is typed.
        shadowOf(s).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hi you", "high you"))));
        typed("hi you");
    }

    @Test
    public void sendClipboardTypesItsText() {
        MySessionActivity s = Ui.session(pc);
        Ui.menu(s, "Send clipboard");
        // An empty clipboard gives a toast; a plain-text clip is typed and its 7 characters are
        // counted in the toast.
        assertEquals("Local clipboard is empty", ShadowToast.getTextOfLatestToast());
        ((ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "copy\nme"));
        Ui.menu(s, "Send clipboard");
        assertEquals("Local clipboard ( 7 characters ) has been send to Server", ShadowToast.getTextOfLatestToast());
        typed("copy\nme");
        ((ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("", Uri.parse("http://pc/x")));
        Ui.menu(s, "Send clipboard");
        typed("copy\nmehttp://pc/x");
    }
}

/*
 * Checks NetBIOS name discovery and lookup, and the Net status screen, against a NetbiosPeer bound
 * to a loopback address and a RemotePc used as session target. Real sockets and threads run here,
 * so until alternates advancing the main looper with short real sleeps until a condition holds.
 * Each test starts with myconfig's name table emptied and ends by closing sessions and stopping
 * the peer. The lookup test follows a '#'-prefixed name from the lookup dialog into a saved
 * profile and a live session, then checks the error shown for an unknown name.
 */
package dk.zalnonia.rdp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.NetbiosPeer;
import stubs.RemotePc;

/** NetBIOS discovery and lookup against the stand-in peer, and Net status with ping. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The peer binds to this address; known() and the expected lookup row compare against this
     * exact text.
     */
    private static final String PEER = "127.0.10.20";
    private NetbiosPeer peer;

    @Before
    public void forget() {
        // Empties all 255 name and address slots and the count, so known() can only match entries
        // found during this test.
        myconfig.netbios_antal = 0;
        for (int i = 0; i < 255; i++) myconfig.netbios_name[i] = myconfig.netbios_ip[i] = null;
    }

    @After
    public void stopPeer() {
        // Sessions are closed before the peer stops.
        Ui.close_sessions();
        if (peer != null) peer.stop();
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Lets the main looper's clock run along with the network threads, at most 10 seconds. */
    private static void until(String what, BooleanSupplier condition) {
        // Each round both advances the looper's fake clock and sleeps real time, because the
        // network work runs on real threads while its results are posted to the main looper.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static boolean known(String name) {
        // A match needs the name and the peer's address in the same slot.
        for (int i = 0; i < myconfig.netbios_antal; i++)
            if (name.equals(myconfig.netbios_name[i]) && PEER.equals(myconfig.netbios_ip[i])) return true;
        return false;
    }

    @Test
    public void startingWithWifiOnLooksUpThePcs() throws Exception {
        peer = new NetbiosPeer(PEER, "OFFICEPC");
        // With Wi-Fi on, starting MainActivity looks up the PCs on its own; the test only waits
        // for the peer's entry.
        wifi().setWifiEnabled(true);
        Ui.main();
        until("the peer's name", () -> known("OFFICEPC"));
    }

    private static Adapter choices(AlertDialog lookup) {
        return ((Spinner) shadowOf(lookup).getView()).getAdapter();
    }

    @Test
    public void lookupFillsTheAddressAndTheSessionUsesIt() throws Exception {
        // Wi-Fi is off and the table is empty, so the lookup list starts with its placeholder row.
        wifi().setWifiEnabled(false);
        phoneActivity p = Ui.open(Ui.main(), 1);
        ListView list = (ListView) p.getFragmentManager().findFragmentById(R.id.connect_detail_container).getView();
        // Row 0 of the empty Configure list opens the profile dialog tagged "input dialog".
        shadowOf(list).performItemClick(0);
        Ui.idle();
        iplistDialogFragment d = (iplistDialogFragment) p.getFragmentManager().findFragmentByTag("input dialog");
        d.getView().findViewById(R.id.btnlookup).performClick();
        AlertDialog lookup = Ui.dialog();
        assertEquals("empty...", choices(lookup).getItem(0));

        peer = new NetbiosPeer(PEER, "OFFICEPC");
        // Counts the open descriptors before the scan, to compare with the count after it.
        int files = open_files();
        // The neutral button starts a scan.
        lookup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A found PC is listed as '#', its name, a space and its address.
        until("the scan's result", () -> "#OFFICEPC 127.0.10.20".equals(choices(lookup).getItem(0)));
        // Gives the scan time to finish and close its sockets before the descriptors are counted
        // again.
        Thread.sleep(2500);
        assertTrue("the scan's sockets are closed", open_files() <= files);
        lookup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // OK copies the chosen name, '#' included, into the address field, not the numeric
        // address.
        assertEquals("#OFFICEPC", d.EditText_ip.getText().toString());

        RemotePc pc = new RemotePc(PEER, 0, "user", "secret");
        try {
            // The profile uses whatever port the RemotePc reports, with the credentials it was
            // built with.
            d.EditText_port.setText("" + pc.port());
            d.EditText_macxuser.setText("user");
            d.EditText_macxpassword.setText("secret");
            d.getView().findViewById(R.id.btnDone).performClick();
            Ui.idle();
            MySessionActivity s = Ui.connect();
            // The session is only online, with HELLO recorded by the PC, if the '#' name resolved
            // to the peer's address.
            Ui.until("a session with the looked-up PC", () -> s.online && pc.events.stream().anyMatch(e -> e.startsWith("HELLO")));
        } finally {
            Ui.close_sessions();
            pc.stop();
        }

        // Saves an unknown name straight into profile 0, so the next connect must fail its lookup;
        // the message shows the name without its '#'.
        myconfig.hostary[0].ip = "#NOSUCHPC";
        myconfig.save_registry(p);
        Ui.connect();
        Ui.until("the lookup error", () -> Ui.dialog() != null && Ui.message(Ui.dialog()).equals("Cannot lookup name: NOSUCHPC"));

        // Opens the lookup again, starts a scan and closes the profile dialog while the scan runs.
        // The looper is then advanced five seconds so the scan's late results reach a closed
        // dialog.
        phoneActivity again = Ui.open(Ui.main(), 1);
        shadowOf((ListView) again.getFragmentManager().findFragmentById(R.id.connect_detail_container).getView()).performItemClick(0);
        Ui.idle();
        iplistDialogFragment closed = (iplistDialogFragment) again.getFragmentManager().findFragmentByTag("input dialog");
        closed.getView().findViewById(R.id.btnlookup).performClick();
        Ui.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        closed.getView().findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static int open_files() {
        // Counts the entries of /proc/self/fd, one per open descriptor of this process.
        return new java.io.File("/proc/self/fd").list().length;
    }

    private static String text(netstatusfragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void netStatusShowsAddressesAndPings() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        // Set through the shadow WifiManager, so the status screen reads fixed addresses; the
        // assertions below give the text expected for them.
        dhcp.ipAddress = 0x1701A8C0;
        dhcp.gateway = 0x0101A8C0;
        shadowOf(wifi()).setDhcpInfo(dhcp);
        wifi().setWifiEnabled(true);
        MainActivity main = Ui.main();
        netstatusfragment f = (netstatusfragment) Ui.open(main, 3).getFragmentManager().findFragmentById(R.id.connect_detail_container);
        assertEquals("WiFi IP Address : 192.168.1.23", text(f, R.id.wifiip));
        assertEquals("WiFi gateway : 192.168.1.1", text(f, R.id.wifigateway));

        wifi().setWifiEnabled(false);
        f = (netstatusfragment) Ui.open(main, 3).getFragmentManager().findFragmentById(R.id.connect_detail_container);
        // Builds the expected line from the last non-loopback address in the same enumeration
        // order the screen is expected to use.
        String phone = "";
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(n.getInetAddresses()))
                if (!a.isLoopbackAddress()) phone = "Phone IP Address : " + a.getHostAddress();
        assertEquals(phone, text(f, R.id.phoneip));
        // With Wi-Fi off, the Wi-Fi line is empty.
        assertEquals("", text(f, R.id.wifiip));

        EditText address = f.getView().findViewById(R.id.pingip);
        // "1" is too short to be an address, so the screen shows a message instead of pinging.
        address.setText("1");
        f.getView().findViewById(R.id.bping).performClick();
        netstatusfragment shown = f;
        until("the short-address message", () -> text(shown, R.id.pingres).equals("Missing an IP address to ping"));
        address.setText("127.0.0.1");
        f.getView().findViewById(R.id.bping).performClick();
        // The output must report four packets sent, and the button must be enabled again once ping
        // ends.
        until("ping's output", () -> text(shown, R.id.pingres).contains("4 packets transmitted"));
        assertTrue(f.getView().findViewById(R.id.bping).isEnabled());
    }
}

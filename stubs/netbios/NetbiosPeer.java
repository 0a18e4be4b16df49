/*
 * Stand-in for a Windows PC that answers NetBIOS on UDP port 137. Every request gets a node
 * status (NBSTAT) reply listing the given names as unique workstation names, followed by the
 * statistics block.
 *
 *   java stubs/netbios/NetbiosPeer.java <loopback address> <NAME> [<NAME> ...]
 *
 * Port 137 needs root. Use an address such as 127.0.10.20, whose host name is its dotted form.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NetbiosPeer {
    private static final int HEADER_AND_NAME = 56, ENTRY = 18, STATISTICS = 46;

    private final DatagramSocket socket;
    private final String[] names;
    public volatile int requests = 0;

    public NetbiosPeer(String address, String... names) throws IOException {
        this.names = names;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(address), 137));
        Thread t = new Thread(this::serve, "netbios-peer");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        byte[] buf = new byte[576];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (p.getLength() < 50) continue;
                requests++;
                byte[] r = reply(Arrays.copyOf(buf, p.getLength()));
                socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The NBSTAT answer to a request: its id and queried name, then the name table. */
    byte[] reply(byte[] request) {
        byte[] r = new byte[HEADER_AND_NAME + 1 + names.length * ENTRY + STATISTICS];
        r[0] = request[0];
        r[1] = request[1];
        r[2] = (byte) 0x84; // response, authoritative answer
        r[7] = 1; // one answer record
        System.arraycopy(request, 12, r, 12, 34); // the queried name as asked
        r[47] = 0x21; // NBSTAT
        r[49] = 1; // class IN
        int rdlength = 1 + names.length * ENTRY + STATISTICS;
        r[54] = (byte) (rdlength >> 8);
        r[55] = (byte) rdlength;
        r[56] = (byte) names.length;
        int o = 57;
        for (String n : names) {
            byte[] padded = Arrays.copyOf((n + "               ").substring(0, 15).getBytes(StandardCharsets.US_ASCII), 15);
            System.arraycopy(padded, 0, r, o, 15);
            r[o + 15] = 0x00; // workstation service
            r[o + 16] = 0x04; // unique, active
            o += ENTRY;
        }
        return r; // the statistics block stays zero
    }

    public void stop() {
        socket.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new NetbiosPeer(args[0], Arrays.copyOfRange(args, 1, args.length));
        System.out.println("NetBIOS peer on " + args[0] + ":137 answering " + String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        Thread.currentThread().join();
    }
}

/*
 * Discovers NetBIOS hosts on the local network over UDP port 137 and records them in the shared
 * myconfig.netbios_* tables. RunSocket with a null address broadcasts a request and starts a
 * listener thread that reads replies until a second passes without one. Each first-time responder
 * is added with a placeholder name, and lookup_name starts a second instance that sends a 0x21
 * request straight to it; parse_netbios decodes those replies and fills in names. Each instance
 * owns one socket, shared by the sending caller and its listener thread, and all table access
 * holds myconfig.netbioslock.
 */
package dk.zalnonia.rdp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

class netbios implements Runnable {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG99 = false;

    public volatile boolean running = true;

    private DatagramSocket socket;
    private InetAddress remoter = null;
    /**
     * Runs this instance's run(); a Thread can be started only once, so each RunSocket needs a new
     * instance.
     */
    public Thread mythead;

    public netbios() {
        mythead = new Thread(this);
    }

    public void RunSocket(InetAddress remoter) {
        this.remoter = remoter;
        // Flags are cleared only on broadcast runs, so direct lookups don't undo each other's
        // marks.
        if (remoter == null) {
            for (int i = 0; i < myconfig.netbios_flag.length; i++) {
                myconfig.netbios_flag[i] = 0;
            }
        }

        // The listener thread starts before the send so replies are read from the first packet on;
        // if init fails, nothing is sent.
        if (init()) {
            mythead.start();
            if (remoter == null) {
                sendDiscoveryRequest_broadcast(0x20);
            } else {
                sendDiscoveryRequest_broadcast(0x21);
            }
        }

    }

    public boolean init() {
        try {
            socket = new DatagramSocket();
            // The 1000 ms timeout is what ends listenForResponses after a quiet second.
            socket.setSoTimeout(1000);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public void run() {
        if (socket == null) {
            return;
        }

        try {
            listenForResponses(socket);
        } catch (IOException e) {
            Log.e("netbios", "Could not send discovery request", e);
        } finally {
            socket.close();
        }
    }

    /**
     * Reuses one buffer for every packet and returns only on a receive timeout; other I/O errors
     * propagate to run, which closes the socket.
     */
    private void listenForResponses(DatagramSocket socket) throws IOException {
        byte[] buf = new byte[1024];
        while (true) {

            try {
                socket.setSoTimeout(1000);
                DatagramPacket packet = new DatagramPacket(buf, buf.length);

                socket.receive(packet);
                // Drops the leading '/' that InetAddress.toString gives when no host name is held,
                // leaving the ip text.
                String tmps= packet.getAddress() + "";
                if (tmps.charAt(0) == '/') {
                    tmps=tmps.substring(1);
                }
                myconfig.netbioslock.lock();
                int flag=1;
                int i=0;
                while (flag != 0 && i < myconfig.netbios_antal) {
                    if (myconfig.netbios_ip[i] != null && tmps.compareTo(myconfig.netbios_ip[i]) == 0) {
                        flag = 0;
                    } else {
                        i++;
                    }
                }

                if (flag != 0) {
                    // With 255 entries the packet is dropped, and the lock is released before
                    // continue.
                    if (myconfig.netbios_antal >= 255) {
                        myconfig.netbioslock.unlock();
                        continue;
                    }
                    myconfig.netbios_flag[myconfig.netbios_antal] = 1;
                    myconfig.netbios_ip[myconfig.netbios_antal] = tmps;
                    myconfig.netbios_name[myconfig.netbios_antal] = "TOMTOMPC" + myconfig.netbios_antal;
                    myconfig.netbios_antal++;
                    // The lock is released before lookup_name, which opens a socket and sends.
                    myconfig.netbioslock.unlock();
                    lookup_name(packet.getAddress());
                    continue;
                } else {
                    // A known ip whose flag a newer broadcast reset to 0 gets a fresh name query.
                    if (i < myconfig.netbios_antal) {
                        if (myconfig.netbios_flag[i] == 0) {
                            myconfig.netbios_flag[i] = 1;
                            lookup_name(packet.getAddress());
                        }
                    }
                    myconfig.netbioslock.unlock();
                }

                // Only packets from already-known ips reach here; parse_netbios ignores those
                // whose shape doesn't match.
                parse_netbios(packet.getAddress(), buf, packet.getLength());

            } catch (SocketTimeoutException ignored) {
                break;
            }

        }
    }

    private void lookup_name(InetAddress address) {
        new netbios().RunSocket(address);
    }

    private void parse_netbios(InetAddress address, byte[] buf, int length) {
        // node status response: name count at byte 56, name entries of 18 bytes from byte 57
        int offset = 57;
        if (length > 57 && buf[1] == 0x1b && buf[47] == 0x21) {
            // The count is a signed byte, so a value of 128 or more reads as negative and ends
            // parsing.
            int antal = buf[56];
            if (antal < 0) {
                return;
            }
            for (int i = 0; i < antal; i++) {
                if (offset + 18 >= length) {
                    break;
                }
                // Each 18-byte entry has 15 name bytes at offset, a status byte at offset+15 and a
                // state byte at offset+16; the first entry spans 57 to 74 and the next starts at
                // 75.
                String name = new String(buf, offset, 15);
                int state = buf[offset + 16];
                offset += 15;
                int status = buf[offset];
                offset += 3;
                if ((state & 0x80) != 0) {
                    continue;
                }
                if (status != 0) {
                    continue;
                }
                // getHostName can do a reverse lookup, so this may block the listener thread.
                String hostname = address.getHostName();
                myconfig.netbioslock.lock();
                if (myconfig.netbios_antal < 255) {
                    if (hostname.length() > 10) {
                        String tmpname = name.trim();
                        int flag = 0;
                        if (tmpname != null) {
                            flag = 1;
                        }
                        int i1 = 0;
                        while (flag != 0 && i1 < myconfig.netbios_antal) {
                            if (myconfig.netbios_name[i1] != null && tmpname.compareTo(myconfig.netbios_name[i1]) == 0) {
                                flag = 0;
                                myconfig.netbios_ip[i1] = hostname;
                            }
                            i1++;
                        }
                        if (hostname == null) {
                            flag = 0;
                        }
                        i1 = 0;
                        while (flag != 0 && i1 < myconfig.netbios_antal) {
                            if (myconfig.netbios_ip[i1] != null && hostname.compareTo(myconfig.netbios_ip[i1]) == 0) {
                                flag = 0;
                                myconfig.netbios_name[i1] = name.trim();
                            }
                            i1++;
                        }
                        // With no match on either name or ip, a new entry is appended using the
                        // untrimmed name.
                        if (flag != 0) {
                            myconfig.netbios_name[myconfig.netbios_antal] = name;
                            myconfig.netbios_ip[myconfig.netbios_antal] = hostname;
                            myconfig.netbios_antal++;
                        }

                    }
                }
                myconfig.netbioslock.unlock();
            }
        }
    }

    public void sendDiscoveryRequest_broadcast(int flag) {
        try {
            byte[] buf = new byte[200];
            if (flag == 0x20) {
                myconfig.antal_netbios_lookup++;
            }
            for (int i = 0; i < 200; i++) {
                buf[i] = 0;
            }
            int i = 0;
            buf[i + 1] = 0x1b;
            buf[i + 5] = 1;
            buf[i + 12] = 0x20;
            buf[i + 13] = 0x43;
            buf[i + 14] = 0x4b;
            for (int i1 = 0; i1 < 30; i1++)
                buf[i + 15 + i1] = 0x41;
            buf[i + 45 + 0] = 0x00;
            buf[i + 45 + 1] = 0x00;
            buf[i + 45 + 2] = (byte) flag;
            buf[i + 45 + 3] = 0x00;
            buf[i + 45 + 4] = 1;

            DatagramPacket packet = null;

            InetAddress destination = InetAddress.getByName(System.getProperty("netbios.broadcast", "255.255.255.255"));
            if (flag == 0x21) {
                destination = remoter;
            }
            if (destination == null) {
                return;
            }
            // Only the first 50 bytes are sent; the flag value sits at byte 47, which
            // parse_netbios checks in replies.
            packet = new DatagramPacket(buf, 50, destination, 137);
            socket.send(packet);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            // Broadcasts are sent twice, 1 ms apart; direct requests are sent once.
            if (flag == 0x20) {
                socket.send(packet);
            }
        } catch (Exception v) {
            Log.d("netbios", "send failed med " + v);
        }
    }
}

/*
 * Stand-in for the remote Windows PC. It speaks the plain line protocol of the stand-in session
 * engine (stubs/native-lib/native-lib.c) on TCP and prints each event it receives as one line.
 *
 *   java stubs/pc/RemotePc.java <address> <port> <user> <password>
 *
 * With NLA asked and a wrong user or password it answers N and closes at once. Otherwise it sends a
 * desktop of the asked size in one background colour and answers every input event with a
 * visible change: keys draw blocks at a text cursor (ENTER starts a new line, BACKSPACE steps
 * back), clicks and moves draw markers at their point, the wheel draws a bar at the cursor.
 * The line "close" on stdin closes the open sessions, as a PC that logs off.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemotePc {
    public static final int BACKGROUND = 0x2060a0;
    public static final int KEY_COLOUR = 0xffffff;
    public static final int LEFT_COLOUR = 0xff0000;
    public static final int RIGHT_COLOUR = 0x00ff00;
    public static final int MOVE_COLOUR = 0xffff00;
    public static final int KEY_W = 8, KEY_H = 12, MARGIN = 10;

    public final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Socket> sessions = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final String account, password;

    public RemotePc(String address, int port, String account, String password) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getByName(address));
        this.account = account;
        this.password = password;
        Thread t = new Thread(this::accept_loop, "remote-pc");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void accept_loop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                sessions.add(s);
                Thread t = new Thread(() -> session(s), "remote-pc-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void event(String line) {
        events.add(line);
        System.out.println(line);
    }

    private void session(Socket s) {
        int w = 0, cx = MARGIN, cy = MARGIN;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split(line.startsWith("HELLO") ? "\t" : " ", -1);
                StringBuilder reply = new StringBuilder();
                switch (f[0]) {
                    case "HELLO": {
                        event("HELLO " + f[1] + "x" + f[2] + " swap=" + f[3] + " nla=" + f[4] + " user=" + f[5]);
                        if (f[4].equals("1") && !(f[5].equals(account) && f[6].equals(password))) {
                            event("SIGN-ON REFUSED");
                            out.write("N\n".getBytes(StandardCharsets.UTF_8));
                            s.close();
                            return;
                        }
                        w = Integer.parseInt(f[1]);
                        reply.append("S ").append(f[1]).append(' ').append(f[2]).append('\n');
                        rect(reply, 0, 0, w, Integer.parseInt(f[2]), BACKGROUND);
                        break;
                    }
                    case "KEY":
                    case "FKEY":
                        event(line);
                        if (line.startsWith("FKEY ENTER")) {
                            cx = MARGIN;
                            cy += KEY_H + 4;
                        } else if (line.startsWith("FKEY BACKSPACE")) {
                            cx = Math.max(MARGIN, cx - KEY_W - 2);
                            rect(reply, cx, cy, KEY_W, KEY_H, BACKGROUND);
                        } else {
                            rect(reply, cx, cy, KEY_W, KEY_H, f[0].equals("KEY") ? KEY_COLOUR : MOVE_COLOUR);
                            cx += KEY_W + 2;
                            if (cx + KEY_W > w) {
                                cx = MARGIN;
                                cy += KEY_H + 4;
                            }
                        }
                        break;
                    case "MOUSE": {
                        event(line);
                        int x = Integer.parseInt(f[2]), y = Integer.parseInt(f[3]);
                        int colour = f[1].startsWith("L") ? LEFT_COLOUR : f[1].startsWith("R") ? RIGHT_COLOUR : MOVE_COLOUR;
                        // a press marks 5 x 5 pixels, a release or a move the centre pixel
                        if (f[1].endsWith("DOWN")) rect(reply, x - 2, y - 2, 5, 5, colour);
                        else rect(reply, x, y, 1, 1, colour);
                        break;
                    }
                    case "WHEEL":
                        event(line);
                        rect(reply, cx, cy, 2, KEY_H, MOVE_COLOUR);
                        break;
                    default:
                        event("UNKNOWN " + line);
                }
                out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the session ended
        } finally {
            sessions.remove(s);
        }
    }

    private static void rect(StringBuilder reply, int x, int y, int w, int h, int colour) {
        reply.append(String.format("R %d %d %d %d %06x\n", x, y, w, h, colour));
    }

    /** Closes the open sessions, as a PC that logs off; new ones are still taken. */
    public void close_sessions() throws IOException {
        for (Socket s : new ArrayList<>(sessions)) {
            s.close();
        }
    }

    public void stop() throws IOException {
        server.close();
        close_sessions();
    }

    public static void main(String[] args) throws IOException {
        RemotePc pc = new RemotePc(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("Remote PC on " + args[0] + ":" + pc.port() + ", type close to end the sessions");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.trim().equals("close")) pc.close_sessions();
        }
        // without a terminal the stand-in keeps serving
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

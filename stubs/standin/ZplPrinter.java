package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Zebra label printer (a device): it listens on 127.0.0.1, takes one link at a
 * time (the app's TcpConnection), keeps every byte it receives in received, and answers as a ZPL
 * printer does. {@code ! U1 getvar "name"} gets the setting's value in double quotes,
 * {@code ! U1 setvar "name" "value"} stores it, {@code ! U1 do} gets no reply, and ~HS (or its
 * DLE H S form) gets the three host status lines built from paperOut, paused and headOpen. ZPL
 * labels, ESC/POS bytes and raw PDF are only kept.
 */
public class ZplPrinter implements AutoCloseable {
    private static final Pattern GETVAR = Pattern.compile("(?s).*! U1 getvar \"([^\"]*)\"\r\n");
    private static final Pattern SETVAR = Pattern.compile("(?s).*! U1 setvar \"([^\"]*)\" \"([^\"]*)\"\r\n");
    private static final Pattern DO = Pattern.compile("(?s).*! U1 do \"[^\"]*\" \"[^\"]*\"\r\n");

    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    public volatile boolean paperOut;
    public volatile boolean paused;
    public volatile boolean headOpen;
    private final ServerSocket server;

    /** Port 0 takes a free port; port() tells which. */
    public ZplPrinter(int port) throws IOException {
        settings.put("appl.name", "V84.20.18Z");
        settings.put("device.languages", "zpl");
        settings.put("device.host_identification", "ZD410-203dpi");
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ZplPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public String text() {
        synchronized (received) {
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * The reply, in the pieces it is written in, once the bytes since the last request end with
     * one; an empty array for a request without reply; null while no request has ended.
     */
    protected String[] answer(String pending) {
        Matcher m = GETVAR.matcher(pending);
        if (m.matches()) {
            String value = settings.get(m.group(1));
            return new String[]{"\"" + (value == null ? "?" : value) + "\""};
        }
        m = SETVAR.matcher(pending);
        if (m.matches()) {
            settings.put(m.group(1), m.group(2));
            return new String[0];
        }
        if (DO.matcher(pending).matches()) return new String[0];
        if (pending.endsWith("~HS") || pending.endsWith("\u0010HS")) {
            return new String[]{"\u0002030," + flag(paperOut) + "," + flag(paused) + ",1245,000,0,0,0,000,0,0,0\u0003\r\n"
                    + "\u0002001,0," + flag(headOpen) + ",0,1,2,6,0,00000000,1,000\u0003\r\n"
                    + "\u00021234,0\u0003\r\n"};
        }
        return null;
    }

    private static char flag(boolean on) {
        return on ? '1' : '0';
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                StringBuilder pending = new StringBuilder();
                for (int b; (b = in.read()) != -1; ) {
                    synchronized (received) {
                        received.write(b);
                    }
                    pending.append((char) b);
                    String[] reply = answer(pending.toString());
                    if (reply == null) continue;
                    pending.setLength(0);
                    for (String piece : reply) {
                        out.write(piece.getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                        Thread.sleep(20);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}

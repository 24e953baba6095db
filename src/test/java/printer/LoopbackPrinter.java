package printer;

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

/**
 * Test helper: a socket on 127.0.0.1 that keeps what it receives and, when the bytes so far end
 * with a request it knows, answers with that request's reply (written in the given chunks, 20 ms
 * apart).
 */
public class LoopbackPrinter implements AutoCloseable {
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();
    private final ServerSocket server;

    public LoopbackPrinter() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    public LoopbackPrinter reply(String request, String... chunks) {
        replies.put(request, chunks);
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    public String text() {
        return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder pending = new StringBuilder();
            for (int b; (b = in.read()) != -1; ) {
                received.write(b);
                pending.append((char) b);
                for (Map.Entry<String, String[]> entry : replies.entrySet()) {
                    if (pending.toString().endsWith(entry.getKey())) {
                        pending.setLength(0);
                        for (String chunk : entry.getValue()) {
                            out.write(chunk.getBytes(StandardCharsets.ISO_8859_1));
                            out.flush();
                            Thread.sleep(20);
                        }
                    }
                }
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}

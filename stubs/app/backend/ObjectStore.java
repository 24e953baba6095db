/*
 * Stand-in for the object storage (S3) that photos, signatures, prints and task attachments live
 * in, not the real service: a small HTTP server on loopback (the JDK's com.sun.net.httpserver)
 * keeping objects in memory, path style (/bucket/key). PUT stores the body (an "aws-chunked"
 * body is decoded) and answers its MD5 as the ETag; GET and HEAD answer a stored object or 404.
 * Signatures, in headers or in a presigned query, are accepted unchecked.
 * Tests: ObjectStore.start(0), then AwsS3Util.endpoint = store.url(); by hand, run main and start
 * the app with -Dapp.storage.endpoint=<url>.
 */
package app.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ObjectStore {
    private final HttpServer server;
    /** "bucket/key" to the stored bytes. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private ObjectStore(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ObjectStore start(int port) throws IOException {
        return new ObjectStore(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ObjectStore store = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("storage.port", 9000));
        System.out.println("Object store stand-in at " + store.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll("^/+", "");
        byte[] body = readAll(ex.getRequestBody());
        switch (ex.getRequestMethod()) {
            case "PUT":
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                if ((sha != null && sha.startsWith("STREAMING-")) || "aws-chunked".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = dechunk(body);
                }
                objects.put(name, body);
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                ex.sendResponseHeaders(200, -1);
                break;
            case "GET":
            case "HEAD":
                byte[] stored = objects.get(name);
                if (stored == null) {
                    ex.sendResponseHeaders(404, -1);
                    break;
                }
                ex.getResponseHeaders().set("ETag", "\"" + md5(stored) + "\"");
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                boolean head = ex.getRequestMethod().equals("HEAD");
                ex.sendResponseHeaders(200, head ? -1 : stored.length);
                if (!head) try (OutputStream out = ex.getResponseBody()) {
                    out.write(stored);
                }
                break;
            default:
                ex.sendResponseHeaders(405, -1);
        }
        ex.close();
    }

    /** "<hex size>;chunk-signature=...\r\n<data>\r\n" repeated until a chunk of size 0. */
    private static byte[] dechunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int eol = at;
            while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) eol++;
            String header = new String(body, at, eol - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, eol + 2, size);
            at = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the payment provider's server (a billing service), not the real service: a small HTTP
 * server on loopback (the JDK's com.sun.net.httpserver) for the courier payment SDK. It answers every
 * transaction unpaid: GET /api/ecod/transactionStatus/{tx} gives 404 (the SDK reports "not exists"),
 * and the page /l/{token}/{origin}/{tx}/{amount} hands the WebView a not-paid result (statusCode 400).
 * Calls without the SDK's Authorization header get 403; activation is not served (404).
 * Only a test may make a transaction paid, by overriding isPaid in its own subclass.
 * Tests: PaymentProvider.start(0), then Payment.host = provider.url().
 */
package app.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProvider {
    private final HttpServer server;

    protected PaymentProvider(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/ecod/transactionStatus/", this::status);
        server.createContext("/l/", this::page);
        server.start();
    }

    public static PaymentProvider start(int port) throws IOException {
        return new PaymentProvider(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every transaction is unpaid here. */
    protected boolean isPaid(String transactionID) {
        return false;
    }

    private void status(HttpExchange ex) throws IOException {
        String tx = last(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isEmpty()) send(ex, 403, "application/json", "{}");
        else if (!isPaid(tx)) send(ex, 404, "application/json", "{}");
        else send(ex, 200, "application/json", result(tx, 200, "Payment success.").toString());
    }

    private void page(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        if (path.length != 6) {
            send(ex, 404, "text/html", "");
            return;
        }
        String tx = path[4];
        JSONObject result = isPaid(tx) ? result(tx, 200, "Payment success.") : result(tx, 400, "Transaction is not paid.");
        String js = "android.dataFromPP(" + JSONObject.quote(result.toString()) + ")";
        send(ex, 200, "text/html", "<html><body><p>Transaction " + tx + ", amount " + path[5] + ": "
                + result.optString("message") + "</p><button onclick='" + js + "'>OK</button>"
                + "<script>function onHardwareBackButtonClicked(){android.finishPaymentPage();}</script></body></html>");
    }

    private static JSONObject result(String tx, int code, String message) {
        try {
            return new JSONObject().put("transactionID", tx).put("paymentTrackingID", code == 200 ? "PT" + tx : "")
                    .put("statusCode", String.valueOf(code)).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String last(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Stand-in for GCM's send endpoint, a server that can't be had here. It serves HTTPS on
 * 127.0.0.1:443 with the certificate in the keystore that the gcm.keystore property names, takes
 * the POSTs that GcmRequest sends, and answers in GCM's reply format, computed from the request:
 * one result per registration id, each with a fresh message id, and an error result where the
 * request has none. The JVM's hosts file setting points GCM's host at it.
 */
package gcmendpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GcmSendEndpoint {

    /** One POST as it was received, with the reply it got. */
    public static final class Exchange {
        public final String authorization;
        public final String body;
        public final String reply;

        Exchange(String authorization, String body, String reply) {
            this.authorization = authorization;
            this.body = body;
            this.reply = reply;
        }
    }

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private static final BlockingQueue<Exchange> exchanges = new LinkedBlockingQueue<Exchange>();
    private static HttpsServer server;

    private GcmSendEndpoint() {}

    /** Starts the endpoint once for this process. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gcm.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/gcm/send", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int status = 200;
                String reply = "";
                if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                } else {
                    try {
                        reply = reply(new JSONObject(body)).toString();
                    } catch (JSONException e) {
                        status = 400;
                        reply = e.getMessage();
                    }
                }
                exchanges.add(new Exchange(exchange.getRequestHeaders().getFirst("Authorization"), body, reply));
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    /** The next POST received, waiting up to the given time; null when none came. */
    public static Exchange next(long timeoutMillis) throws InterruptedException {
        return exchanges.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private static JSONObject reply(JSONObject request) throws JSONException {
        JSONArray registrationIds = request.optJSONArray("registration_ids");
        JSONArray results = new JSONArray();
        int success = 0;
        int failure = 0;
        int count = registrationIds != null ? registrationIds.length() : 0;
        for (int i = 0; i < Math.max(count, 1); i++) {
            if (i < count && !registrationIds.optString(i).isEmpty()) {
                results.put(new JSONObject().put("message_id", "0:" + Long.toHexString(ids.incrementAndGet())));
                success++;
            } else {
                results.put(new JSONObject().put("error", "MissingRegistration"));
                failure++;
            }
        }
        return new JSONObject()
                .put("multicast_id", ids.incrementAndGet() & Integer.MAX_VALUE)
                .put("success", success)
                .put("failure", failure)
                .put("canonical_ids", 0)
                .put("results", results);
    }
}

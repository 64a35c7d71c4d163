/*
 * Stand-in for the delivery server, which can't be had here. It serves POST
 * /meidian/shsendmsg.php over HTTPS, prints each fix it receives and answers JSON computed from
 * it: the sender's sid and how many fixes it has recorded so far. A body that is not a JSON
 * object with numeric lon and lat gets an error answer. JDK only; start.sh runs it as
 *   java stubs/DeliveryServer.java KEYSTORE PASSWORD PORT
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeliveryServer {
    private static final Pattern OBJECT = Pattern.compile("\\s*\\{.*\\}\\s*", Pattern.DOTALL);
    private static final String NUMBER = "\"\\s*:\\s*(-?\\d+(\\.\\d+)?)";

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AtomicInteger recorded = new AtomicInteger();
        server.createContext("/meidian/shsendmsg.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String lon = field(body, "lon" + NUMBER), lat = field(body, "lat" + NUMBER);
            int status = 200;
            String reply;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply = "{\"code\":1,\"msg\":\"POST only\"}";
            } else if (!OBJECT.matcher(body).matches() || lon == null || lat == null) {
                status = 400;
                reply = "{\"code\":1,\"msg\":\"not a JSON fix\"}";
            } else {
                String sid = field(body, "sid\"\\s*:\\s*\"([^\"]*)\"");
                int count = recorded.incrementAndGet();
                System.out.println("fix " + count + " recorded: " + body);
                reply = "{\"code\":0,\"sid\":\"" + (sid == null ? "" : sid) + "\",\"lon\":" + lon
                        + ",\"lat\":" + lat + ",\"recorded\":" + count + "}";
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.out.println("delivery server stand-in listening on 127.0.0.1:" + args[2]);
    }

    private static String field(String body, String pattern) {
        Matcher m = Pattern.compile("\"" + pattern).matcher(body);
        return m.find() ? m.group(1) : null;
    }
}

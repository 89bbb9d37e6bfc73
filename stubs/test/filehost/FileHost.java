// Stand-in for the file host that the app downloads its PDFs from (not reachable here): an HTTPS
// server on 127.0.0.1:443 that answers GET /s/<key>/<name> with the bytes of the file <name> in the
// folder it is given, and 404 where there is none; the query is ignored. A file named in cutOnce
// is sent in part once, then the connection drops, as a network that fails midway. Its key is the
// key store that the JVM trusts (javax.net.ssl.trustStore), made for www.dropbox.com by
// build-android.sh.
package filehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileHost {

    private final HttpsServer server;
    private final Set<String> cut = ConcurrentHashMap.newKeySet();

    public FileHost(File folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/s/", exchange -> serve(folder, exchange, cut));
        server.start();
    }

    private static void serve(File folder, HttpExchange exchange, Set<String> cut) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File file = parts.length == 4 ? new File(folder, parts[3]) : null;
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            if (cut.remove(parts[3])) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped midway");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public void cutOnce(String name) {
        cut.add(name);
    }

    public void stop() {
        server.stop(0);
    }
}

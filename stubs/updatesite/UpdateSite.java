// Stand-in for the update site: serves a folder over HTTPS on this machine's port 443.
package updatesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/** Serves the files of a folder, index.html for "/", with the key given by -Djavax.net.ssl.keyStore. */
public final class UpdateSite {
    private UpdateSite() {
    }

    /** Starts serving the folder on the loopback address's port 443. */
    public static HttpsServer start(final Path folder) throws IOException, GeneralSecurityException {
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        return server;
    }

    private static void serve(final Path folder, final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Path file = folder.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, Files.size(file));
            try (final OutputStream body = exchange.getResponseBody()) {
                Files.copy(file, body);
            }
        }
        exchange.close();
    }

    /** Serves the folder named by the first argument until stopped. */
    public static void main(final String[] args) throws IOException, GeneralSecurityException {
        final Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        start(folder);
        System.out.println("Serving " + folder + " as https://downloads.example/ (Ctrl+C stops)");
    }
}

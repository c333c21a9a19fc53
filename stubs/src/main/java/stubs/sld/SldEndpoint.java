/*
 * Stand-in for the data supplier endpoint (/sld/ds) of an SAP System Landscape Directory, the server
 * that the Ant task SAPSystemLandscapeRegistration posts a system's registration file to.
 */
package stubs.sld;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.net.ssl.SSLContext;

/**
 * Listens on the loopback address over HTTPS, with the key of the JVM's default SSL context
 * ({@code -Djavax.net.ssl.keyStore}, e.g. stubs/sld/localhost.p12, password changeit). A POST to /sld/ds
 * with the expected Basic credentials is stored as {@code registration-N.xml} in the store directory and
 * answered 200; wrong or missing credentials are answered 401, other methods 405.
 *
 * Run: {@code java -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=...
 * stubs.sld.SldEndpoint <port> <user> <password> <storeDir>}
 */
public class SldEndpoint implements HttpHandler {
    private final HttpsServer server;
    private final String authorization;
    private final File storeDir;
    private int received;

    public SldEndpoint(int port, String user, String password, File storeDir) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
            (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.storeDir = storeDir;
        storeDir.mkdirs();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/sld/ds", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            File stored;
            synchronized (this) {
                stored = new File(storeDir, "registration-" + (++received) + ".xml");
            }
            Files.write(stored.toPath(), readAll(exchange.getRequestBody()));
            System.out.println("SLD registration stored in " + stored.getAbsolutePath());
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: SldEndpoint <port> <user> <password> <storeDir>");
            System.exit(2);
        }
        SldEndpoint endpoint = new SldEndpoint(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("SLD stand-in listening on https://127.0.0.1:" + endpoint.getPort() + "/sld/ds");
    }
}

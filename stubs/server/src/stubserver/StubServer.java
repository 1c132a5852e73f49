// Stand-in for the app's application server (test/dev use only).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: StubServer port launcherPort keystore.p12 storePassword seed.json [logFile]
 * HTTPS on port (path "/", the JSON services), plain HTTP on launcherPort (/DSLaunch/launch).
 * Prints "ready" once both listen. With logFile, one line per request is appended to it.
 */
public final class StubServer {
    private static PrintStream logFile;

    /** One line to the log file, if there is one. */
    static synchronized void log(String line) {
        if (logFile != null) logFile.println(java.time.LocalTime.now() + " " + line);
    }

    public static void main(String[] argv) throws Exception {
        if (argv.length != 5 && argv.length != 6) {
            System.err.println("usage: StubServer <port> <launcherPort> <keystore.p12> <storePassword> <seed.json> [logFile]");
            System.exit(2);
        }
        int port = Integer.parseInt(argv[0]);
        int launcherPort = Integer.parseInt(argv[1]);
        Path keystore = Paths.get(argv[2]);
        char[] pw = argv[3].toCharArray();
        Store store = new Store(Paths.get(argv[4]));
        if (argv.length == 6) logFile = new PrintStream(new FileOutputStream(argv[5], true), true, StandardCharsets.UTF_8);

        Dispatcher d = new Dispatcher(store);
        SystemService.register(d, store);
        AssetService.register(d, store);
        TransferService.register(d, store);
        AllocationService.register(d, store);
        AuditService.register(d, store);
        // Further services register here.

        if (!Files.exists(keystore)) makeKeystore(keystore, argv[3]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", d);
        https.setExecutor(Executors.newCachedThreadPool());

        HttpServer launcher = HttpServer.create(new InetSocketAddress(launcherPort), 0);
        launcher.createContext("/DSLaunch/launch", ex -> launch(ex, store));
        launcher.setExecutor(Executors.newCachedThreadPool());

        https.start();
        launcher.start();
        System.out.println("ready");
        System.out.flush();
    }

    /** POST /DSLaunch/launch?app=X: success text for an app the seed knows. */
    static void launch(HttpExchange ex, Store store) throws IOException {
        try {
            ex.getRequestBody().readAllBytes();
            String app = null;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    if (kv.startsWith("app=")) app = URLDecoder.decode(kv.substring(4), StandardCharsets.UTF_8);
                }
            }
            String text;
            if (!ex.getRequestMethod().equals("POST")) {
                text = "Houston Failure: POST only";
            } else if (app == null || app.isEmpty()) {
                text = "Houston Failure: no application named";
            } else if (!store.apps.containsKey(app)) {
                text = "Houston Failure: unknown application " + app;
            } else {
                text = "Houston Success: " + app + " launched";
            }
            log("launch " + app + " -> " + text);
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } finally {
            ex.close();
        }
    }

    /** Creates the server's key pair (CN=localhost, SAN localhost and 127.0.0.1) with the JDK's keytool. */
    static void makeKeystore(Path file, String pw) throws IOException, InterruptedException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        Process p = new ProcessBuilder(Files.exists(keytool) ? keytool.toString() : "keytool",
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", pw, "-keypass", pw)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD) // stdout carries only "ready"
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        if (p.waitFor() != 0) throw new IOException("keytool failed to create " + file);
    }
}

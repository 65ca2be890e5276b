// Stand-in for the language-pack host that LanguagePackVerifier checks (the real one cannot be
// had). On one port it speaks HTTPS (a self-signed certificate for 127.0.0.1 made with keytool)
// and plain HTTP. Any path ending in languagePacks.json gets the list of the packs in DIR/packs:
// [{"name","archive","sha1"}], the archive being http://HOST/archives/NAME; over plain HTTP a file
// of the same name in DIR/plain replaces the pack, as a man in the middle on unencrypted HTTP would.
// Run: java stubs/languagepacks/LanguagePackServer.java PORT stubs/languagepacks, then start the
// app with -Dzdetection.languagePackHost=127.0.0.1:PORT

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LanguagePackServer {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer server : new HttpServer[]{plain, secure}) {
            boolean overlay = server == plain;
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String host = exchange.getRequestHeaders().getFirst("Host");
                byte[] body = null;
                try {
                    if (path.endsWith("languagePacks.json")) {
                        StringBuilder list = new StringBuilder("[");
                        String[] names = new File(dir, "packs").list();
                        Arrays.sort(names);
                        for (String name : names) {
                            list.append(list.length() > 1 ? "," : "").append(String.format(
                                    "{\"name\":\"%s\",\"archive\":\"http://%s/archives/%s\",\"sha1\":\"%s\"}",
                                    name, host, name, sha1(pack(dir, name, overlay))));
                        }
                        body = list.append("]").toString().getBytes(StandardCharsets.UTF_8);
                    } else if (path.startsWith("/archives/")) {
                        body = Files.readAllBytes(pack(dir, new File(path).getName(), overlay).toPath());
                    }
                } catch (Exception e) {
                    body = null;
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
        }
        ServerSocket front = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
        System.out.println("Language pack server listening on port " + front.getLocalPort());
        while (true) {
            Socket client = front.accept();
            new Thread(() -> relay(client, plain.getAddress().getPort(), secure.getAddress().getPort())).start();
        }
    }

    /** Hands the connection to the HTTPS server when it opens with a TLS handshake record. */
    private static void relay(Socket client, int plainPort, int securePort) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            int first = in.read();
            if (first < 0) {
                return;
            }
            try (Socket back = new Socket("127.0.0.1", first == 0x16 ? securePort : plainPort)) {
                back.getOutputStream().write(first);
                Thread answer = new Thread(() -> copy(back, c));
                answer.start();
                copy(c, back);
                answer.join();
            }
        } catch (Exception e) {
            // The peer went away.
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception e) {
            // The peer went away.
        }
    }

    private static File pack(File dir, String name, boolean overlay) {
        File replaced = new File(new File(dir, "plain"), name);
        return overlay && replaced.isFile() ? replaced : new File(new File(dir, "packs"), name);
    }

    private static String sha1(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A TLS context with a fresh self-signed key for 127.0.0.1. */
    private static SSLContext tls() throws Exception {
        File store = File.createTempFile("languagepacks", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] pass = "standin".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}

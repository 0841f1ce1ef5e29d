package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the app's outside servers (see README): the content hosts, the sign-in, billing and
 * media services, the HLS stream and its key server, and the tracking pixel. It is a forward proxy
 * on 127.0.0.1 that answers every host itself from data folders: plain http requests arrive in
 * proxy form, https as CONNECT, which it ends with TLS under its own CA (made with keytool under
 * target/standin/ when missing). What it answers is decided in {@link Services}.
 */
public class StandIn {

    /** The password of the keystores and of the trust store. */
    static final String PASSWORD = "changeit";

    /** The CA, the server keystore and the trust store; relative to the working directory. */
    private static final File KEYS = new File("target/standin");

    /** TLS contexts by host, each with that host's certificate; the files persist, so do these. */
    private static final Map<String, SSLContext> TLS = new ConcurrentHashMap<String, SSLContext>();

    private static final Pattern HOST_NAME = Pattern.compile("[A-Za-z0-9.-]+");

    private final int requestedPort;
    private final Services services;
    private ServerSocket serverSocket;
    private ExecutorService workers;

    /**
     * @param port 0 for any free port
     * @param dataDirs the data folders; for each file the first folder that has it wins
     */
    public StandIn(int port, List<File> dataDirs) {
        this.requestedPort = port;
        this.services = new Services(new ArrayList<File>(dataDirs));
    }

    /** Makes the CA and the trust store when missing, then listens on 127.0.0.1. */
    public StandIn start() throws IOException {
        makeCertificateAuthority();
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** PKCS12, password "changeit", holding only the stand-in's CA certificate. */
    public File getTrustStore() {
        return new File(KEYS, "truststore.p12");
    }

    /**
     * The only way to make billing and the media service answer "paid"; unpaid until called.
     */
    public void setPaid(boolean paid) {
        services.paid = paid;
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        if (workers != null) {
            workers.shutdownNow();
        }
    }

    /** Arguments: [port] [data folders joined by File.pathSeparator]; 8089 and stubs/data by default. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String dirs = args.length > 1 ? args[1] : "stubs/data";
        List<File> dataDirs = new ArrayList<File>();
        for (String dir : dirs.split(Pattern.quote(File.pathSeparator))) {
            if (!dir.isEmpty()) {
                dataDirs.add(new File(dir));
            }
        }
        StandIn standIn = new StandIn(port, dataDirs).start();
        System.out.println("Stand-in listening on 127.0.0.1:" + standIn.getPort() + " (data " + dirs
                + ", trust store " + standIn.getTrustStore() + ")");
        while (true) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    /**
     * One request per connection, answered with "Connection: close". CONNECT is answered 200 and the
     * tunnel is then ended with TLS for the requested host; the request inside is read from it.
     */
    private void serve(Socket socket) {
        Socket s = socket;
        try {
            s.setSoTimeout(60000);
            Request r = Request.read(s.getInputStream());
            if (r != null && "CONNECT".equals(r.method)) {
                int colon = r.target.lastIndexOf(':');
                String host = colon < 0 ? r.target : r.target.substring(0, colon);
                if (!HOST_NAME.matcher(host).matches()) {
                    return;
                }
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket tls = (SSLSocket) tlsContext(host).getSocketFactory().createSocket(s, host, s.getPort(), true);
                tls.setUseClientMode(false);
                s = tls;
                r = Request.read(tls.getInputStream());
                if (r != null && r.host == null) {
                    r.host = host;
                }
            }
            if (r != null && r.host != null) {
                write(s.getOutputStream(), services.answer(r), r.method);
            }
        } catch (Exception e) {
            // the client went away or sent something that is not HTTP
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private static void write(OutputStream out, Services.Response response, String method) throws IOException {
        String head = "HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Status " + response.status)
                + "\r\nContent-Type: " + response.type + "\r\nContent-Length: " + response.body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(method)) {
            out.write(response.body);
        }
        out.flush();
    }

    /** One HTTP request: the target split into host (null if not given), path and raw query. */
    static final class Request {
        String method;
        String target;
        String host;
        String path;
        String query = "";
        final Map<String, String> headers = new HashMap<String, String>();
        byte[] body = new byte[0];

        /** Reads byte by byte, so that nothing past the request is taken from the stream. */
        static Request read(InputStream in) throws IOException {
            String line = line(in);
            String[] parts = line == null ? new String[0] : line.split(" ");
            if (parts.length < 3) {
                return null;
            }
            Request r = new Request();
            r.method = parts[0];
            r.target = parts[1];
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            String length = r.headers.get("content-length");
            if (length != null) {
                r.body = new byte[Integer.parseInt(length)];
                new DataInputStream(in).readFully(r.body);
            }
            String rest = r.target;
            int scheme = rest.indexOf("://");
            String authority = r.headers.get("host");
            if (scheme > 0) {
                rest = rest.substring(scheme + 3);
                int slash = rest.indexOf('/');
                authority = slash < 0 ? rest : rest.substring(0, slash);
                rest = slash < 0 ? "/" : rest.substring(slash);
            }
            if (authority != null && !"CONNECT".equals(r.method)) {
                r.host = authority.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            }
            int q = rest.indexOf('?');
            r.path = q < 0 ? rest : rest.substring(0, q);
            r.query = q < 0 ? "" : rest.substring(q + 1);
            return r;
        }

        private static String line(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    return sb.length() == 0 ? null : sb.toString();
                }
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            return sb.toString();
        }
    }

    /**
     * The CA's key pair (ca.p12), the trust store with its certificate only (truststore.p12) and
     * the server keystore (server.p12, the CA certificate first), made once with keytool.
     */
    private static synchronized void makeCertificateAuthority() throws IOException {
        File ca = new File(KEYS, "ca.p12");
        File trust = new File(KEYS, "truststore.p12");
        File server = new File(KEYS, "server.p12");
        if (ca.isFile() && trust.isFile() && server.isFile()) {
            return;
        }
        KEYS.mkdirs();
        File pem = new File(KEYS, "ca.pem");
        for (File f : Arrays.asList(ca, trust, server, pem)) {
            f.delete();
        }
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                "-dname", "CN=Stand-in CA", "-ext", "bc:c", "-keystore", ca.getPath());
        keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", ca.getPath(), "-file", pem.getPath());
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", pem.getPath(), "-keystore", trust.getPath());
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", pem.getPath(), "-keystore", server.getPath());
    }

    /**
     * A TLS context whose only key is the host's: made the first time the host is asked for, with a
     * certificate (SAN = the host) signed by the CA and kept in the server keystore.
     */
    private static synchronized SSLContext tlsContext(String host) throws Exception {
        SSLContext context = TLS.get(host);
        if (context != null) {
            return context;
        }
        makeCertificateAuthority();
        File server = new File(KEYS, "server.p12");
        String alias = host.toLowerCase(Locale.ROOT);
        KeyStore all = load(server);
        if (!all.isKeyEntry(alias)) {
            File csr = new File(KEYS, "request.csr");
            File cert = new File(KEYS, "reply.pem");
            String san = host.matches("[0-9.]+") ? "SAN=ip:" + host : "SAN=dns:" + host;
            keytool("-genkeypair", "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=" + host, "-keystore", server.getPath());
            keytool("-certreq", "-alias", alias, "-keystore", server.getPath(), "-file", csr.getPath());
            keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", new File(KEYS, "ca.p12").getPath(), "-validity", "3650",
                    "-ext", san, "-infile", csr.getPath(), "-outfile", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", alias, "-file", cert.getPath(), "-keystore", server.getPath());
            csr.delete();
            cert.delete();
            all = load(server);
        }
        char[] password = PASSWORD.toCharArray();
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        one.setKeyEntry("server", all.getKey(alias, password), password, all.getCertificateChain(alias));
        // the host's first TLS provider: the JDK's alone, Conscrypt under Robolectric
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(one, password);
        context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        TLS.put(host, context);
        return context;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        File jdk = new File(System.getProperty("java.home"), "bin/keytool");
        command.add(jdk.canExecute() ? jdk.getPath() : "keytool");
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", PASSWORD));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = Services.readAll(p.getInputStream());
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + new String(output, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}

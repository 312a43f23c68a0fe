package com.prividor.android.realtime;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The served Moquette broker on 127.0.0.1, over TLS only, with a certificate that keytool makes for
 * ip:127.0.0.1 and that this JVM trusts (javax.net.ssl.trustStore), as the app's ssl:// client needs.
 */
public final class TlsBroker {

    /**
     * One password is shared by the key store, the private key and the trust store.
     */
    private static final String PASS = "changeit";

    private final Server server = new Server();
    /** "user:password" of each client that connected. */
    public final List<String> logins = new CopyOnWriteArrayList<>();
    public final int port;

    public TlsBroker() throws Exception {
        File keyStore = keyStore();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        // The plain port is disabled, and an ssl_port of 0 asks for any free port, so test runs
        // never clash over a fixed one.
        p.setProperty("port", "disabled");
        p.setProperty("ssl_port", "0");
        p.setProperty("jks_path", keyStore.getAbsolutePath());
        p.setProperty("key_store_password", PASS);
        p.setProperty("key_manager_password", PASS);
        // Anonymous clients are allowed; the interceptor below records credentials instead of
        // checking them.
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override public String getID() {
                return "logins";
            }

            @Override public void onSessionLoopError(Throwable error) {
            }

            @Override public void onConnect(InterceptConnectMessage m) {
                // A missing password is recorded as empty, giving "user:".
                logins.add(m.getUsername() + ":" + (m.getPassword() == null ? "" : new String(m.getPassword())));
            }
        }));
        // The port is read every 20 ms for up to ten seconds, until it is positive.
        long end = System.currentTimeMillis() + 10_000;
        int bound = -1;
        while (bound <= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            try {
                bound = server.getSslPort();
            } catch (ConcurrentModificationException stillBinding) {
                // the broker is still adding its listeners
            }
        }
        port = bound;
    }

    /** Another client of the broker, e.g. a colleague's device. */
    public MqttClient client(String id) throws Exception {
        MqttClient client = new MqttClient("ssl://127.0.0.1:" + port, id, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // A clean session starts without any state kept from earlier connections under the same
        // id.
        options.setCleanSession(true);
        client.connect(options);
        return client;
    }

    /** Drops a client's connection, as a network loss would. */
    public void drop(String clientId) {
        server.disconnectClient(clientId);
    }

    public void stop() {
        server.stopServer();
    }

    /**
     * synchronized because each call rewrites the JVM-wide trust store properties; each broker
     * gets its own temporary directory.
     */
    private static synchronized File keyStore() throws Exception {
        File dir = Files.createTempDirectory("broker").toFile();
        File keys = new File(dir, "broker.jks");
        File cert = new File(dir, "broker.cer");
        // The certificate names the loopback address both in the CN and as an IP subject
        // alternative name, which hostname checks against an IP-based URL use; it is valid for two
        // days.
        keytool("-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS", "-keystore", keys.getPath(),
                "-storepass", PASS, "-keypass", PASS);
        // The certificate is exported and imported into a separate trust store that holds only
        // this certificate.
        keytool("-exportcert", "-alias", "broker", "-keystore", keys.getPath(), "-storepass", PASS, "-file", cert.getPath());
        File trustStore = new File(dir, "trust.jks");
        keytool("-importcert", "-noprompt", "-alias", "broker", "-file", cert.getPath(), "-storetype", "JKS",
                "-keystore", trustStore.getPath(), "-storepass", PASS);
        // These properties affect TLS contexts created afterwards in this JVM, so they are set
        // before any client connects.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        return keys;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // keytool is run from the bin directory of the running Java installation.
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Error output is merged into standard output and read fully before waiting, so a full
        // pipe cannot stall the process; on a non-zero exit, that output becomes the exception
        // message.
        String out = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(out);
    }
}

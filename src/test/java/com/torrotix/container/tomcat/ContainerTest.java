/*
 * Starts the whole server through Container.main on a background thread, waits until ports 8080
 * and 8443 accept connections, requests a path over each, and then stops it through stopSystem.
 * The HTTPS client trusts a keystore that keytool makes when it is missing. After the stop, the
 * test checks that main has returned, that port 8080 has closed and that the shutdown thread dump
 * has been written. The port helpers are package-private so that TomcatTest can use them.
 */
package com.torrotix.container.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * The whole program, as start.sh runs it: Container.main from server/bin, served over HTTP and
 * HTTPS, then stopped as a web application would stop it.
 */
public class ContainerTest {

    /**
     * Relative to server/bin, where the test runs.
     */
    private static final File KEYSTORE = new File("../conf/localhost.keystore");

    @Test(timeout = 120000)
    public void servesThenStopsAndWritesThreadDump() throws Exception {
        makeKeystore();
        File threadDumpFile = new File("../var/log/server_threaddump.out");
        // Removing the old dump means the checks below read a file written during this run.
        threadDumpFile.delete();

        // main() only returns once the server stops, so it runs on its own thread while this one
        // sends requests.
        Thread main = new Thread() {
            @Override
            public void run() {
                Container.main(new String[0]);
            }
        };
        main.start();
        waitForPort(8080);
        waitForPort(8443);

        // 404 rather than 400: the encoded slash setting reached Tomcat
        assertEquals(404, get(new URL("http://localhost:8080/a%2Fb")).getResponseCode());
        // openConnection() does not connect yet, so a socket factory set afterwards still applies
        // when getResponseCode() connects.
        HttpsURLConnection https = (HttpsURLConnection) get(new URL("https://localhost:8443/a%2Fb"));
        https.setSSLSocketFactory(trustKeystore().getSocketFactory());
        assertEquals(404, https.getResponseCode());

        // stopSystem() is given the loopback address; main should then return within the 60
        // seconds that join() allows.
        Container.getInstance().stopSystem(InetAddress.getLoopbackAddress());
        main.join(60000);
        assertFalse(main.isAlive());
        // Tomcat's stop thread may still be closing the connectors when main returns
        while (isOpen(8080)) {
            Thread.sleep(200);
        }
        String dump = new String(Files.readAllBytes(threadDumpFile.toPath()), StandardCharsets.UTF_8);
        // The dump starts with its header and holds a line for the thread named main, a name
        // followed by " - ".
        assertTrue(dump.startsWith("Server Thread Dump for Shutdown at "));
        assertTrue(dump.contains("\nmain - "));
    }

    /**
     * Makes the HTTPS connector's keystore as start.sh does, when it is missing.
     */
    private static void makeKeystore() throws Exception {
        // An existing keystore is reused, so keytool runs only on the first run in a tree.
        if (!KEYSTORE.exists()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            // The alias, and the password "changeit" for both store and key, must match what
            // trustKeystore() loads; inheritIO shows keytool's output in the test log.
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "tomcat",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-keystore", KEYSTORE.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
            assertEquals(0, process.waitFor());
        }
    }

    private static SSLContext trustKeystore() throws Exception {
        // keytool writes the default keystore type when -storetype is absent, so the same type
        // reads it back.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(KEYSTORE);
        try {
            keyStore.load(in, "changeit".toCharArray());
        }
        finally {
            in.close();
        }
        // Trust managers built from the keystore accept the server's self-signed certificate.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // With no key managers the client presents no certificate; a null SecureRandom means the
        // default one is used.
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    private static HttpURLConnection get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A 10 second read timeout makes a server that never answers fail the request instead of
        // blocking it.
        connection.setReadTimeout(10000);
        return connection;
    }

    static void waitForPort(int port) throws InterruptedException {
        // Polls every 200 ms with no limit of its own, so only the caller's test timeout ends a
        // port that never opens.
        while (!isOpen(port)) {
            Thread.sleep(200);
        }
    }

    static boolean isOpen(int port) {
        try {
            // A connection that is accepted means something listens on the port; any IOException
            // counts as closed.
            new Socket("localhost", port).close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}

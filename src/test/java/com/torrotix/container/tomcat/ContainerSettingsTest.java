/*
 * Runs the setup steps of Container one at a time from server/bin, so paths such as "../var/log"
 * and ".." name folders under the server root. Each test builds a fresh Container, sets system
 * properties or log4j state, calls one step, and checks what that step left behind. Much of that
 * state is JVM-wide: system properties, log4j configuration and installed.properties on the
 * classpath.
 */
package com.torrotix.container.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The steps of Container.run(), each called alone from server/bin.
 */
public class ContainerSettingsTest {

    @Test(timeout = 10000)
    public void shutdownFileEndsTheWaitAndIsDeleted() throws Exception {
        // createNewFile returns false if a leftover file is already there, so the assertion also
        // checks the test starts from no shutdown file; the timeout turns a wait that never ends
        // into a failure.
        assertTrue(Container.SHUTDOWN_FILE.createNewFile());
        new Container().waitForSystemShutdown();
        assertFalse(Container.SHUTDOWN_FILE.exists());
    }

    @Test(timeout = 30000)
    public void shutdownHookWaitsForTheThreadDump() throws Exception {
        File threadDumpFile = new File("../var/log/server_threaddump.out");
        // The file is removed first, so its presence at the end shows that this hook wrote it; a
        // missing file just makes delete() return false.
        threadDumpFile.delete();
        final Container container = new Container() {
            @Override
            protected void start() {
                // no Tomcat
            }
        };
        // run() is started on its own thread so this thread can poll for the hook and call it
        // while run() carries on.
        new Thread() {
            @Override
            public void run() {
                container.run();
            }
        }.start();
        // shutdownHook is private, so reflection reads it; it is polled every 50 ms until run()
        // has assigned it.
        Field hook = Container.class.getDeclaredField("shutdownHook");
        hook.setAccessible(true);
        while (hook.get(container) == null) {
            Thread.sleep(50);
        }
        // As at JVM exit, which halts once the hook returns
        ((Thread) hook.get(container)).run();
        assertTrue(threadDumpFile.exists());
    }

    @Test
    public void installedPropertiesOverwriteSystemProperties() {
        System.setProperty("catalina.base", "elsewhere");
        // installed.properties sets catalina.base to "..", and this value replaces the "elsewhere"
        // set just before.
        new Container().initProperties();
        assertEquals("..", System.getProperty("catalina.base"));
    }

    @Test
    public void loggingFromFileOrBasic() throws Exception {
        Container container = new Container();
        // Resetting drops any appenders from earlier tests, so the first root appender is the one
        // initLogging() configured.
        LogManager.resetConfiguration();
        container.initLogging();
        // With the default appDataDir no logging file is found, so the basic setup applies: a
        // console appender, with com.torrotix at WARN.
        assertTrue(Logger.getRootLogger().getAllAppenders().nextElement() instanceof ConsoleAppender);
        assertEquals(Level.WARN, Logger.getLogger("com.torrotix").getLevel());

        // run() points the appdata directory at the server root, which holds the file
        Field appDataDir = Container.class.getDeclaredField("appDataDir");
        appDataDir.setAccessible(true);
        appDataDir.set(container, "..");
        LogManager.resetConfiguration();
        container.initLogging();
        // An appender named "file" shows that the configuration came from the file under ".." and
        // not from the basic setup.
        assertNotNull(Logger.getRootLogger().getAppender("file"));
    }

    @Test
    public void storePropsWritesSortedKeys() throws Exception {
        Path file = Paths.get(Container.class.getResource("/installed.properties").toURI());
        // The resource's bytes are saved here and written back in finally, so the file on the
        // classpath is unchanged afterwards.
        byte[] original = Files.readAllBytes(file);
        try {
            Container container = new Container();
            container.initProperties();
            container.getProps().setProperty("zz.last", "1");
            container.getProps().setProperty("aa.first", "2");
            container.storeProps();

            List<String> keys = new ArrayList<String>();
            for (String line : Files.readAllLines(file)) {
                // Lines starting with "#" are comments, not keys, and are skipped.
                if (!line.startsWith("#")) {
                    keys.add(line.substring(0, line.indexOf('=')));
                }
            }
            // The two added keys land before and after the file's two catalina keys, so the
            // written order is alphabetical and not the order in which the keys were set.
            assertEquals("[aa.first, catalina.base, catalina.home, zz.last]", keys.toString());
        }
        finally {
            Files.write(file, original);
        }
    }

    @Test
    public void sslSettingsFillBlankAndMissingKeysOnly() throws Exception {
        // A value of only spaces counts as missing and is filled in, as is the cleared cipher key,
        // while the PKIX value set here is kept.
        System.setProperty(Container.SSL_ENABLED_PROTOCOLS, "  ");
        System.clearProperty(Container.SSL_ENABLED_CIPHERS);
        System.setProperty(Container.SSL_DEFAULT_ALGORITHM, "PKIX");
        new Container().initSSLSettings();

        String[] protocols = SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
        // More than one protocol means the comma separator is actually used in the comparison
        // below.
        assertTrue(protocols.length > 1);
        assertEquals(String.join(",", protocols), System.getProperty(Container.SSL_ENABLED_PROTOCOLS));
        assertEquals(String.join(",", SSLContext.getDefault().getSupportedSSLParameters()
            .getCipherSuites()), System.getProperty(Container.SSL_ENABLED_CIPHERS));
        assertEquals("PKIX", System.getProperty(Container.SSL_DEFAULT_ALGORITHM));

        System.clearProperty(Container.SSL_DEFAULT_ALGORITHM);
        // With the algorithm key now absent, initSSLSettings() fills it with KeyManagerFactory's
        // default algorithm.
        new Container().initSSLSettings();
        assertEquals(KeyManagerFactory.getDefaultAlgorithm(),
            System.getProperty(Container.SSL_DEFAULT_ALGORITHM));
    }
}

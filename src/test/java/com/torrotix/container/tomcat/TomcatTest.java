/*
 * Checks Tomcat's order rules: shutdown() and waitForShutdown() are refused with
 * IllegalStateException before start(), start() is refused a second time, and waitForShutdown() is
 * accepted only after shutdown().
 */
package com.torrotix.container.tomcat;

import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Tomcat's guards against calls out of order.
 */
public class TomcatTest {

    @Test
    public void stopCallsBeforeStartAreRefused() throws Exception {
        Tomcat tomcat = new Tomcat();
        try {
            tomcat.shutdown();
            fail("shutdown() before start()");
        }
        catch (IllegalStateException expected) {
            // refused
        }
        try {
            tomcat.waitForShutdown();
            fail("waitForShutdown() before start()");
        }
        catch (IllegalStateException expected) {
            // refused
        }
    }

    @Test(timeout = 60000)
    public void startsOnceAndWaitsOnlyAfterShutdown() throws Exception {
        // From server/bin, ".." is the server root used as Tomcat's home and base.
        System.setProperty("catalina.home", "..");
        System.setProperty("catalina.base", "..");
        Tomcat tomcat = new Tomcat();
        tomcat.start();
        try {
            tomcat.start();
            fail("second start()");
        }
        catch (IllegalStateException expected) {
            // refused
        }
        try {
            tomcat.waitForShutdown();
            fail("waitForShutdown() before shutdown()");
        }
        catch (IllegalStateException expected) {
            // refused
        }
        // stop only once Tomcat is up
        ContainerTest.waitForPort(8080);
        tomcat.shutdown();
        // Accepted now that shutdown() has been called; the 60 second timeout fails a wait that
        // never returns.
        tomcat.waitForShutdown();
    }
}

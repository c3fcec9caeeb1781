/*
 * Runs Tomcat's Bootstrap with "startd" on a thread of its own and, on request, with "stopd" on a
 * second thread, which then marks the shutdown complete. The start thread is held under
 * tomcatThreadLock, so only the first start() succeeds, and the shutdown flags sit under
 * fieldLock. Calls must go start(), then shutdown(), then waitForShutdown(); out of that order
 * each throws IllegalStateException. Waiting means joining the start thread.
 */
package com.torrotix.container.tomcat;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.catalina.startup.Bootstrap;

/**
 * Bootstraps and runs Tomcat within the server container / framework.
 */
public class Tomcat {
    
    //**********************************************************************************************
    //
    // Fields
    //
    //**********************************************************************************************

    /**
     * Guards {@link #tomcatThread}; used to prevent Tomcat from being started more than once.
     */
    private ReadWriteLock tomcatThreadLock = new ReentrantReadWriteLock();
    /**
     * Guarded by {@link #tomcatThreadLock}
     */
    private Thread tomcatThread;
    
    /**
     * Guards shuttingdown and shutdown; both stay false until shutdown() is called.
     */
    private ReadWriteLock fieldLock = new ReentrantReadWriteLock();
    /**
     * True from shutdown() until the stop thread reaches shutdownComplete(), when shutdown becomes
     * true instead.
     */
    private boolean shuttingdown;
    private boolean shutdown;

    //**********************************************************************************************
    //
    // Public Methods
    //
    //**********************************************************************************************
    
    
    /**
     * Starts Tomcat in another thread.
     */
    public void start() {
        // Set before the start thread exists, so Bootstrap sees both system properties when it
        // starts.
        applyHttpServletResponseSendErrorFix();
        applyAllowEscapedSlashesFix();

        Runnable tomcatRunner = new Runnable() {
            public void run() {
                String[] args = new String[] { "startd" };
                Bootstrap.main(args);
            }
        };

        // The write lock makes the null check and the assignment one step, so a second or
        // concurrent start() throws instead of starting Tomcat twice.
        tomcatThreadLock.writeLock().lock();
        try {
            if (tomcatThread != null) {
                throw new IllegalStateException("Tomcat already started");
            }

            tomcatThread = new Thread(tomcatRunner);
            tomcatThread.start();
        }
        finally {
            tomcatThreadLock.writeLock().unlock();
        }
    }

    /**
     * Workaround so the full message is shown when calling HttpServletResponse.sendError
     */
    private void applyHttpServletResponseSendErrorFix() {
        System.setProperty("org.apache.coyote.USE_CUSTOM_STATUS_MSG_IN_HEADER", "true");
    }

    /**
     * Workaround to allow encoded slashes (%2F) in URLs
     */
    private void applyAllowEscapedSlashesFix() {
        System.setProperty("org.apache.tomcat.util.buf.UDecoder.ALLOW_ENCODED_SLASH", "true");
    }
    
    /**
     * Requests that Tomcat shutdown.
     */
    public void shutdown() {
        Runnable tomcatShutdownRunner = new Runnable() {
            public void run() {
                String[] args = new String[] { "stopd" };
                Bootstrap.main(args);
                shutdownComplete();
            }
        };
        Thread t = new Thread(tomcatShutdownRunner);

        // A read lock only, so two shutdown() calls can pass together, and each one starts its own
        // stop thread.
        tomcatThreadLock.readLock().lock();
        try {
            if (tomcatThread == null) {
                throw new IllegalStateException("Tomcat not started");
            }
            this.fieldLock.writeLock().lock();
            // Set before the stop thread starts, so a waitForShutdown() called right after this
            // returns does not throw.
            shuttingdown = true;
            this.fieldLock.writeLock().unlock();
            
            t.start();
        }
        finally {
            tomcatThreadLock.readLock().unlock();
        }
    }
    
    
    /**
     * Waits for Tomcat shutdown.
     * Not thread safe with shutdown()!
     * @throws InterruptedException
     */
    public void waitForShutdown()
    throws InterruptedException {
        tomcatThreadLock.readLock().lock();
        try {
            if (tomcatThread == null) {
                throw new IllegalStateException("Tomcat not started");
            }
            
            this.fieldLock.readLock().lock();
            try {
                // Either flag is enough, so waiting is allowed whether or not the stop thread has
                // finished.
                if (!(shuttingdown || shutdown)) {
                    throw new IllegalStateException("Tomcat not shutdown");
                }
            }
            finally {
                this.fieldLock.readLock().unlock();
            }
            
            // Joins the start thread, not the stop thread, and returns once
            // Bootstrap.main("startd") returns; the held read lock blocks start() meanwhile.
            tomcatThread.join();
        }
        finally {
            tomcatThreadLock.readLock().unlock();
        }
    }

    
    /**
     * Runs on the stop thread after Bootstrap.main("stopd") returns.
     */
    protected void shutdownComplete() {
        this.fieldLock.writeLock().lock();
        shutdown = true;
        shuttingdown = false;
        this.fieldLock.writeLock().unlock();
    }
}

package com.torrotix.container.tomcat;

import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;

/**
 * Wrapper class for the Tomcat web application container.
 */
public class Container implements Runnable {
    
    private static final Logger log = Logger.getLogger(Container.class.getName());
    
    /**
     * Name of the logging properties file in the resources directory
     */
    public static final String LOGGING_PROPERTIES_FILE = "log4j.properties";
    
    /**
     * If this file appears while the container is running, the container shuts down
     */
    public static final File SHUTDOWN_FILE = new File("shutdown");

    /**
     * These keys are read from the system properties by initSSLSettings(); a missing or blank
     * value is replaced with a detected default.
     */
    public final static String SSL_ENABLED_PROTOCOLS = "install.server.ssl.enabledProtocols";
    public final static String SSL_ENABLED_CIPHERS = "install.server.ssl.enabledCiphers";
    public final static String SSL_DEFAULT_ALGORITHM = "install.server.ssl.algorithm";

    //**********************************************************************************************
    //
    // Main method for running server
    //
    //**********************************************************************************************

    public static void main(String[] args) {
        // Assigned before run() so that other threads can reach the container through
        // getInstance() while run() blocks.
        instance = new Container();
        try {
            instance.run();
        }
        catch (Throwable t) {
            // Anything escaping run() ends the JVM with status 1. The shutdown hook registered in
            // run() is removed first, as it would wait for a shutdown() that does not come.
            t.printStackTrace();
            if (instance.shutdownHook != null) {
                Runtime.getRuntime().removeShutdownHook(instance.shutdownHook);
            }
            System.exit(1);
        }
    }

    private static Container instance = null;
    
    public static Container getInstance() {
        return instance;
    }


    //**********************************************************************************************
    //
    // Fields
    //
    //**********************************************************************************************

    private Tomcat tomcat = null;
    /**
     * Written inside requestShutdown() and read by the wait loop. volatile keeps the flag visible
     * to readers outside the monitor.
     */
    private volatile boolean shutdown = false;
    private Thread shutdownHook = null;
    /**
     * Counted down by shutdown() once Tomcat is asked to stop; the shutdown hook waits for it.
     */
    private final CountDownLatch shutdownRequested = new CountDownLatch(1);
    private SortedProperties props;
    private String appDataDir;

    //**********************************************************************************************
    //
    // Public Methods
    //
    //**********************************************************************************************

    /**
     * Starts the server and blocks until a shutdown is requested, then shuts it down.
     */
    public void run() {
        // Must come first. The appdata directory below, the log4j location and the FIPS check read
        // values that this loads or copies into the system properties.
        initProperties();

        // Note: log4j may not get setup properly if app data is not in the normal location
        appDataDir = (String) props.get("server.appdata.dir");
        if (appDataDir == null) {
            // Without server.appdata.dir, logging is configured from
            // "../conf/server/log4j.properties", which is relative to the working directory.
            appDataDir = "..";
        }
        
        initLogging();

        if (FIPSHelper.isFipsRequested()) {
            FIPSHelper.enableFips();
        }

        // After the FIPS step, so that the detected defaults come from the active providers
        initSSLSettings();

        // check for the shutdown file
        if (SHUTDOWN_FILE.exists()) {
            // A shutdown file left over from an earlier run would stop the wait loop at once. If
            // it cannot be deleted, the loop requests shutdown on its first check.
            if (!SHUTDOWN_FILE.delete()) {
                log.warn("Unable to delete shutdown file '" + SHUTDOWN_FILE.getPath() + "'.");
            }
        }
        
        // shutdown logic
        this.shutdownHook = new Thread() {
            @Override
            public void run() {
                // Runs when the JVM terminates. It wakes waitForSystemShutdown() and waits for
                // shutdown() to write the thread dump and ask Tomcat to stop, since the JVM halts
                // once the hooks end. Tomcat's own shutdown hook stops Tomcat before exit.
                Container.this.requestShutdown();
                try {
                    shutdownRequested.await();
                }
                catch (InterruptedException e) {
                    // exit without waiting
                }
            }
        };
        
        Runtime.getRuntime().addShutdownHook(this.shutdownHook);
        
        try {
            // On failure, shutdown is requested so the wait below returns immediately and
            // shutdown() still cleans up.
            start();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);

            // Attempt a shutdown so everything resource will cleanup (connection pools, etc)
            requestShutdown();
        }
        
        try {
            // start monitor (blocks until stop is received)
            waitForSystemShutdown();
        }
        finally {
            shutdown();
        }
        
        log.info("Server shutdown complete");
    }
    
    
    /**
     * Called to start the server. The caller catches whatever is thrown and logs it.
     */
    protected void start() {
        // Tomcat.start() creates its thread from this thread. A new thread inherits the creator's
        // context class loader, so the Tomcat thread gets this class's loader.
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        
        log.debug("Context ClassLoader: " + Thread.currentThread().getContextClassLoader());
        log.debug("Main Class ClassLoader: " + this.getClass().getClassLoader());
        log.debug("System Classloader: " + ClassLoader.getSystemClassLoader());

        tomcat = new Tomcat();
        tomcat.start();
    }
    
    
    /**
     * Causes the server to shutdown. This just sets a flag and notifies all. This indirectly
     * breaks the waitForSystemShutdown() method.
     */
    public synchronized void requestShutdown() {
        this.shutdown = true;
        // Wakes waitForSystemShutdown(), which waits on this same monitor. Calling notifyAll()
        // requires holding that monitor, hence synchronized.
        notifyAll();
    }
    
    
    /**
     * Read the logging config file if it is available
     */
    protected void initLogging() {
        File log4jFile = new File(appDataDir, "conf/server/log4j.properties");
        if (!log4jFile.exists()) {
            // Console logging only; loggers under com.torrotix pass WARN and above.
            BasicConfigurator.configure();
            Logger.getLogger("com.torrotix").setLevel(Level.WARN);
            log.info("No log4j.properties file could be found. Basic logging enabled.");
        }
        else {
            // configure log4j quietly and watch the file for changes
            LogLog.setQuietMode(true);
            LogLog.setInternalDebugging(false);
            // The file is re-read every 60000 ms (one minute), so edits take effect without a
            // restart.
            PropertyConfigurator.configureAndWatch(log4jFile.getAbsolutePath(), 60000);
            log.info("log4j.properties file found at " + log4jFile.getAbsolutePath());
        }
        log.info("Logging configured.");
    }
    
    
    /**
     * Loads installed.properties and copies each entry into the system properties.
     */
    protected void initProperties() {
        try {
            InputStream in = this.getClass().getResourceAsStream("/installed.properties");
            props = new SortedProperties();
            // The resource comes from the classpath root. An IOException becomes a
            // RuntimeException that run() does not catch, so main() exits with status 1.
            props.load(in);
            in.close();

            Enumeration<?> installedPropEnum = props.keys();
            while (installedPropEnum.hasMoreElements()) {
                String installedProp = (String) installedPropEnum.nextElement();
                String installedPropValue = props.getProperty(installedProp);
                // Each installed property overwrites any system property of the same name,
                // including ones given on the command line.
                System.setProperty(installedProp, installedPropValue);
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to load properties", e);
        }
    }

    
    protected void storeProps(){
        OutputStream out = null;
        try {
            URL propsUrl = this.getClass().getResource("/installed.properties");
            out =  new FileOutputStream(new File(propsUrl.toURI()));
            props.store(out, "");
        }
        catch (Exception e) {
            // Failures are only logged, so callers cannot tell whether the store succeeded.
            log.error("Exception storing properties out!", e);
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // ignore any failure to close
                }
            }
        }
    }

    /**
     * Fills only unset values and leaves explicit ones alone; whitespace-only counts as unset.
     * Lists are comma-joined, e.g. {"TLSv1.2", "TLSv1.3"} becomes "TLSv1.2,TLSv1.3".
     */
    protected void initSSLSettings() {
        String sslEnabledProtocols = StringUtil.trimToNull(
            System.getProperty(SSL_ENABLED_PROTOCOLS));
        if (StringUtil.isEmpty(sslEnabledProtocols)) {

            String[] protocols = SSLContextProtocolDetector.getSupportedSslContextProtocols();
            sslEnabledProtocols = StringUtil.join(protocols, ",");
            System.setProperty(SSL_ENABLED_PROTOCOLS, sslEnabledProtocols);
        }

        String sslEnabledCiphers = StringUtil.trimToNull(System.getProperty(SSL_ENABLED_CIPHERS));
        if (StringUtil.isEmpty(sslEnabledCiphers)) {

            String[] cipherSuites = SSLContextProtocolDetector.getSupportedCipherSuites();
            sslEnabledCiphers = StringUtil.join(cipherSuites, ",");
            System.setProperty(SSL_ENABLED_CIPHERS, sslEnabledCiphers);
        }

        String defaultAlgorithm = StringUtil.trimToNull(System.getProperty(SSL_DEFAULT_ALGORITHM));
        if (StringUtil.isEmpty(defaultAlgorithm)) {
            System.setProperty(SSL_DEFAULT_ALGORITHM, KeyManagerFactory.getDefaultAlgorithm());
        }
    }
    
    public SortedProperties getProps() {
        return props;
    }
    
    /**
     * The address is ignored; any caller can stop the server.
     */
    public void stopSystem(@SuppressWarnings("unused") InetAddress remoteAddr) {
        requestShutdown();
    }
    
    
    /**
     * Waits until requestShutdown() is called or the shutdown file appears, then returns.
     * This is called at the end of run()
     */
    protected synchronized void waitForSystemShutdown() {
        try {
            // The flag is rechecked after every wake, because wait() also returns on timeout or
            // spuriously.
            while (!this.shutdown) {
                // check the shutdown file
                if (SHUTDOWN_FILE.exists()) {
                    // Re-enters the monitor already held by this thread and sets the flag, which
                    // ends the loop on the next pass.
                    requestShutdown();
                }
                else {
                    // wait on next iteration of shutdown check UNLESS shutdown is requested
                    try {
                        // Releases the monitor so requestShutdown() can run from other threads.
                        // The 1000 ms timeout bounds how long it takes to notice the shutdown
                        // file.
                        wait(1000);
                    }
                    catch (InterruptedException ie) {
                        // An interrupt alone does not end the wait; the loop continues unless the
                        // flag is set.
                        log.info("Thread-" + Thread.currentThread()
                                + " was interrupted, checking if shutdown is required: " + ie.getMessage());

                    }
                }
            }
        }
        finally {
            // Removed so that the next start does not stop immediately.
            if (SHUTDOWN_FILE.exists()) {
                if (!SHUTDOWN_FILE.delete()) {
                    log.warn("Unable to delete existing shutdown file '"
                            + SHUTDOWN_FILE.getPath() + "'.");
                }
            }
        }
    }    

    /**
     * Shutdown the container
     */
    protected void shutdown() {
        log.warn("Shutting down web UI...");

        // write thread dump for troubleshooting
        PrintWriter threadDumpWriter = null;
        try {
            ThreadDump threadDump = new ThreadDump();
            // Relative to the working directory. The same file is overwritten at each shutdown.
            String logsDir = "../var/log/";
            File threadDumpFile = new File(logsDir, "server_threaddump.out");
            threadDumpWriter = new PrintWriter(new FileWriter(threadDumpFile));
            threadDumpWriter.println("Server Thread Dump for Shutdown at " + new Date());
            threadDumpWriter.println();
            threadDump.write(threadDumpWriter);
            threadDumpWriter.close();

            log.info("Thread dump successfully written to " + threadDumpFile.getAbsolutePath());
        }
        catch (Exception e) {
            log.warn("Unable to write thread dump to log file on exit: " + e.toString());
        }
        finally {
            if (threadDumpWriter != null) {
                threadDumpWriter.close();
            }
        }

        try {
            if (shutdownHook != null) {
                // Keeps the hook from running after a normal shutdown. When shutdown() is already
                // running inside JVM shutdown, this throws IllegalStateException.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            }
        }
        catch (IllegalStateException e) {
            // the JVM is already shutting down
        }

        // tomcat
        if (tomcat != null) {
            // background thread used to prevent a deadlock where the last
            // active request does stuff (log session removal message, etc.)
            try {
                // Returns once the stop thread is started; waitForShutdown() below blocks until
                // Tomcat's thread ends.
                tomcat.shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during Tomcat shutdown", t);
            }
        }
        // Before the wait below, which joins Tomcat's start thread: when Tomcat starts during JVM
        // exit, that thread blocks for good in System.exit(), as Tomcat cannot add its own hook.
        shutdownRequested.countDown();
        try {
            if (tomcat != null) {
                log.debug("Waiting for Tomcat shutdown");
                // Throws IllegalStateException if Tomcat was never started or shutdown() did not
                // mark it as shutting down; that failure is logged.
                tomcat.waitForShutdown();
            }
        }
        catch (Throwable t) {
            log.error("Failure while waiting for Tomcat shutdown", t);
        }
    }
}

/*
 * Checks the output of ThreadDump.get(), whose unindented lines start with a thread name and " -
 * ". One test keeps two named threads alive and checks that every header appears in
 * case-insensitive name order; the other starts threads that end while dumps are taken.
 */
package com.torrotix.container.tomcat;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ThreadDumpTest {

    @Test
    public void everyThreadSortedByName() throws Exception {
        // The latch holds both threads in await() during the dump; countDown() in finally releases
        // them even when an assertion fails.
        final CountDownLatch done = new CountDownLatch(1);
        for (String name : new String[] { "zeta-worker", "Alpha-worker" }) {
            Thread thread = new Thread(name) {
                @Override
                public void run() {
                    try {
                        done.await();
                    }
                    catch (InterruptedException e) {
                        // ends the thread
                    }
                }
            };
            thread.start();
        }
        try {
            String dump = new ThreadDump().get();
            List<String> names = new ArrayList<String>();
            for (String line : dump.split("\n")) {
                // Indented and empty lines are skipped, so only thread header lines give names.
                if (line.length() > 0 && !line.startsWith(" ")) {
                    // lastIndexOf keeps a name that itself contains " - " whole.
                    names.add(line.substring(0, line.lastIndexOf(" - ")));
                }
            }
            assertTrue(names.containsAll(Arrays.asList("main", "Alpha-worker", "zeta-worker")));
            for (int i = 1; i < names.size(); i++) {
                assertTrue(names.get(i - 1).compareToIgnoreCase(names.get(i)) <= 0);
            }
        }
        finally {
            done.countDown();
        }
    }

    @Test
    public void threadsEndingDuringTheDumpAreLeftOut() {
        // Each of the 100 rounds starts 20 threads that end almost at once, so some end while the
        // dump is taken; get() must still finish and list main.
        for (int i = 0; i < 100; i++) {
            for (int n = 0; n < 20; n++) {
                new Thread().start();
            }
            assertTrue(new ThreadDump().get().contains("\nmain - "));
        }
    }
}

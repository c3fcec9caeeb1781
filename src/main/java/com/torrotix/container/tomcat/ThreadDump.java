package com.torrotix.container.tomcat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Writes a plain text dump of the stack traces of all threads, sorted by thread name.
 */
public class ThreadDump {
    
    
    /**
     * Returns the same text that write() produces.
     */
    public String get() {
        StringWriter writer = new StringWriter();
        write(writer);
        return writer.toString();
    }
    
    
    public void write(Writer writer) {
        PrintWriter pw = new PrintWriter(writer);

        ThreadMXBean threadMBean = ManagementFactory.getThreadMXBean();
        
        // Nothing is written unless thread CPU time measurement is enabled.
        if (threadMBean.isThreadCpuTimeEnabled()) {
            // check if cpu monitoring enabled before trying to dump
            
            long[] threadIds = threadMBean.getAllThreadIds();
            // Stacks are capped at 10 frames per thread.
            ThreadInfo[] threadInfos = threadMBean.getThreadInfo(threadIds, 10);
            
            // sort; a thread that ended after getAllThreadIds() has a null entry, sorted last
            Arrays.sort(threadInfos, Comparator.nullsLast(new Comparator<ThreadInfo>() {
                public int compare(ThreadInfo obj1, ThreadInfo obj2) {
                    // Sorted case-insensitively, so "main" and "Main" order together.
                    return obj1.getThreadName().compareToIgnoreCase(obj2.getThreadName());
                }
            }));
            
            // write stacks
            for (int t = 0; t < threadInfos.length && threadInfos[t] != null; t++) {
                String threadName = threadInfos[t].getThreadName();
                String threadState = String.valueOf(threadInfos[t].getThreadState());
                // Threads are separated by a blank line, with none before the first.
                if (t > 0) {
                    pw.println();
                }
                pw.println(threadName + " - " + threadState);
                StackTraceElement[] stack = threadInfos[t].getStackTrace();
                for (int s = 0; s < stack.length; s++) {
                    pw.println("    " + stack[s]);
                }
            }
        }
    }
}

package com.dalvelor.giar.lite.futurable;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Collects the lines that Unity's stand-in prints, while still printing them.
 */
class UnityMessages extends PrintStream {
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private final PrintStream original;
    private final StringBuilder current = new StringBuilder();

    UnityMessages(PrintStream original) {
        super(new ByteArrayOutputStream(), true);
        this.original = original;
    }

    @Override
    public synchronized void println(String line) {
        original.println(line);
        if (line.startsWith("UnitySendMessage\t")) {
            lines.add(line.substring("UnitySendMessage\t".length()));
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        original.write(buf, off, len);
    }

    /** The next message "object\tmethod\ttext", or null after the timeout. */
    String next(long seconds) throws InterruptedException {
        return lines.poll(seconds, TimeUnit.SECONDS);
    }

    /** The next message whose object is the given one; messages to others are dropped. */
    String nextFor(String object, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        for (String line; (line = lines.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (line.startsWith(object + "\t")) {
                return line;
            }
        }
        return null;
    }
}

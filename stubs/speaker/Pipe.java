/*
 * Write grows the buffer by moving unread bytes to the front, and notifyAll wakes a reader blocked
 * in read.
 */
package speaker;

import java.io.IOException;

/**
 * Part of the speaker stand-in: a one-way in-memory byte pipe. read blocks until a byte comes,
 * and throws once the pipe is closed.
 */
class Pipe {
    private byte[] buffer = new byte[4096];
    private int start = 0;
    private int end = 0;
    private boolean closed = false;

    synchronized void write(byte[] data) throws IOException {
        if (closed) {
            throw new IOException("pipe closed");
        }
        if (end + data.length > buffer.length) {
            byte[] grown = new byte[Math.max(buffer.length, (end - start + data.length) * 2)];
            System.arraycopy(buffer, start, grown, 0, end - start);
            end -= start;
            start = 0;
            buffer = grown;
        }
        System.arraycopy(data, 0, buffer, end, data.length);
        end += data.length;
        notifyAll();
    }

    synchronized int read() throws IOException {
        while (start == end && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        if (closed) {
            throw new IOException("pipe closed");
        }
        return buffer[start++] & 0xff;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }
}

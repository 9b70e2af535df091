/*
 * Buffers written bytes and passes them to the wrapped stream in chunks the size of the buffer.
 * Both write methods fill the buffer and send it as soon as it is full. As a result, out sees
 * full-size chunks except when flush or close sends the remainder before calling out's own method.
 */
package com.obnetra.android.network;

import com.obnetra.util.stat.Factor;

import java.io.IOException;
import java.io.OutputStream;

public class SegmentedOutputStream extends OutputStream {

    final OutputStream out;
    
    final byte[] buffer;

    private int position;
    
    
    public SegmentedOutputStream(OutputStream out, int bufferSize) {
        this.out = out;
        buffer = new byte[bufferSize];
    }
    
    @Override
    public void write(int oneByte) throws IOException {
        // Holds because the buffer is sent the moment it fills.
        assert position < buffer.length;
        
        buffer[position++] = (byte) oneByte;
        flushBufferIfNeeded();
    }

    private void flushBufferIfNeeded() throws IOException {
        if (position == buffer.length) {
            flushBuffer();
        }
    }
    
    private void flushBuffer() throws IOException {
        if (position == 0) {
            return;
        }
        try {
            // edgeDataPush gets the count before the write, and edgeDataSent only after the write
            // returns.
            Factor.edgeDataPush.report(position);
            out.write(buffer, 0, position);
            Factor.edgeDataSent.report(position);
        } finally {
            // Reset even when the write throws, so the buffered bytes are dropped, not retried.
            position = 0;
        }
    }

    @Override
    public void write(byte[] src, int offset, int count) throws IOException {
        if (count == 0) {
            return;
        }
        
        int remaining = count;
        // The first pass fills the free space, and each later pass fills a whole buffer. With
        // buffer 4, position 1 and count 6: copy 3 and send, then copy the last 3, leaving
        // position 3.
        int haltingRemaining = buffer.length - position;
        
        do {
            boolean lastPart = remaining <= haltingRemaining;
            int bytesToCpy = lastPart ? remaining : haltingRemaining;
            
            copyInternal(src, offset, bytesToCpy);
            
            flushBufferIfNeeded();
            
            if (lastPart) {
                return;
            }
            
            offset += bytesToCpy;
            remaining -= bytesToCpy;
            haltingRemaining = buffer.length;
        } while (true);
    }
    
    private void copyInternal(byte[] srcBuffer, int srcOfs, int len) {
        if (len <= 0) {
            return;
        }
        System.arraycopy(srcBuffer, srcOfs, buffer, position, len);
        position += len;
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }
    
    @Override
    public void close() throws IOException {
        flushBuffer();
        out.close();
    }

}

/*
 * Growable byte buffer used as a FIFO: writes append at m_writePos, reads consume from m_readPos,
 * and available() is the gap between them. Read bytes stay in the array until commitRead shifts
 * the unread tail to the front, so resetRead can rewind over everything since the last commit.
 * Callers must keep 0 <= m_readPos <= m_writePos; reads and skips do not check this.
 */
package com.obnetra.android.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteQueue implements ByteSource {

    private byte[] m_data;
    int m_writePos;
    int m_readPos;

    /**
     * Allocates exactly buffer.length bytes, so the first write past that reallocates; for example
     * an empty buffer grows to 4096 on a 10-byte write.
     */
    public ByteQueue (byte[] buffer) {
        m_data = new byte [buffer.length];
        m_writePos = m_readPos = 0;
        write(buffer, 0, buffer.length);
    }

    public ByteQueue () {
        m_data = new byte [4096];
        m_writePos = m_readPos = 0;
    }

    public int getReadPos() { return m_readPos; }

    public int available() {
        return m_writePos-m_readPos;
    }

    public int sizeTotal() {
        return m_writePos;
    }

    public byte[] readBytes(int size) {
        byte[] buffer = new byte [size];
        read(buffer, 0, size);
        return buffer;
    }

    public void write(byte [] buffer, int offset, int count) {
        makeEnoughSpace(count);
        System.arraycopy(buffer, offset, m_data, m_writePos, count);
        m_writePos += count;
    }

    /**
     * Copies sizeLimit bytes from sourceQueue's read position and consumes them there; sourceQueue
     * must hold at least that many available.
     */
    public void write(ByteQueue sourceQueue, int sizeLimit) {
        makeEnoughSpace(sizeLimit);
        System.arraycopy(sourceQueue.m_data, sourceQueue.m_readPos, m_data, m_writePos, sizeLimit);
        sourceQueue.m_readPos += sizeLimit;
        m_writePos += sizeLimit;
    }

    public void writeCommit(ByteQueue sourceQueue, int sizeLimit) {
        write(sourceQueue, sizeLimit);
        sourceQueue.commitRead();
    }

    public void write(ByteArrayOutputStream stream) throws IOException, ArrayIndexOutOfBoundsException {
        int size = stream.size();
        makeEnoughSpace(size);

        // This copies the stream's contents into the queue at m_writePos.
        System.arraycopy(stream.toByteArray(), 0, m_data, m_writePos, size);
        m_writePos += size;
    }

    /**
     * Does not check available(), so callers check it first.
     */
    public byte readByte() {
        return m_data[m_readPos++];
    }

    public void read(byte [] buffer, int bufferOffset, int count) {
        System.arraycopy(m_data, m_readPos, buffer, bufferOffset, count);
        m_readPos += count;
    }

    public int read(ByteArrayInputStream stream) throws IOException, ArrayIndexOutOfBoundsException {
        int size = stream.available();
        if(available() <= size) {
            size = available();
        }

        stream.read(m_data, m_readPos, size);
        m_readPos += size;

        return size;
    }

    public void skip(int count) {
        m_readPos += count;
    }

    public void resetRead() {
        m_readPos=0;
    }

    /**
     * Example: writePos 100 and readPos 60 move the 40 unread bytes to index 0, leaving readPos 0
     * and writePos 40.
     */
    public void commitRead() {
        int size = available();
        System.arraycopy(m_data, m_readPos, m_data, 0, size);
        m_readPos = 0;
        m_writePos = size;
    }

    public boolean checkInvariant() {
        return true;
    }

    private void realloc(int newSize) {
        // round up to a multiple of 4096 bytes
        final int SP = 4096;
        // Rounds up to the next multiple of 4096: 5000 + 4095 = 9095, masked to 8192.
        newSize += SP-1;
        newSize &= ~(SP-1);
        byte[] buffer = new byte [newSize];

        System.arraycopy(m_data, 0, buffer, 0, m_writePos);
        m_data = buffer;
    }

    private void makeEnoughSpace(int size) {
        int newSize = m_writePos + size;
        if(newSize > m_data.length) {
            realloc(newSize);
        }
    }
}

/*
 * Wraps another OutputStream so that each write, flush and close holds this object's monitor.
 * Calls from several threads therefore never overlap. Every call is passed straight through to the
 * wrapped stream.
 */
package com.obnetra.android.network;

import java.io.IOException;
import java.io.OutputStream;

public class SynchronizedOutputStream extends OutputStream {
	private OutputStream out;
	
	public SynchronizedOutputStream(OutputStream o)
	{
		out = o;
	}
	
	@Override
	public synchronized void flush() throws IOException {
		out.flush();
	}

	@Override
	public synchronized void write(byte[] b, int offset, int length) throws IOException {
		out.write(b, offset, length);
	}

	@Override
	public synchronized void write(byte[] b) throws IOException {
		out.write(b);
	}

	@Override
	public synchronized void write(int oneByte) throws IOException {
		out.write(oneByte);
	}

	@Override
	public synchronized void close() throws IOException {
		out.close();
	}

}

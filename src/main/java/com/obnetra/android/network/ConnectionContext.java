/*
 * Wraps one connected socket and its data streams, recording creation time and the time of each
 * output request so callers can judge idleness. close() flags the context, reports its lifetime to
 * Factor.edgeConnDuration and closes input, output and socket, each in its own try so one failure
 * does not stop the rest.
 */
package com.obnetra.android.network;

import android.os.SystemClock;

import com.obnetra.android.utilities.QLog;
import com.obnetra.util.stat.Factor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public class ConnectionContext {

    private long mCreated = SystemClock.elapsedRealtime();
    
	private Socket mSocket;
	private DataInputStream mSocketInput;
	private DataOutputStream mSocketOutput;
	private long mLastOutputActivity;
    private boolean closed;
	
	ConnectionContext(Socket socket, DataInputStream in, DataOutputStream out) throws SocketException {
		mSocket = socket;
		mSocketInput = in;
		mSocketOutput = out;
		// Keep-alive on, Nagle's algorithm left enabled, and blocking reads time out after 10
		// seconds.
		mSocket.setKeepAlive(true);
		mSocket.setTcpNoDelay(false);
		mSocket.setSoTimeout(10000);
		QLog.v("ConnectionContext", "constructor");
	}
	
	public long getLastOutputActivity() {
		return mLastOutputActivity;
	}

	public DataInputStream getSocketInput() {
		return mSocketInput;
	}
	
	public DataOutputStream getSocketOutput() {
        if (!closed) {
            // This timestamp uses uptimeMillis, a different clock from mCreated's elapsedRealtime,
            // so compare it only with uptimeMillis.
            mLastOutputActivity = SystemClock.uptimeMillis();
        }
		return mSocketOutput;
	}

	public boolean isClosed() {
		return closed || mSocket.isClosed() || !mSocket.isConnected();
	}
	
	public void close() {
		closed = true;
        Factor.edgeConnDuration.report(SystemClock.elapsedRealtime()-mCreated);
		if( mSocketInput != null ) {
			try { mSocketInput.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		if( mSocketOutput != null ) {
			try { mSocketOutput.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		if( mSocket != null ) {
			try { mSocket.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
}

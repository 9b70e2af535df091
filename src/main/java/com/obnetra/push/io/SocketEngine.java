/*
 * Runs one push TCP connection on a dedicated thread. connect starts the thread, and runConnection
 * picks a host, opens the socket and hands each read to the listener until the server closes or an
 * error occurs. The field current is the ownership token: whichever path first clears it in close
 * reports offline, and a thread whose token was replaced sees close return false and stays silent.
 * The socket and output stream are published under the lock only while that thread is still
 * current, and sendData writes outside the lock.
 */
package com.obnetra.push.io;

import com.obnetra.push.ConnectionInfo;
import com.obnetra.push.NotificationConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One push TCP connection at a time, opened and read on its own thread. Listener calls are made
 * outside this object's lock, because the listener calls disconnect while holding its own.
 */
public class SocketEngine implements DataSender {
    private static final Logger logger = LoggerFactory.getLogger(NotificationConstants.TAG);
    /**
     * Milliseconds, so 20 s for Socket.connect before it fails into onFailure.
     */
    private static final int CONNECT_TIMEOUT = 20 * 1000;
    private static final int READ_BUFFER_SIZE = 4096;

    public static enum SocketState {
        connecting, connected, offline
    }

    private final SocketListener listener;
    private final HostAllocator allocator;
    private final ConnectionInfo connectionInfo;

    /**
     * Thread of the current connection, null while offline. A thread that is no longer current was
     * disconnected and reports nothing more.
     */
    private Thread current;
    private Socket socket;
    private OutputStream out;

    public SocketEngine(SocketListener listener, HostAllocator allocator, ConnectionInfo connectionInfo) {
        this.listener = listener;
        this.allocator = allocator;
        this.connectionInfo = connectionInfo;
    }

    /**
     * Does nothing while a connection is open or being opened.
     */
    public void connect() {
        Thread thread;
        synchronized (this) {
            if (current != null) {
                logger.debug("already connecting or connected");
                return;
            }
            thread = new Thread(new Runnable() {
                public void run() {
                    runConnection();
                }
            }, "PushSocket");
            // Set before the thread starts, so a second connect returns early and runConnection
            // can compare itself to it.
            current = thread;
        }
        // Reported before start, so connecting always reaches the listener before the thread can
        // report connected.
        listener.onStateChanged(SocketState.connecting);
        thread.start();
    }

    public void disconnect() {
        if (close(null)) {
            listener.onStateChanged(SocketState.offline);
        }
    }

    /**
     * Written as UTF-8; dropped while not connected. A failed write ends the connection like a
     * failed read.
     */
    public void sendData(String data) {
        OutputStream stream;
        Thread thread;
        synchronized (this) {
            // Snapshot taken under the lock; writing outside it lets close run meanwhile, which
            // makes a pending write fail.
            stream = out;
            thread = current;
        }
        if (stream == null) {
            logger.warning("not connected, command dropped");
            return;
        }
        try {
            byte[] bytes = data.getBytes("UTF-8");
            // Locking the stream keeps writes from different threads from interleaving.
            synchronized (stream) {
                stream.write(bytes);
                stream.flush();
            }
        } catch (IOException e) {
            // Passes the snapshot thread, so a write failing on an old connection cannot close a
            // newer one.
            onFailure(thread, e);
        }
    }

    /**
     * Closes the connection of the given thread (any current one for null); false if it was
     * already closed.
     */
    private synchronized boolean close(Thread thread) {
        // Example: after disconnect and a new connect, an old thread calling close with itself
        // gets false because it is no longer current.
        if (current == null || (thread != null && thread != current)) {
            return false;
        }
        current = null;
        // Once out is cleared, later sendData calls drop their data.
        out = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.debug("close: " + e);
            }
            socket = null;
        }
        return true;
    }

    private void onFailure(Thread thread, Exception e) {
        if (close(thread)) {
            listener.onStateChanged(SocketState.offline);
            listener.onError(e);
        }
    }

    private void runConnection() {
        Thread me = Thread.currentThread();
        try {
            // ReconnectHandler saved SWITCH_SERVER after too many failures in a row.
            if (connectionInfo.getPreviousConnectionStatus() == ConnectionInfo.ConnectionStatus.SWITCH_SERVER) {
                allocator.switchHost();
                connectionInfo.onServerSwitch();
            }
            InetSocketAddress host = allocator.allocateHost();
            logger.info("connecting to " + host.getHostName() + ":" + host.getPort());

            Socket s = new Socket();
            synchronized (this) {
                // disconnect may have run meanwhile; storing the socket only while still current
                // lets a later close shut it, which aborts the blocking connect.
                if (current != me) {
                    return;
                }
                socket = s;
            }
            s.connect(new InetSocketAddress(host.getHostName(), host.getPort()), CONNECT_TIMEOUT);
            s.setKeepAlive(true);
            InputStream in = s.getInputStream();
            synchronized (this) {
                if (current != me) {
                    return;
                }
                out = s.getOutputStream();
            }
            connectionInfo.onConnectionSuccess();
            listener.onStateChanged(SocketState.connected);

            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int len;
            // The buffer is reused for every read; len bytes are valid, and -1 means the server
            // closed its side.
            while ((len = in.read(buffer)) != -1) {
                listener.onDataReceived(buffer, len);
            }
            if (close(me)) {
                logger.info("connection closed by server");
                listener.onStateChanged(SocketState.offline);
                listener.onDisconnect();
            }
        } catch (Exception e) {
            // Covers allocation, connect and read failures alike; after a disconnect the closed
            // socket throws here, but close(me) is false, so nothing is reported.
            onFailure(me, e);
        }
    }
}

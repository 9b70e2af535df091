/*
 * Opens the TCP connection to the edge host: it resolves Hosts.edge(), picks one of its addresses
 * at random, connects to port 11528 with a 20-second timeout and wraps the socket's streams in a
 * ConnectionContext. Any connect or I/O failure is logged, the socket is closed and null is
 * returned, so callers must check for null.
 */
package com.obnetra.android.network;

import android.content.Context;

import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

public class Connector {

    public static final int SO_TIMEOUT = 20000;
    private static final int DEFAULT_EDGE_PORT = 11528;
    private static final String TAG = "Connector";

    protected Connector(){
        // empty
    }

    public static ConnectionContext connectEdge(boolean useCache, Context ctx) {

        Socket socket = new Socket();

        try {
            // Can return null; InetSocketAddress then takes the wildcard address rather than
            // throwing.
            InetAddress edgeServer = getEdgeServer(useCache, ctx);
            
            socket.connect(new InetSocketAddress(edgeServer, DEFAULT_EDGE_PORT), SO_TIMEOUT);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Only the output side gets the SegmentedOutputStream wrapper beneath
            // DataOutputStream.
            DataOutputStream out = new DataOutputStream(new SegmentedOutputStream(socket.getOutputStream(), 0x8400));
            QLog.v(TAG, "Connecting to EDGE");

            return new ConnectionContext(socket, in, out);

        } catch (ConnectException e) {
            // ConnectException is caught before SocketException because it is a subclass; the
            // reverse order would not compile.
            QLog.v(TAG, "connectEdge> connection refused", e);
        } catch (SocketException e) {
            QLog.v(TAG, "connectEdge> network unreachable");
        } catch (UnknownHostException e) {
            QLog.v(TAG, "connectEdge> unknown host");
        } catch (IOException e) {
            QLog.v(TAG, "connectEdge> i/o exception");
        }

        try {
            socket.close();
        } catch( IOException e ) {
            QLog.v(TAG, "close socket> i/o exception");
        }

        return null;
    }

    private static InetAddress getEdgeServer(boolean useCache, Context ctx) throws UnknownHostException {
        try {
            InetAddress[] addrs = InetAddress.getAllByName(Hosts.edge());
            // The >>>1 clears the sign bit so the modulo is never negative; for example 3
            // addresses and a value of 10 give index 1.
            int index = (new Random().nextInt()>>>1)%addrs.length;
            QLog.d(TAG, "getEdgeServer> total addresses = " + addrs.length + " chosen ip = " + addrs[index].getHostAddress());
            return addrs[index];
        } catch (UnknownHostException e) {
            QLog.w(TAG, "getEdgeServer> unknown host");
        } catch (Exception e) {
            QLog.e(TAG, "getEdgeServer> ", e);
        }
        // Lookup failures of any kind end here with null instead of propagating.
        return null;
    }
}

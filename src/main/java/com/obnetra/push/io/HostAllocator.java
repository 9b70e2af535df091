package com.obnetra.push.io;

import java.net.InetSocketAddress;

/**
 * Hands the socket a push host to connect to.
 */
public interface HostAllocator {

	/**
	 * The current host, unresolved (the caller resolves it on its own thread); the same host is
	 * returned until switchHost is called.
	 *
	 * @throws HostAllocationException when no host is known
	 */
	public InetSocketAddress allocateHost() throws HostAllocationException;

	/**
	 * Moves on to the next known host, wrapping around at the end of the list.
	 */
	public void switchHost();
}

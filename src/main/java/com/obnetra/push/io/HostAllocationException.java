/*
 * Checked exception thrown by HostAllocator.allocateHost when no host is available to connect to.
 */
package com.obnetra.push.io;

/**
 * No push host could be allocated, e.g. because none has been resolved yet.
 */
public class HostAllocationException extends Exception {
	private static final long serialVersionUID = 1L;

	public HostAllocationException(String message) {
		super(message);
	}
}

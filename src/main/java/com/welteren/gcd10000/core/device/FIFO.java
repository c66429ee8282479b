/*
 * Every method locks the instance, so one thread can add frames while another removes them.
 */
package com.welteren.gcd10000.core.device;

import java.util.LinkedList;

/**
 * Queue of owned copies of the audio frames, each with its 32-byte media header.
 */
class FIFO {
	private LinkedList<byte[]> listData = new LinkedList<byte[]>();

	public synchronized boolean isEmpty() {
		return listData.isEmpty();
	}

	public synchronized void addLast(byte[] node, int nodeSizeInBytes) {
		// Copies the first nodeSizeInBytes bytes, so the caller may reuse its buffer right away; a
		// size larger than node throws.
		byte[] bytNode = new byte[nodeSizeInBytes];
		System.arraycopy(node, 0, bytNode, 0, nodeSizeInBytes);
		listData.addLast(bytNode);
	}

	public synchronized byte[] removeHead() {
		// Returns null when empty instead of throwing, so a reader can poll.
		return listData.isEmpty() ? null : listData.removeFirst();
	}

	public synchronized void removeAll() {
		listData.clear();
	}
}

package com.belvalin.security.xmlmom;

import java.util.Vector;

/**
 * Publish messages not yet sent, kept in memory in the order they came.
 */
public class CQueueManager {
	/**
	 * Shared by every connection in the process; callers take messages only from the head, so the
	 * oldest is sent first.
	 */
	static private Vector queue = new Vector();

	static public void addToQueue(byte[] msg) {
		queue.add(msg);
	}

	static public int count() {
		return queue.size();
	}

	/**
	 * Takes out the oldest message, or null when none is queued.
	 */
	static public byte[] getFromQueue() {
		// Locks the vector so the size check and the removal of the head happen as one step.
		synchronized (queue) {
			if (queue.size() == 0) return null;
			return (byte[]) queue.remove(0);
		}
	}
}

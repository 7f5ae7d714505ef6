package com.belvalin.security.xmlmom;

import java.util.TimerTask;

/**
 * Sends the queued publish messages while logged in; a run sends at most the messages that were
 * queued when it began, so those queued again on failure wait for the next run.
 */
public class CQueueTask extends TimerTask {
	public void run() {
		if (!CxmlmomReg.bLogin) return;
		// Fixed before the loop, because internalPublish puts a message with no reply back at the
		// tail, and this run must not take it again.
		int n = CQueueManager.count();
		for (int i = 0; i < n; i++) {
			byte[] msg = CQueueManager.getFromQueue();
			if (msg == null) return;
			CxmlmomReg.xconn.internalPublish(msg, true);
		}
	}
}

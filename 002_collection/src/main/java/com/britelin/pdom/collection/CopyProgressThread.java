/*
 * Polls the input stream's processed count and sends it to the owner as a progress event every
 * progressNotificationTime milliseconds, until another thread sets the shared done[0] flag;
 * interrupted sleeps are ignored.
 */
package com.britelin.pdom.collection;

import com.britelin.util.io.ProgressInputStream;

class CopyProgressThread extends Thread {

	CopyProgressThread (PDOMCollectionImpl owner,
			boolean[] done, PDOMCollectionEvent event,
			ProgressInputStream progressInput) {
		this.owner = owner;
		this.done = done;
		this.event = event;
		this.progressInput = progressInput;
	}

	public void run() {
		while (!done [0]) {
			event.setProcessed (progressInput.getProcessed());
			owner.notifyProgress (event);
			try {
				Thread.sleep (owner.progressNotificationTime);
			} catch (Exception e) {
			}
		}
	}

	private final PDOMCollectionImpl owner;
	private final boolean[] done;
	private final PDOMCollectionEvent event;
	private final ProgressInputStream progressInput;

}

/*
 * Reports parse progress to the owner on a timer, taking the processed count from a reader, an
 * input stream or both, until the owner sets the shared done[0] flag.
 */
package com.britelin.pdom.collection;

import com.britelin.util.io.ProgressInputStream;
import com.britelin.util.io.ProgressReader;

class ParseProgressThread extends Thread {

	ParseProgressThread (
			PDOMCollectionImpl owner, boolean[] done,
			ProgressReader progressReader, PDOMCollectionEvent event,
			ProgressInputStream progressInput) {
		this.owner = owner;
		this.done = done;
		this.progressReader = progressReader;
		this.event = event;
		this.progressInput = progressInput;
	}

	/**
	 * Runs until the owner sets done[0]; progressNotificationTime serves as the sleep interval.
	 */
	public void run() {
		while (!done [0]) {
			if (progressReader != null) {
				event.setProcessed (progressReader.getProcessed());
			}
			// When both sources are given, the input stream's count is set last and so is the one
			// reported; interrupted sleeps are ignored.
			if (progressInput != null) {
				event.setProcessed (progressInput.getProcessed());
			}
			owner.notifyProgress (event);
			try {
				Thread.sleep (owner.progressNotificationTime);
			} catch (Exception e) {
			}
		}
	}

	private final PDOMCollectionImpl owner;
	private final boolean[] done;
	private final ProgressReader progressReader;
	private final PDOMCollectionEvent event;
	private final ProgressInputStream progressInput;

}

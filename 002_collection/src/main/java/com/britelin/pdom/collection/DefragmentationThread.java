/*
 * Runs the owner's defragmentation, called with true, on its own named thread.
 */
package com.britelin.pdom.collection;

class DefragmentationThread extends Thread {

	DefragmentationThread (PDOMCollectionImpl owner, String name) {
		super (name);
		this.owner = owner;
	}

	public void run() {
		owner.runDefragmentation(true);
	}

	private final PDOMCollectionImpl owner;

}

package com.britelin.pdom.collection;

/**
 * Named thread that runs the owner's defragmentation.
 */
class EClosure3 extends Thread {

	EClosure3 (PDOMCollectionImpl owner, String name) {
		super (name);
		this.owner = owner;
	}

	public void run() {
		owner.runDefragmentation(true);
	}

	private final PDOMCollectionImpl owner;

}

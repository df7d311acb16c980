package com.britelin.pdom.collection;

/**
 * An object that is associated with a label.
 */
interface LabelHolder
{
	/**
	 * Set the label this object is associated with.
	 * 
	 * @param label The label
	 */
	public void setLabel (String label);

	/**
	 * Tells whether this holder has a label.
	 */
	public boolean hasLabel();

	/**
	 * Get the label this object is associated with.
	 * 
	 * @return The label
	 */
	public String getLabel();
}

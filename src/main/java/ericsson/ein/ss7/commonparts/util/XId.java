/*
 * Holds an X id and issues, releases and checks Y ids.
 */
package ericsson.ein.ss7.commonparts.util;

public interface XId {
	public int getNewYId();
	public int getXId();
	public void setXId(final int xId);
	public void releaseYId(final int yId);
	public boolean contains(final int yId);
}

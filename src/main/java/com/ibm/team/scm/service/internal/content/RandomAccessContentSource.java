package com.ibm.team.scm.service.internal.content;

import java.io.IOException;

/**
 * Gives random access to a set of content bytes.
 */
public abstract class RandomAccessContentSource {

	/**
	 * Copies the byte range described by <code>offset</code> to <code>offset+length-1</code> into the given <code>array</code>, starting at offset zero.
	 * <p/>
	 * <b>Warning:</b> if using this method directly you are responsible for managing the size of <code>array</code> - will throw an
	 * IndexOutOfBoundsException.
	 * <p/>
	 * <b>Warning:</b> reading at the end of content would yield an EOFException without storing <code>length</code> bytes!
	 *
	 */
	public abstract void copyBytes(byte[] toArray, long offset, int length) throws IOException;

	/**
	 * Copies the byte range described by <code>offset</code> to <code>offset+length-1</code> into the given <code>array</code>, starting at
	 * <code>targetOffset</code>.
	 * <p/>
	 * <b>Warning:</b> if using this method directly you are responsible for managing the size of <code>array</code> - will throw an
	 * IndexOutOfBoundsException.
	 * <p/>
	 * <b>Warning:</b> reading at the end of content would yield an EOFException without storing <code>length</code> bytes!
	 *
	 */
	public abstract void offsetCopyBytes(byte[] toArray, int targetOffset, long offset, int length) throws IOException;

	/**
	 * Return the byte at the given <code>position</code> in the content. Use sparingly i.e. avoiding random use.
	 * <p/>
	 * <b>Warning:</b> reading at the end of content would yield an EOFException!
	 *
	 */
	public abstract byte getByte(long position) throws IOException;

	/**
	 * Return an array of the given <code>length</code> starting at <code>offset</code>.
	 *
	 */
	public abstract byte[] getBytes(long offset, int length) throws IOException;

	/**
	 * Simply get the length of the content.
	 */
	public abstract long getLength() throws IOException;

	/**
	 * Close the wrapped data, cannot be used beyond this point.
	 */
	public abstract void close();
}

package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.scm.service.internal.Messages;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A {@link RandomAccessContentSource} based on a {@link FileChannel}, keeping a window of the file in an in-memory buffer.
 */
public class FileContentSource extends RandomAccessContentSource {
	/**
	 * The amount to read into a buffer on reading.
	 */
	public static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * When doing more reads, read this many bytes backwards too, to try and share buffered reads with preceding or following calls to
	 * {@link #copyBytes(byte[], long, int)} or {@link #getByte(long)}.
	 */
	public static final int BUFFER_ADVANCE = 64;

	/**
	 * The actual data.
	 */
	protected final RandomAccessFile rafile;

	/**
	 * The channel of {@link #rafile}, used for all reads.
	 */
	protected final FileChannel fc;

	/**
	 * The size of the source (cached so a {@link FileChannel#size()} doesn't happen each call).
	 */
	protected final long size;

	/**
	 * The backing file.
	 */
	protected final File file;

	/**
	 * The in-memory buffer, wrapped by {@link #bb}.
	 */
	protected final byte[] buffer;

	/**
	 * The {@link ByteBuffer} backed by the {@link #buffer} array.
	 */
	protected final ByteBuffer bb;

	/**
	 * The file position {@link #bb} starts at.
	 */
	protected long bufferOffset;

	/**
	 * The length of {@link #bb} that's non-empty.
	 */
	protected int bufferLength;

	/**
	 * <code>true</code> if {@link #file} needs to be deleted on {@link #close()}.
	 */
	protected final boolean deleteOnClose;

	/**
	 * @param file
	 *            the backing file
	 * @param rafile
	 *            a {@link RandomAccessFile} for {@link #file}, which should have its {@link FileChannel} exclusively used by this class.
	 * @param delete
	 *            <code>true</code> if the file needs to be deleted on close.
	 * @throws IOException
	 *             if file reading failed
	 */
	public FileContentSource(File file, RandomAccessFile rafile, boolean delete) throws IOException {
		this.rafile = rafile;
		fc = rafile.getChannel();
		// The size is read once here, so growth of the file after construction is never seen by
		// getLength().
		size = fc.size();
		this.file = file;
		this.buffer = new byte[BUFFER_SIZE];
		bb = ByteBuffer.wrap(buffer);
		bufferOffset = 0;
		bufferLength = 0;
		deleteOnClose = delete;
	}

	/**
	 * @param f
	 *            the backing file
	 * @param delete
	 *            <code>true</code> if the file needs to be deleted on close.
	 * @throws IOException
	 *             if file reading failed
	 */
	public FileContentSource(File f, boolean delete) throws IOException {
		// The file is opened read-only; this instance owns the RandomAccessFile and closes it in
		// close().
		this(f, new RandomAccessFile(f, "r"), delete); //$NON-NLS-1$
	}

	/**
	 * @param f
	 *            the backing file
	 * @throws IOException
	 *             if file reading failed
	 */
	public FileContentSource(File f) throws IOException {
		this(f, false);
	}

	/**
	 * Inquire if the range starting at <code>position</code> with the given <code>length</code> is within the memory buffer.
	 */
	private boolean targetBytesInMemory(long position, int length) {
		// An empty range (length 0) inside the buffered window counts as in memory, so nothing is
		// read.
		if (position >= bufferOffset && ((position + length <= bufferOffset + bufferLength))) {
			return true;
		}
		return false;
	}

	/**
	 * Ensure that the in-memory buffer is a) filled correctly and b) big enough to cover we the given <code>offset</code>, allowing subsequent calls to
	 * {@link #internalOffsetCopyBytes(byte[], int, long, int)} to operate in memory.
	 *
	 * @param offset
	 *            at which we need the in memory buffer
	 * @param length
	 *            how much we would like to read
	 * @throws IOException
	 *             if reading the bytes fails
	 */
	private void readBuffer(long offset, int length) throws IOException {
		// minread ends up as the number of bytes kept before offset; reading goes on until offset itself is buffered
		long realOffset;
		int minread;
		// A request at least as big as the buffer keeps no bytes before offset; the copy loop then
		// takes the request in buffer-sized pieces.
		if (length >= BUFFER_SIZE) {
			// we simply use the buffer from here on (rather than allocating a new buffer)
			realOffset = offset;
			minread = 0;
		} else if (length >= BUFFER_SIZE - BUFFER_ADVANCE) {
			// read the maximum amount
			minread = BUFFER_SIZE - length;
			// Near the start of the file the look-behind is cut short, e.g. offset 10 with a
			// look-behind of 64 gives realOffset 0 and minread 10.
			realOffset = Math.max(offset - minread, 0);
			minread = (int) (offset - realOffset); // for EOF conditions
		} else {
			minread = BUFFER_ADVANCE;
			realOffset = Math.max(offset - BUFFER_ADVANCE, 0);
			minread = (int) (offset - realOffset); // for EOF conditions
		}

		// reuse the buffered bytes from realOffset on, then read in at least minread bytes
		bb.clear();
		long possOffset = realOffset;
		// Bytes already buffered from realOffset on are slid to the front so only the rest is read
		// from the channel.
		if (bufferOffset <= possOffset && bufferOffset + bufferLength > possOffset) {
			int start = (int) (possOffset - bufferOffset);
			int len = bufferLength - start;
			System.arraycopy(buffer, start, buffer, 0, len);
			possOffset += len;
			bb.position(len);
		}
		do {
			// The loop stops once offset itself is buffered (position > minread); reading at or
			// past the end of the file throws EOFException.
			int read = fc.read(bb, possOffset);
			if (read == -1) {
				throw new EOFException();
			}
			possOffset += read;
		} while (bb.position() <= minread);

		// offset of buffer changed
		bufferLength = bb.position();
		// bufferOffset is set only after a successful read, so an EOFException leaves the old
		// window fields unchanged.
		bufferOffset = realOffset;
	}

	/**
	 * Copies the byte range described by <code>contentOffset</code> to <code>contentOffset+length-1</code> into the given <code>array</code>, starting at
	 * <code>arrayOffset</code> <b>based on the given <code>buffer</code> in memory</b>.
	 * <p/>
	 * This assumes the in-memory <code>buffer</code> fully encompasses the given range!
	 *
	 * @param toArray
	 *            the array to copy to
	 * @param targetOffset
	 *            the offset in the array to start at
	 * @param contentOffset
	 *            the offset in the file to start at (should be within {@link #bufferOffset}'s range)
	 * @param length
	 *            how many bytes to copy
	 */
	private void internalOffsetCopyBytes(byte[] toArray, int targetOffset, long contentOffset, int length) {
		System.arraycopy(buffer, (int) (contentOffset - bufferOffset), toArray, targetOffset, length);
	}

	/**
	 * Copies the byte range described by <code>offset</code> to <code>offset+length-1</code> into the given <code>array</code>, starting at offset zero.
	 * <p/>
	 * <b>Warning:</b> if using this method directly you are responsible for managing the size of <code>array</code> - will throw an
	 * IndexOutOfBoundsException.
	 * <p/>
	 * <b>Warning:</b> reading at the end of content would yield an EOFException without storing <code>length</code> bytes!
	 *
	 */
	@Override
	public void copyBytes(byte[] toArray, long offset, int length) throws IOException {
		offsetCopyBytes(toArray, 0, offset, length);
	}

	/**
	 * Copies the byte range described by <code>offset</code> to <code>offset+length-1</code> into the given <code>array</code>, starting at
	 * <code>targetOffset</code>, refilling the buffer from disk as needed.
	 * <p/>
	 * <b>Warning:</b> if using this method directly you are responsible for managing the size of <code>array</code> - will throw an
	 * IndexOutOfBoundsException.
	 * <p/>
	 * <b>Warning:</b> reading at the end of content would yield an EOFException without storing <code>length</code> bytes!
	 *
	 */
	private void internalOffsetCopyBytesFromDisk(byte[] toArray, int targetOffset, long offset, int length) throws IOException {
		int len;
		while (length != 0) {
			readBuffer(offset, length);
			// The buffer may hold fewer than length bytes past offset, e.g. a 40000-byte request
			// copies 16384 bytes per pass.
			len = (int) Math.min(length, bufferLength - offset + bufferOffset);
			internalOffsetCopyBytes(toArray, targetOffset, offset, len);
			targetOffset += len;
			offset += len;
			length -= len;
		}
	}

	@Override
	public void offsetCopyBytes(byte[] toArray, int targetOffset, long offset, int length) throws IOException {
		if (targetBytesInMemory(offset, length)) {
			internalOffsetCopyBytes(toArray, targetOffset, offset, length);
		} else {
			if (bufferLength == 0 || bufferOffset + bufferLength <= offset || bufferOffset >= offset + length) {
				// no in-memory data
				internalOffsetCopyBytesFromDisk(toArray, targetOffset, offset, length);
			} else {
				// the buffer partly overlaps the range - copy the overlap, then read the parts before and after off disk

				int bufPos = (int) Math.max(offset - bufferOffset, 0);
				// arrayPos is where the first overlapping buffered byte lands in the target array;
				// if the buffer starts after offset, the gap before it is read from disk.
				int arrayPos = (int) (bufferOffset - offset + bufPos + targetOffset);
				int len = Math.min(bufferLength - bufPos, targetOffset + length - arrayPos);

				internalOffsetCopyBytes(toArray, arrayPos, bufferOffset + bufPos, len);
				if (arrayPos > targetOffset) {
					// data before
					internalOffsetCopyBytesFromDisk(toArray, targetOffset, offset, arrayPos - targetOffset);
				}
				// The tail read starts just past the copied overlap, both in the array and in the
				// file.
				if (arrayPos + len < length + targetOffset) {
					// data after
					internalOffsetCopyBytesFromDisk(toArray, arrayPos + len, offset + len + arrayPos - targetOffset, length - len - arrayPos + targetOffset);
				}
			}
		}
	}

	/**
	 * Return the byte at the given <code>position</code> in the content. Use sparingly i.e. avoiding random use.
	 * <p/>
	 * <b>Warning:</b> reading at the end of content would yield an EOFException!
	 *
	 */
	@Override
	public byte getByte(long position) throws IOException {
		if (!targetBytesInMemory(position, 1)) {
			readBuffer(position, 1);
		}
		return buffer[(int) (position - bufferOffset)];
	}

	/**
	 * Return an array of the given <code>length</code> starting at <code>offset</code>.
	 *
	 */
	@Override
	public byte[] getBytes(long offset, int length) throws IOException {
		byte[] result = new byte[length];
		offsetCopyBytes(result, 0, offset, length);
		return result;
	}

	/**
	 * Simply get the length of {@link #file}.
	 */
	@Override
	public long getLength() throws IOException {
		return size;
	}

	/**
	 * Close the wrapped data, cannot be used beyond this point.
	 */
	@Override
	public void close() {
		try {
			rafile.close();
		} catch (IOException e) {
			// A failed close is logged and not rethrown; the finally block still deletes the file
			// when requested.
			LogFactory.getLog(getClass().getName()).error(Messages.getString("FileContentSource.0"), e); //$NON-NLS-1$
		} finally {
			if (deleteOnClose) {
				file.delete();
			}
		}
	}
}

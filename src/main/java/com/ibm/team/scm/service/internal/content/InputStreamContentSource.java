package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.scm.service.internal.Messages;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A {@link RandomAccessContentSource} based on an {@link InputStream}, spilling the part of the stream already read to a temporary file (read through a
 * {@link FileChannel}) as needed.
 * <p/>
 * <b>Warning: This class uses temporary file space.</b>
 * <p/>
 * {@link #writeStreamToFile()} reads the whole stream into the temporary file and hands that file over to the caller.
 */
public class InputStreamContentSource extends RandomAccessContentSource {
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
	protected final InputStream in;

	/**
	 * The temporary file holding the part of {@link #in} already written out, once created.
	 */
	protected RandomAccessFile rafile;

	/**
	 * The channel of {@link #rafile}.
	 */
	protected FileChannel fc;

	/**
	 * The size of the source.
	 */
	protected final long size;

	/**
	 * The underlying file we're creating (or appending to) while consuming {@link #in}.
	 */
	protected File file;

	/**
	 * The in-memory buffer, wrapped by {@link #bb}.
	 */
	protected final byte[] buffer;

	/**
	 * The {@link ByteBuffer} backed by the {@link #buffer} array.
	 */
	protected final ByteBuffer bb;

	/**
	 * The stream position {@link #bb} starts at.
	 */
	protected long bufferOffset;

	/**
	 * How much of the stream from {@link #in} has been written to the temporary file.
	 */
	protected long writtenToDisk;

	/**
	 * The length of {@link #bb} that's non-empty.
	 */
	protected int bufferLength;

	/**
	 * The place we should put the source's file.
	 */
	protected final File tempDir;

	/**
	 * <code>true</code> if {@link #writeStreamToFile()} or {@link #close()} has been called.
	 */
	protected boolean closed;

	/**
	 * @param tempDir
	 *            the directory for the temporary file
	 * @param in
	 *            the stream to read
	 * @param size
	 *            the length of the stream
	 */
	public InputStreamContentSource(File tempDir, InputStream in, long size) throws IOException {
		this.in = in;
		this.size = size;
		this.tempDir = tempDir;
		this.buffer = new byte[BUFFER_SIZE];
		bb = ByteBuffer.wrap(buffer);
		bufferOffset = 0;
		bufferLength = 0;
		writtenToDisk = 0;
		closed = false;
	}

	/**
	 * Inquire if the range starting at <code>offset</code> with the given <code>length</code> is within the memory buffer.
	 */
	private boolean targetBytesInMemory(long offset, int length) {
		if (offset >= bufferOffset && ((offset + length <= bufferOffset + bufferLength))) {
			return true;
		}
		return false;
	}

	/**
	 * Ensure that the in-memory buffer is filled correctly, allowing subsequent calls to {@link #internalOffsetCopyBytes(byte[], int, long, int)} to operate
	 * in memory.
	 *
	 * @param offset
	 *            at which we need the in memory buffer
	 * @throws IOException
	 */
	private void readBuffer(long offset, int length) throws IOException {
		// A zero or negative length needs no buffered bytes, so the stream is not touched.
		if (length <= 0) {
			return;
		}

		long realOffset;
		int minread; // number of bytes kept before offset; reading goes on until offset itself is buffered
		if (length >= BUFFER_SIZE) {
			// we simply use the buffer from here on (rather than allocating a new buffer)
			realOffset = offset;
			minread = 0;
		} else if (length >= BUFFER_SIZE - BUFFER_ADVANCE) {
			// read the maximum amount
			minread = BUFFER_SIZE - length;
			realOffset = Math.max(offset - minread, 0);
			minread = (int) (offset - realOffset); // for EOF conditions
		} else {
			minread = BUFFER_ADVANCE;
			realOffset = Math.max(offset - BUFFER_ADVANCE, 0);
			minread = (int) (offset - realOffset); // for EOF conditions
		}

		// make sure the stream has been consumed up to realOffset
		readStreamUpTo(realOffset);

		// Buffered bytes past writtenToDisk exist only in memory; they must be written out before
		// the window moves away from them, or they would be lost.
		if (bufferLength + bufferOffset > writtenToDisk && (realOffset < bufferOffset || realOffset > writtenToDisk)) {
			// the buffer holds stream data not yet on disk and is about to be reused
			flushBufferToDisk();
		}

		// read in at least minread bytes in addition to the requested bytes
		bb.clear();
		long possOffset = realOffset;
		if (bufferOffset <= possOffset && bufferOffset + bufferLength > possOffset) {
			// copy whatever overlaps
			int start = (int) (possOffset - bufferOffset);
			int len = bufferLength - start;
			System.arraycopy(buffer, start, buffer, 0, len);
			possOffset += len;
			bb.position(len);
		}
		int position, read;
		while (bb.position() <= minread) {
			// Bytes before writtenToDisk come from the temp file, later ones straight from the
			// stream, which is only ever read forward.
			if (writtenToDisk <= possOffset) {
				// we are reading from <b>the stream</b>.
				position = bb.position();
				read = in.read(buffer, position, buffer.length - position);
				if (read == -1) {
					// stream end reached
					throw new EOFException();
				}
				// the buffer "had" some stuff put into it
				bb.position(position + read);
			} else {
				// we have written the given stream already, read from disk
				read = fc.read(bb, possOffset);
				if (read == -1) {
					// disk end reached
					throw new EOFException();
				}
			}
			possOffset += read;
		}
		// offset of buffer changed
		bufferLength = bb.position();
		bufferOffset = realOffset;
	}

	/**
	 * Writes {@link #bb} to disk as aligned at the end (the part that's already written isn't written again).
	 *
	 * @throws IOException
	 */
	protected void flushBufferToDisk() throws IOException {
		if (bufferLength + bufferOffset > writtenToDisk) {
			// Only the part past writtenToDisk is written, e.g. window 1000..5000 with 3000 on
			// disk writes buffer bytes 2000..3999.
			final int startOff = (int) (writtenToDisk - bufferOffset);
			bb.limit(bufferLength);
			bb.position(startOff);
			// The temp file is created lazily, so content that never leaves memory never touches
			// disk.
			createAndOpenTempFile();
			while (bb.hasRemaining()) {
				writtenToDisk += fc.write(bb, writtenToDisk);
			}
		}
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
	 *            the offset in the content to start at (should be within {@link #bufferOffset}'s range)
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
		if (closed) {
			throw new IllegalStateException();
		}
		offsetCopyBytes(toArray, 0, offset, length);
	}

	/**
	 * Copies the byte range described by <code>offset</code> to <code>offset+length-1</code> into the given <code>array</code>, starting at
	 * <code>targetOffset</code>, refilling the buffer from the stream or disk as needed.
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
			// copy as much as the buffer holds, then go on with the rest
			len = (int) Math.min(length, bufferLength - offset + bufferOffset);
			internalOffsetCopyBytes(toArray, targetOffset, offset, len);
			targetOffset += len;
			offset += len;
			length -= len;
		}
	}

	@Override
	public void offsetCopyBytes(byte[] toArray, int targetOffset, long offset, int length) throws IOException {
		if (closed) {
			throw new IllegalStateException();
		}
		if (targetBytesInMemory(offset, length)) {
			internalOffsetCopyBytes(toArray, targetOffset, offset, length);
		} else {
			if (bufferLength == 0 || bufferOffset + bufferLength <= offset || bufferOffset >= offset + length) {
				// no in-memory data
				internalOffsetCopyBytesFromDisk(toArray, targetOffset, offset, length);
			} else {
				// the buffer partly overlaps the range - copy the overlap, then read the parts before and after

				int bufPos = (int) Math.max(offset - bufferOffset, 0);
				int arrayPos = (int) (bufferOffset - offset + bufPos + targetOffset);
				int len = Math.min(bufferLength - bufPos, targetOffset + length - arrayPos);

				internalOffsetCopyBytes(toArray, arrayPos, bufferOffset + bufPos, len);
				if (arrayPos > targetOffset) {
					// data before
					internalOffsetCopyBytesFromDisk(toArray, targetOffset, offset, arrayPos - targetOffset);
				}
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
		if (closed) {
			throw new IllegalStateException();
		}
		if (targetBytesInMemory(position, 1)) {
			return buffer[(int) (position - bufferOffset)];
		}
		// content is not in memory - fill the buffer first
		readBuffer(position, 1);
		return buffer[(int) (position - bufferOffset)];
	}

	/**
	 * Return an array of the given <code>length</code> starting at <code>offset</code>.
	 *
	 */
	@Override
	public byte[] getBytes(long offset, int length) throws IOException {
		if (closed) {
			throw new IllegalStateException();
		}
		byte[] result = new byte[length];
		offsetCopyBytes(result, 0, offset, length);
		return result;
	}

	/**
	 * Simply get the total size of the stream.
	 */
	@Override
	public long getLength() throws IOException {
		if (closed) {
			throw new IllegalStateException();
		}
		return size;
	}

	/**
	 * Close the wrapped data, cannot be used beyond this point.
	 */
	@Override
	public void close() {
		// Marked closed first so every later call throws IllegalStateException even if closing the
		// file fails.
		closed = true;
		try {
			if (rafile != null) {
				try {
					rafile.close();
				} catch (IOException e) {
					LogFactory.getLog(getClass().getName()).error(Messages.getString("InputStreamContentSource.0"), e); //$NON-NLS-1$
				}
			}
		} finally {
			if (file != null) {
				// The temp file is deleted unless writeStreamToFile() has already handed it over
				// and cleared this field.
				file.delete();
			}
		}
	}

	/**
	 * Create (but not open) a temp file.
	 *
	 * @return a temporary file.
	 * @throws IOException
	 */
	protected File createTempFile() throws IOException {
		return File.createTempFile("content", ".tmp", tempDir); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Create a new temp file and open a FileChannel for it if no file exists.
	 *
	 * @throws IOException
	 * @postcondition fc != null
	 */
	protected void createAndOpenTempFile() throws IOException {
		if (file == null) {
			file = createTempFile();
			rafile = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			fc = rafile.getChannel();
		}
	}

	/**
	 * Read the stream up to offset, writing full buffers to disk on the way.
	 *
	 * @param offset
	 *            the stream offset to read up to.
	 * @throws IOException
	 */
	protected void readStreamUpTo(long offset) throws IOException {
		// Reading past the declared size is rejected before the stream is touched.
		if (offset > size) {
			throw new IllegalArgumentException();
		}
		// Nothing is done when offset is already covered by the buffer or by what has been written
		// to disk.
		if (offset > bufferOffset + bufferLength && offset > writtenToDisk) {
			// continue reading the stream where it was left off
			long readOff = bufferOffset + bufferLength;
			int startOff;
			if (writtenToDisk >= readOff) {
				// everything buffered is already on disk
				readOff = writtenToDisk;
				bufferLength = 0;
				bufferOffset = readOff;
			} else {
				// keep only the buffered part not yet on disk
				startOff = (int) (writtenToDisk - bufferOffset);
				// Bytes already on disk are dropped from the front of the buffer, so the buffer
				// starts at writtenToDisk.
				System.arraycopy(buffer, startOff, buffer, 0, bufferLength - startOff);
				bufferLength -= startOff;
				bufferOffset = writtenToDisk;
			}
			int read;
			while (readOff < offset) {
				// A full buffer is written to disk whole before more of the stream is read into
				// it.
				if (bufferLength == buffer.length) {
					// flush to disk and reset buffer
					createAndOpenTempFile();
					bb.clear();
					do {
						writtenToDisk += fc.write(bb, writtenToDisk);
					} while (bb.hasRemaining());
					bufferLength = 0;
					bufferOffset = writtenToDisk;
				}
				read = in.read(buffer, bufferLength, buffer.length - bufferLength);
				if (read == -1) {
					throw new EOFException();
				}
				readOff += read;
				bufferLength += read;
			}
		}
	}

	/**
	 * Read the rest of the stream into the temporary file and hand the file over to the caller. This source is closed afterwards.
	 *
	 * @throws IOException
	 * @precondition you are the only one using this
	 */
	public File writeStreamToFile() throws IOException {
		if (closed) {
			throw new IllegalStateException();
		}
		// Marked closed before reading, so even a failing call leaves this source unusable.
		closed = true;
		readStreamUpTo(size);
		flushBufferToDisk();
		if (file == null) {
			// With no temp file ever created, all content fits in memory and an empty new file is
			// returned; buffer bytes are not written to it.
			return createTempFile();
		}
		rafile.close();
		File f = file;
		// Cleared so a later close() does not delete the file now owned by the caller.
		file = null;
		return f;
	}
}

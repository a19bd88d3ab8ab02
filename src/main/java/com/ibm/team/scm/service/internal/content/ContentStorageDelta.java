/*
 * Encodes and decodes the segmented binary delta described below. computeDelta runs
 * DeltaTable.computeXDelta, which calls addInsertInstruction and addCopyInstruction to append
 * encoded segments to a temporary caching stream, while length counts the bytes written. Once
 * computeDelta returns, getDeltaInputStream reads the encoded bytes back and dispose releases the
 * cache. apply rebuilds the target from a base and a delta in one pass, and getUncompressedStream
 * does the same on demand through DeltaUncompressedInputStream. The decoders use readBitPlusLong
 * and readLong, which mirror the writers writeBitPlusLong and writeLong.
 */
package com.ibm.team.scm.service.internal.content;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedOutputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binary delta format. Divided into segments.
 * Segments are specified as either insert length or a copy length/position pair.
 * If top-most bit in the first byte is 1, it's a copy segment;
 * if top-most bit in the first byte is 0, it's an insert segment.
 * Next bit is 1 if more length bytes follow
 * and the remaining 6 bits in the first byte represent the 6 LSB of length.
 * Subsequent bytes: top most bit in each byte is 1 if it's a continuation byte
 * 7 remaining LSB bits represent bits for the next 7 bits of length.
 * After the length;
 * For insert, the length number of bytes are inserted as-is.
 * For copy, the position follows and that many bytes are copied from the base starting at that position.
 * The position is written 7 bits per byte with a continuation bit; a ninth byte, if present, is the last one.
 */
public class ContentStorageDelta {

    static final String IS_CLOSED_MSG= "The DeltaUncompressedStream is closed."; //$NON-NLS-1$
	public final static int BUFFER_SIZE = 8192;

	/**
	 * Owned by this object: closed by computeDelta on success, released on failure, and released
	 * then set to null by dispose.
	 */
	private TemporaryCachingOutputStream out;
	
	public final static boolean INSERT = false;
	public final static boolean COPY = true;
	/**
	 * Counts every encoded byte: segment headers, inserted data bytes and copy position bytes.
	 */
	private long length;

	private ContentStorageDelta(TemporaryCachingOutputStream out) {
		super();
		this.out = out;
	}

	public static ContentStorageDelta computeDelta(RandomAccessContentSource base, RandomAccessContentSource target, File tmpDir) throws IOException {
		DeltaTable table= new DeltaTable();
		ContentStorageDelta delta= new ContentStorageDelta(new TemporaryCachingOutputStream(BUFFER_SIZE, tmpDir));
		boolean success= false;
		try {
			table.computeXDelta(delta, base, target);
			success= true;
		} finally {
			// Closing finishes the cached output so it can be read back; on failure the cache is
			// released and the exception propagates, so no partial delta is returned.
			if (success) {
				delta.out.close();
			} else {
				delta.out.release();
			}
		}
		return delta;
	}
	
	public static InputStream getUncompressedStream(RandomAccessContentSource base, InputStream deltaStream) {
		return new DeltaUncompressedInputStream(base, deltaStream);
	}

	public static void apply(RandomAccessContentSource base, InputStream deltaStream, OutputStream _out) throws IOException {
		// Decoding reads single header bytes, so the stream is buffered unless it is already one
		// of the in-memory or buffered types.
		if (!(deltaStream instanceof UnsynchronizedByteArrayInputStream) && !(deltaStream instanceof UnsynchronizedBufferedInputStream) && !(deltaStream instanceof TemporaryCachingOutputStream.TemporaryInputStream))
			deltaStream= new UnsynchronizedBufferedInputStream(deltaStream, BUFFER_SIZE);
		
		UnsynchronizedBufferedOutputStream bout= null;
		// bout is kept so that only a wrapper created here is flushed at the end; the caller's
		// stream is neither flushed nor closed.
		if (!(_out instanceof UnsynchronizedByteArrayOutputStream) && !(_out instanceof UnsynchronizedBufferedOutputStream) && !(_out instanceof TemporaryCachingOutputStream))
			_out= bout= new UnsynchronizedBufferedOutputStream(_out, BUFFER_SIZE);

		byte[] buf= new byte[BUFFER_SIZE];
		while (true) {
			int read= deltaStream.read();
			if (read == -1)
				break;
			final boolean type= (read & 0x80) != 0;
			long length= readBitPlusLong(read, deltaStream);
			if (type == COPY) {
				long offset= readLong(deltaStream);
				while (length != 0) {
					// Copies at most one buffer per pass; the int cast holds because the minimum
					// never exceeds 8192.
					final int toRead= (int) Math.min(buf.length, length);
					base.offsetCopyBytes(buf, 0, offset, toRead);
					_out.write(buf, 0, toRead);
					length-= toRead;
					offset+= toRead;
				}
			} else /* type == INSERT */ {
				while (length != 0) {
					final int toRead= (int) Math.min(buf.length, length);
					// A read may return fewer bytes than requested, so length drops by the actual
					// count.
					read= deltaStream.read(buf, 0, toRead);
					if (read == -1)
						throw new EOFException();
					_out.write(buf, 0, read);
					length-= read;
				}
			}
		}
		if (bout != null)
			bout.flushToStream();
	}

	/**
	 * Returns the number of bytes written. Example: a COPY of length 100 (0x64) writes 0xE4 (copy
	 * bit, more bit, low six bits 0x24), then 0x01, and returns 2.
	 */
	private int writeBitPlusLong(boolean bit, long l) throws IOException {
		int b= (int) (l & 0x3f);
		l >>>= 6;
		boolean hasMore= l != 0;
		if (hasMore)
			b|= 0x40;
		if (bit)
			b|= 0x80;
		out.write(b);
		if (!hasMore)
			return 1;
		
		// from here on b counts the bytes written
		b= 2;
		while (true) {
			byte b2= (byte) (l & 0x7f);
			l >>>= 7;
			hasMore= l != 0;
			if (hasMore)
				b2|= 0x80;
			out.write(b2);
			if (!hasMore)
				break;
			b++;
		}
		return b;
	}
	
	/**
	 * Writes the low seven bits first, with 0x80 set while more bits remain. Example: 300 writes
	 * 0xAC then 0x02 and returns 2. After eight bytes, a ninth byte without a continuation bit
	 * ends the value.
	 */
	private int writeLong(long l) throws IOException {
		int count= 0;
		while (true) {
			if (count == 8) {
				// we're at max long encoding
				out.write((int) (l & 0x7f));
				return ++count;
			}
			int b= (int) (l & 0x7f);
			l >>>= 7;
			final boolean hasMore= l != 0;
			if (hasMore)
				b |= 0x80;
			out.write(b);
			count++;
			if (!hasMore)
				return count;
		}
	}
	
	/**
	 * b is the header byte the caller already read; its top bit is the type and is ignored here.
	 * Encodings writeBitPlusLong never produces are rejected with IllegalStateException.
	 */
	public static long readBitPlusLong(int b, InputStream in) throws IOException {
		long l= b & 0x3f;
		if ((b & 0x40) == 0)
			return l;
		
		int shift= 6;
		while (true) {
			b= in.read() ;
			if (b == -1)
				throw new EOFException();
			l|= ((long) (b & 0x7f)) << shift;
			if ((b & 0x80) == 0) {
				// A final byte of zero could have been dropped, so the encoding is not the
				// shortest form.
				if (b == 0) {
					throw new IllegalStateException();
				}
				// At shift 62 only two bits are left in a long, so any higher bit in the last byte
				// would overflow.
				if (shift == 62 && (b & 0xfc) != 0)
					throw new IllegalStateException();
				return l;
			}
			shift+= 7;
			// A continuation bit on the byte at shift 62 would need more than 64 bits.
			if (shift > 62)
				throw new IllegalStateException();
		}
	}

	public static long readLong(InputStream in) throws IOException {
		long l= 0;
		int shift= 0;
		int b;
		while (true) {
			b= in.read();
			if (b == -1)
				throw new EOFException();
			// The ninth byte has no continuation bit, so all eight of its bits are value bits.
			if (shift == 56) {
				// we've stored 8*7 = 56 bits so far so this is the last byte
				l|= ((long) b) << 56;
				// A zero ninth byte is not the shortest form.
				if (b == 0)
					throw new IllegalStateException();
				return l;
			}
			l|= ((long) (b & 0x7f)) << shift;
			if ((b & 0x80) == 0)
				// if it ends with 0x00 and has more than one byte, it's not the canonical representation
				if (b == 0 && shift != 0)
					throw new IllegalStateException();
				else
					return l;
			shift+= 7;
		}
	}

	/**
	 * Zero lengths are rejected: the do-while always writes at least one byte, and an empty insert
	 * would be a wasted header.
	 */
	public void addInsertInstruction(RandomAccessContentSource _insertDoc, long offset, long length) throws IOException {
		if (length == 0L)
			throw new IllegalArgumentException();
		this.length+= writeBitPlusLong(INSERT, length);
		final long limit= offset + length;
		do {
			out.write(_insertDoc.getByte(offset++));
			this.length++;
		} while (offset < limit);
	}

	public void addInsertInstruction(byte[] source, int offset, int length) throws IOException {
		if (length == 0)
			throw new IllegalArgumentException();
		// The header goes first, so the decoder knows how many raw bytes follow.
		this.length+= writeBitPlusLong(INSERT, length);
		out.write(source, offset, length);
		this.length+= length;
	}

	public void addCopyInstruction(long offset, long length) throws IOException {
		// The length comes before the position, matching the read order in apply and
		// readInstruction.
		this.length+= writeBitPlusLong(COPY, length);
		this.length+= writeLong(offset);
	}

	public long getLength() {
		return length;
	}

	/**
	 * Meant for use after computeDelta has closed the cache.
	 */
	public InputStream getDeltaInputStream() throws IOException {
		return out.getInputStream();
	}

	public void dispose() throws IOException {
		if (out != null) {
			out.release();
			out= null;
		}
	}

    /**
     * Holds the current segment: lengthRemainig is the number of bytes left in it, and instruction
     * true means bytes come from base at offset, false means they pass through from the delta
     * stream.
     */
    private static class DeltaUncompressedInputStream extends InputStream {

        private RandomAccessContentSource base;
        private InputStream deltaStream;
        private long lengthRemainig;
        private long offset;
        private boolean instruction;

        public DeltaUncompressedInputStream(RandomAccessContentSource base, InputStream deltaStream) {
            if (!(deltaStream instanceof UnsynchronizedByteArrayInputStream) && !(deltaStream instanceof UnsynchronizedBufferedInputStream) && !(deltaStream instanceof TemporaryCachingOutputStream.TemporaryInputStream))
                deltaStream= new UnsynchronizedBufferedInputStream(deltaStream, ContentStorageDelta.BUFFER_SIZE);
            this.deltaStream= deltaStream;
            this.base= base;
        }
        @Override
        public int read() throws IOException {
            if (deltaStream == null)
                throw new IOException(IS_CLOSED_MSG);
            // When a segment is used up, the next header is read; end of the delta at a header
            // boundary is a normal end of stream.
            if (lengthRemainig == 0) {
                if (!readInstruction())
                    return -1;
            }
            int result;
            if (instruction) {
                // Masked to 0..255 so a 0xFF byte is not mistaken for -1.
                result= base.getByte(offset++) & 0xff;
            } else {
                result= deltaStream.read();
                if (result == -1)
                    throw new EOFException(); // delta stream finished in the middle of an instruction
            }
            lengthRemainig--;
            return result;
        }
        
        private boolean readInstruction() throws IOException {
            // Loops past zero-length segments so a caller never receives a byte from an empty
            // segment.
            do {
                final int read= deltaStream.read();
                if (read == -1)
                    return false;
                instruction= (read & 0x80) != 0;
                lengthRemainig= readBitPlusLong(read, deltaStream);
                if (instruction) {
                    offset= readLong(deltaStream);
                }
            } while (lengthRemainig == 0);
            return true;
        }
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || off > b.length || len < 0 ||
                    (off + len) > b.length || (off + len) < 0) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }

            if (deltaStream == null)
                throw new IOException(IS_CLOSED_MSG);
            if (lengthRemainig == 0) {
                if (!readInstruction())
                    return -1;
            }
            int result;
            // Reads never cross a segment boundary, so a call can return fewer than len bytes
            // before the end.
            final int toCopy= (int) Math.min(len, lengthRemainig);
            if (instruction) {
                base.offsetCopyBytes(b, off, offset, toCopy);
                result= toCopy;
                offset+= toCopy;
            } else {
                result= deltaStream.read(b, off, toCopy);
                if (result == -1)
                    throw new EOFException(); // delta stream finished in the middle of an instruction
            }
            lengthRemainig-= result;
            return result;
        }
        @Override
        public long skip(long n) throws IOException {
            if (deltaStream == null)
                throw new IOException(IS_CLOSED_MSG);
            if (n <= 0)
                return 0;
            long skipped= 0;
            long toSkip, result;
            do {
                if (lengthRemainig == 0) {
                    if (!readInstruction())
                        return skipped;
                }
                toSkip= Math.min(n, lengthRemainig);
                if (instruction) {
                    result= toSkip;
                    offset+= toSkip;
                } else {
                    // The delta stream may skip fewer bytes than asked; the loop condition then
                    // stops and reports what was skipped.
                    result= deltaStream.skip(toSkip);
                }
                skipped+= result;
                n-= result;
                lengthRemainig-= result;
            } while (n != 0 && result >= toSkip);
            return skipped;
        }
        @Override
        public int available() throws IOException {
            if (deltaStream == null)
                throw new IOException(IS_CLOSED_MSG);
            // Returns 1 if the delta stream has bytes ready, else 0; bytes left in the current
            // copy segment are not counted.
            return deltaStream.available() > 0 ? 1 : 0;
        }
        @Override
        public void close() throws IOException {
            // Calling close twice is harmless; setting the field to null makes later reads, skips
            // and available throw IOException.
            if (deltaStream != null) {
                deltaStream.close();
                deltaStream= null;
            }
        }
        
    }

}

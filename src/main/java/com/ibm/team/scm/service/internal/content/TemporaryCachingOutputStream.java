package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.utils.UnsynchronizedBufferedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Caching output stream which caches the output in memory until there is too much, at which point
 * a temporary file is used.  Once the consumer has finished with the output, the temporary file can
 * be released.  Input streams produced by the {@link #getInputStream()} method are views over
 * the same data as that written by the caching output stream.
 * <p>
 * <strong>This class is not thread safe.  Concurrent accesses to a temporary caching output stream may not
 * behave as expected.</strong>
 * </p>
 */
public class TemporaryCachingOutputStream extends OutputStream {

  /**
   * The message for the stream closed error
   */
  static final String STREAM_CLOSED_MSG = "The stream has been closed.";

  /**
   * The prefix of the temporary file
   */
  static final String TMPOUT = "tmpout";

  /**
   * The message for the output stream not closed error
   */
  static final String OUTPUT_STREAM_NOT_CLOSED_MSG = "The output stream is not closed.";

  /**
   * The message for the output stream released error
   */
  static final String OUTPUT_STREAM_RELEASED_MSG = "The output stream has been released.";

  /**
   * The message for the stream released error
   */
  static final String STREAM_RELEASED_MSG = "The stream has been released.";

  /** Output stream in-memory buffer */
  byte buffer[];

  /** Current write position in the in-memory buffer */
  int pos;

  /** Output stream has been closed */
  private boolean closed;

  /** The directory where the temporary files should be created */
  private File tempDir;

  /** <code>true</code> if this stream has been released. */
  boolean released;

  /**
   * The temporary file output stream. This is initially set to <code>null</code> as the temporary file is only
   * created when a call to {@link #flushToFile()} is made because the local in-memory buffer has
   * overrun.
   */
  private FileOutputStream fout;

  /**
   * Temporary file used to store output that exceeds the local in-memory buffer size.
   */
  File tmpFile;

  /**
   * Creates a temporary caching output stream with a fixed-size buffer size. Any output data that
   * does not fit into the buffer will be written to a temporary 
   * file.
   * @param bufferSize the size of the in-memory buffer
   * @param tempDir the directory where the temporary files should be created
   */
  public TemporaryCachingOutputStream(int bufferSize, File tempDir) {
    // A zero buffer size makes the first write call flushToFile, and write(byte[],int,int) then
    // divides by zero when taking len % buffer.length.
    this.buffer = new byte[bufferSize];
    this.tempDir = tempDir;
  }
  
  /**
   * Writes the specified byte (the low eight bits of the argument <code>b</code>) to this output
   * stream.
   * 
   * @param b The byte to write.
   * @throws IOException If an I/O error occurs.
   */
  public void write(int b) throws IOException {
    if(closed) {
      throw new IOException(STREAM_CLOSED_MSG);
    }
    // The buffer goes to the file only when it is full and another byte arrives, so a stream that
    // fills the buffer exactly never creates a temporary file.
    if(pos == buffer.length) {
      flushToFile();
    }
    // Only the low eight bits are kept, so write(0x1FF) stores 0xFF.
    buffer[pos++] = (byte)b;
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code>
   * to this output stream.
   * 
   * @param b The bytes to write.
   * @param off The starting offset within the byte array.
   * @param len The number of bytes to write.
   * @throws IOException If an I/O error occurs.
   */
  public void write(byte b[], int off, int len) throws IOException {
    if(closed) {
      throw new IOException(STREAM_CLOSED_MSG);
    }
    if (b == null)
      throw new NullPointerException();
    else if((off < 0) || (off > b.length) || (len < 0) ||
        ((off + len) > b.length) || ((off + len) < 0))
        throw new IndexOutOfBoundsException();
    else if (len == 0)
        return;
    // Data that fits is only copied into the buffer; no file is created.
    if((pos + len) <= buffer.length) {
      System.arraycopy(b, off, buffer, pos, len);
      pos += len;          
    }
    else {
      // Top up the buffer and flush it, so the file always receives whole buffers in write order.
      int left = buffer.length - pos;
      System.arraycopy(b, off, buffer, pos, left);
      pos = buffer.length;
      flushToFile();
      off = off + left;
      len = len - left;
      // Whole-buffer multiples go straight to the file and the remainder stays in memory. For a
      // buffer of 4 with 10 bytes left, 8 go to the file and 2 are buffered.
      int rem = len % buffer.length;
      if(len != rem) {
        int wlen = len - rem;
        fout.write(b, off, wlen);
        off = off + wlen;
      }
      // The remainder is smaller than the buffer and pos is 0 after the flush, so it always fits.
      System.arraycopy(b, off, buffer, pos, rem);
      pos += rem;
    }
  }

  /**
   * Closes this output stream. If a temporary file is in use, its output stream is closed.
   * Data remaining in the in-memory buffer stays available to {@link #getInputStream()}.
   * 
   * @throws IOException If there was an error closing the temporary file output stream.
   */
  public void close() throws IOException {
    // The in-memory buffer is kept so that getInputStream can still read the tail of the data.
    if(fout != null) {
      fout.close();
      fout = null;
    }
    closed = true;
  }

  /**
   * Does nothing except check that the stream is still open.
   * 
   * @throws IOException If the stream has been closed.
   */
  public void flush() throws IOException {
    if(closed) {
      throw new IOException(STREAM_CLOSED_MSG);
    }
  }

  /**
   * Flushes the contents of the local in-memory buffer to the temporary file. If
   * the temporary file has not been allocated then it will be created prior to
   * having the buffer contents written to the temporary file.
   * 
   * @throws IOException
   */
  private void flushToFile() throws IOException {
    if(fout == null) {
      // The file is created lazily on the first overflow, so tmpFile stays null for output that
      // fits in memory.
      tmpFile = File.createTempFile(TMPOUT, null, tempDir);
      fout = new FileOutputStream(tmpFile);
    }
    fout.write(buffer, 0, pos);
    // After a flush the buffer holds only bytes newer than anything in the file.
    pos = 0;    
  }

  /**
   * Returns a stream on the content buffered by this class for reading.
   *
   * @return An input stream on the content buffered by this class.
   * @exception IOException If there was an error creating the temporary file
   * input stream.
   */
  public InputStream getInputStream() throws IOException {
    // The file stream must be closed before reading, so that every byte written to the file is
    // visible to readers.
    if(!closed) {
      throw new IOException(OUTPUT_STREAM_NOT_CLOSED_MSG);
    }
    if(released) {
      throw new IOException(OUTPUT_STREAM_RELEASED_MSG);
    }
    // Each call returns an independent reader over the same file and buffer; readers do not share
    // a position.
    return new TemporaryInputStream();
  }

  /**
   * Release the temporary file used to store the content.
   * 
   * @exception IOException If there was an error deleting the temporary file.
   */
  public void release() throws IOException {
    // Marking the stream closed first means any later write fails even if deleting the file
    // throws.
    closed = true;
    if (!released) {
      if (fout != null) {
        fout.close();
        fout = null;
      }
      if (tmpFile != null) {
        // If the delete fails, tmpFile and released are left unchanged, so another release call
        // tries the delete again.
        if (!tmpFile.delete()) {
          throw new IOException("Failed to delete " + tmpFile);
        }
        tmpFile = null;
      }
      released = true;
    }
  }
  
  /**
   * Input stream reads from the in-memory buffer, and optionally also from the
   * temporary file.
   */
  class TemporaryInputStream extends InputStream {
    
    /** File input stream */
    private UnsynchronizedBufferedInputStream fin;
    
    /** Position in the in-memory buffer */
    private int off;
    
    /** Input stream has been closed */
    private boolean inClosed;

    /**
     * Create a new input stream on the temporary file. 
     * @throws IOException
     */
    public TemporaryInputStream() throws IOException {
      if(tmpFile != null) {
       // The file is opened when the reader is created. The file holds all data older than the
       // in-memory buffer, so it is read first.
       fin = new UnsynchronizedBufferedInputStream(new FileInputStream(tmpFile), buffer.length);
      }
    }
  
    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
      if(inClosed) {
        throw new IOException(STREAM_CLOSED_MSG);
      }
      if (released) {
        throw new IOException(STREAM_RELEASED_MSG);
      }
      // Bytes come from the file until it is exhausted, then from the buffer, which reproduces the
      // order in which they were written.
      if(fin != null) {
        int b = fin.read();
        if (b != -1) {
          return b;
        }
        fin.close();
        fin = null;
      }
      if(off < pos) {
        // The mask returns values in 0 to 255, so a stored byte is never confused with the -1 end
        // marker.
        return buffer[off++] & 0xFF;
      }
      else {
        return -1;
      }
    }
  
    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte b[], int off, int len) throws IOException {
      if(inClosed) {
        throw new IOException(STREAM_CLOSED_MSG);
      }
      if (released) {
        throw new IOException(STREAM_RELEASED_MSG);
      }
      if (b == null)
        throw new NullPointerException();
      else if((off < 0) || (off > b.length) || (len < 0) ||
          ((off + len) > b.length) || ((off + len) < 0))
          throw new IndexOutOfBoundsException();
      if(len == 0) {
          return 0;
      }
      if(fin != null) {
        int bytes = fin.read(b, off, len);
        if (bytes != -1) {
          return bytes;
        }
        fin.close();
        fin = null;
      }
      // this.off is the buffer position and off is the caller's offset; the two must not be
      // swapped.
      if(this.off < pos) {
        int ret = Math.min(pos - this.off, len);
        System.arraycopy(buffer, this.off, b, off, ret);
        this.off += ret;
        return ret;
      }
      else {
        return -1;
      }
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
      // Unlike read, skip does not check whether the stream has been released.
      if(inClosed) {
        throw new IOException(STREAM_CLOSED_MSG);
      }
      if (n <= 0) {
          return 0;
      }
      if(fin != null) {
        long bytes = fin.skip(n);
        // A skip of 0 on the file does not prove end of file, so a single read tells "no progress"
        // apart from a real end.
        if (bytes != 0) {
          return bytes;
        } else if (fin.read() != -1) {
          return 1;
        }
        fin.close();
        fin = null;
      }
      // Only the buffer remains at this point, so the count is bounded by the unread bytes and
      // fits in an int.
      int ret = (int)Math.min(n, pos - this.off);
      this.off += ret;
      return ret;
    }
    /* (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException {
      if(inClosed) {
        throw new IOException(STREAM_CLOSED_MSG);
      }
      if (released) {
        throw new IOException(STREAM_RELEASED_MSG);
      }
      // While the file is still open, only the file's count is reported, not the buffered bytes
      // that follow it.
      if(fin != null) {
        return fin.available();
      }
      else {
        return pos - this.off;
      }
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
      if(fin != null) {
        fin.close();
        fin = null;
      }
      // The stream is marked closed even when the owner has been released, and the exception is
      // raised only afterwards.
      inClosed = true;
      if (released) {
        throw new IOException(STREAM_RELEASED_MSG);
      }
    }
  }
}

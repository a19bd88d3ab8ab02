package com.ibm.team.scm.service.internal.content;

import java.io.IOException;

public class DeltaTable {
	/**
	 * A prime table size spreads the folded hash values; the mask covers the next power of two, so
	 * a final subtraction is needed.
	 */
	private final static int DELTA_TABLE_DICTIONARY_SIZE = 16381;	  // size of the hash table that contains the position of a checksum
	private final static int DELTA_TABLE_DICTIONARY_MASK = 16384 - 1; //   <= DELTA_TABLE_DICTIONARY_SIZE, masking hash value
	private final static int DELTA_TABLE_DICTIONARY_SHIFT = 14;			  //   >= log2(MASK+1), aids in constructing hash
	/**
	 * Source positions are indexed in a window around the current target position, so very large
	 * sources do not need to be hashed all at once.
	 */
	private final static int DELTA_TABLE_WINDOW_SIZE = 128*1024;
	private final static int DELTA_TABLE_HALF_WINDOW_SIZE = DELTA_TABLE_WINDOW_SIZE/2;	
	private final static int DELTA_TABLE_QUARTER_WINDOW_SIZE = DELTA_TABLE_WINDOW_SIZE/4;	
	/**
	 * Matches shorter than one segment are never found; they end up as insert data.
	 */
	private final static int DELTA_SEGMENT_SIZE = 16;			// smaller values will take more time to compare but will find more matches
	
	private static final int ADLER_BASE = 65521; // largest prime number less than 65536

    RandomAccessContentSource f_sourceDocument;
	/**
	 * Each slot keeps only the most recently indexed position for its hash; -1 marks an empty
	 * slot.
	 */
	private final long f_table[] = new long[DELTA_TABLE_DICTIONARY_SIZE];		  // hash table of positions of checksums
	/**
	 * The full checksum is kept to reject colliding slots before comparing bytes.
	 */
	private final int f_table_cksum[] = new int[DELTA_TABLE_DICTIONARY_SIZE];
	private long f_checksumPos;													  // keep track of the "next" block we haven't done this
																				  //  calculation on yet
	public DeltaTable() {
		for (int i = 0; i < DELTA_TABLE_DICTIONARY_SIZE; i ++) {
			f_table[i] = -1L;
		}
	}
    
 	/**
	 * Calculates an Adler-style string hash
	 */
	private static int stringHash(byte[] data, int offset, int length) {
		// adler32 string hash, with A initialized to 1 so leading 0s stay significant.
		// no modulo is needed here, the sums of one segment stay below ADLER_BASE.
		int a = 1;
		int b = 0;
		for (int index = offset, limit = offset + length; index < limit; index++) {
			a += 0x00FF & data[index];
			b += a;
		}
		// For 16 bytes, a is at most 1+16*255=4081 and b is at most 16*4081, so both fit below
		// ADLER_BASE and within 16 bits.
		return b << 16 | a;
	}

	/**
	 * To avoid needing to recompute the stringHash for slightly different strings, adler32 provides a couple of nice O(1)
	 *  update methods.
	 * @param oldHash old rolling Adler Hash
	 * @param oldFirstCharacter old first character
	 * @param newLastCharacter new last character
	 * @return new rolling Adler Hash
	 */
	private int updateHash(int oldHash, byte oldFirstCharacter, byte newLastCharacter) {
		// this calculation gives the same result as calling the stringHash on the new segment directly
		int a = oldHash & 0xffff;
		final int first = oldFirstCharacter & 0xff;
		int b = oldHash >>> 16;
		final int last = newLastCharacter & 0xff;
		a -= first;
		// The +1 removes the initial A of 1 that the dropped byte had added into b.
		b -= first * DELTA_SEGMENT_SIZE + 1;
		a += last;
		b += a;
		if (a < 0) {
			a += ADLER_BASE;
		} else if (a >= ADLER_BASE) {
			a -= ADLER_BASE;
		}
		if (b < 0) {
			b += ADLER_BASE;
		} else if (b >= ADLER_BASE) {
			b -= ADLER_BASE;
		}
		return b << 16 | a;
	}
	
	/**
	 * Adds values to Delta Dictionary
	 * This dictionary mapping hash keys to positions lets us create the destination document
	 * @param curPos current position
	 */
	private void populateTable(long curPos) throws IOException {
		if (f_checksumPos >= f_sourceDocument.getLength()) {
			return;
		}
		final byte[] charArray_segment = new byte[DELTA_SEGMENT_SIZE];
		long limit = f_sourceDocument.getLength();
		if (f_checksumPos == 0) {
			if (limit > DELTA_TABLE_WINDOW_SIZE) {
				limit = DELTA_TABLE_WINDOW_SIZE;
			}
		} else { // go with curPos + HALF_WINDOW or curPos - QUARTER_WINDOW
			if ((f_checksumPos - DELTA_TABLE_QUARTER_WINDOW_SIZE) > curPos) {
				return;
			}
			if (limit > (curPos + DELTA_TABLE_HALF_WINDOW_SIZE)) {
				limit = curPos + DELTA_TABLE_HALF_WINDOW_SIZE;
			}
		}
 		while (f_checksumPos + DELTA_SEGMENT_SIZE < limit) {
			f_sourceDocument.copyBytes(charArray_segment, f_checksumPos, DELTA_SEGMENT_SIZE);
			final int sig = stringHash(charArray_segment, 0, charArray_segment.length);
			int intermed = sig >>> DELTA_TABLE_DICTIONARY_SHIFT;
			// Folds the bits above 14 back in, times 3, to bring the 32-bit sum toward the table
			// range.
			int hashCode = (sig & DELTA_TABLE_DICTIONARY_MASK) + (intermed << 1) + intermed;
			// that can still be beyond the table, so we need (one) more adjustment
			intermed = (hashCode >>> DELTA_TABLE_DICTIONARY_SHIFT);
			hashCode = (hashCode & DELTA_TABLE_DICTIONARY_MASK) + (intermed << 1) + intermed;
			if (hashCode >= DELTA_TABLE_DICTIONARY_SIZE) {
				hashCode -= DELTA_TABLE_DICTIONARY_SIZE;
			}
			f_table[hashCode] = f_checksumPos;
			f_table_cksum[hashCode] = sig;
			f_checksumPos += DELTA_SEGMENT_SIZE;
		}
	}	

	
	 // Outline:
     //
     // Roll a DELTA_SEGMENT_SIZE window over the target, keeping its checksum up to date.
     // When the checksum and the bytes match a segment of the source,
     //      extend the match backwards and forwards,
     //      write out any data waiting to be inserted,
     //      and write out a copy of the matched range.
     // Otherwise the byte becomes part of the data waiting to be inserted.
     // Anything left at the end is written out as an insert.
     //
	public void computeXDelta(ContentStorageDelta delta, RandomAccessContentSource source, RandomAccessContentSource target) throws IOException {
        f_sourceDocument = source;
		// keeps track of where we're currently looking in the file
		long curpoint = 0;
		// building a string of data that is unique/doesn't match anything
		long insertLen = 0;
		final byte currentSegment[] = new byte[DELTA_SEGMENT_SIZE];
		if (target.getLength() >= DELTA_SEGMENT_SIZE) {
			target.copyBytes(currentSegment, curpoint, DELTA_SEGMENT_SIZE);
			int adler = stringHash(currentSegment, 0, DELTA_SEGMENT_SIZE);
			while(true) {
				populateTable(curpoint);
				int intermed = adler >>> DELTA_TABLE_DICTIONARY_SHIFT;
				int hashCode = (adler & DELTA_TABLE_DICTIONARY_MASK) + (intermed << 1) + intermed;
				// that can still be beyond the table, so we need (one) more adjustment
				intermed = hashCode >>> DELTA_TABLE_DICTIONARY_SHIFT;
				hashCode = (hashCode & DELTA_TABLE_DICTIONARY_MASK) + (intermed << 1) + intermed;
				if (hashCode >= DELTA_TABLE_DICTIONARY_SIZE)
					hashCode -= DELTA_TABLE_DICTIONARY_SIZE;
				// if table has entry for this checksum and the values for these two blocks match
				final long tablePos = f_table[hashCode];
				// A slot match is checked against the stored checksum and then byte by byte,
				// because different segments can share a slot.
				if(	tablePos != -1
						&& f_table_cksum[hashCode] == adler
	                    && verifyMatch(target, curpoint, tablePos)) {
		            // see if we can move the start of the match back into the data waiting to be inserted
					final long backextend = extendMatchBackwards(target, insertLen, curpoint, tablePos);
					// match length at least DELTA_SEGMENT_SIZE, there may be more after it
					final long forwardextend = extendMatchForwards(target, curpoint, tablePos, DELTA_SEGMENT_SIZE);
					// Bytes claimed by the backward extension are removed from the pending insert,
					// so no byte is emitted twice.
					insertLen -= backextend;
	                if (insertLen > 0) {
	                	delta.addInsertInstruction(target, curpoint - backextend - insertLen, insertLen);
	                	// mark it as zero
	                	insertLen = 0;
	                }
	                // write out where the match starts in the source and how many characters we matched
					delta.addCopyInstruction(tablePos - backextend, backextend + DELTA_SEGMENT_SIZE + forwardextend);
	                // add the length of the matched block to the current byte position in the file
					curpoint += DELTA_SEGMENT_SIZE + forwardextend;
				    if( curpoint + DELTA_SEGMENT_SIZE > target.getLength()) {
				    	break;
				    }
				    target.copyBytes(currentSegment, curpoint, DELTA_SEGMENT_SIZE);
				    // After a copy, the hash is rebuilt from scratch because the window jumped
				    // forward by more than one byte.
				    adler = stringHash(currentSegment, 0, DELTA_SEGMENT_SIZE);
				} else {
			    	// this does the work for searching for the next valid match; inserted data
			    	//  accumulates starting from this position to curpoint.
			    	insertLen++;
			    	curpoint++;
				    if( curpoint + DELTA_SEGMENT_SIZE > target.getLength()) {
				    	break;
				    }
	                /* delete the character we've finished with, push over the others, and add
	                 * a new one.
	                 */
				    final byte oldFirstCharacter = currentSegment[0];
				    target.copyBytes(currentSegment, curpoint, DELTA_SEGMENT_SIZE);
					// we'll never hit the end of the file due to the check above
					//  to make sure we're not walking off the edge of the document - we're
					//  always requesting string length DELTA_SEGMENT_SIZE.
					adler = updateHash(adler, oldFirstCharacter, currentSegment[DELTA_SEGMENT_SIZE - 1]);
		    	}
			}
		}
		final long targetLength = target.getLength();
		// Flushes pending unmatched bytes together with any tail shorter than a segment.
		if ( (insertLen > 0) || (targetLength > curpoint) ) {
			delta.addInsertInstruction(target,  curpoint - insertLen, targetLength - curpoint + insertLen);
		}
	}
	
 	public boolean verifyMatch(RandomAccessContentSource _targetDoc, long targetPoint, long sourcePoint) throws IOException {
		final byte [] targetSegment = new byte [DELTA_SEGMENT_SIZE];
		_targetDoc.copyBytes(targetSegment, targetPoint, DELTA_SEGMENT_SIZE);
		final byte [] sourceSegment = new byte[DELTA_SEGMENT_SIZE];
		f_sourceDocument.copyBytes(sourceSegment, sourcePoint, DELTA_SEGMENT_SIZE);
		for (int segmentIndex = 0; segmentIndex < DELTA_SEGMENT_SIZE; segmentIndex++)
			if(targetSegment[segmentIndex] != sourceSegment[segmentIndex])
				return false;
		return true;
	}
 	
 	/**
 	 * Stops at the start of the pending insert or of the source, whichever comes first, and
 	 * returns how many preceding bytes also match.
 	 */
 	public long extendMatchBackwards(RandomAccessContentSource _targetDoc, long insertLen, long curPoint, long matchPoint) throws IOException {
 		long size = 0;
 		while (insertLen != 0 && matchPoint != 0) {
 			insertLen--;
 			matchPoint--;
 			curPoint--;
 			if(_targetDoc.getByte(curPoint) != f_sourceDocument.getByte(matchPoint)) {
 				break;
 			}
 			size++;
 		}
 		return size;
 	}
 	
    /**
     * Extends a delta match forward if there are any more matching characters in the data
     * @param _targetDoc the destination document 
     * @param targetMatchPoint the point in the destination document where the current match starts
     * @param sourceMatchPoint the point in the source document where the current match starts
     * @param matchlen the length of the current match
     * @return the number of chars by which this match can be extended.
     */
 	public long extendMatchForwards(RandomAccessContentSource _targetDoc, long targetMatchPoint, long sourceMatchPoint, int matchlen) throws IOException {
 		final long targetLength = _targetDoc.getLength();
 		final long sourceLength = f_sourceDocument.getLength();
 		long extensionLength = 0;
 		// Stops at the end of either document or at the first differing byte.
 		while(targetMatchPoint + matchlen + extensionLength < targetLength 
 			 	&& sourceMatchPoint + matchlen + extensionLength < sourceLength
 				&& _targetDoc.getByte(targetMatchPoint + matchlen + extensionLength) == f_sourceDocument.getByte(sourceMatchPoint + matchlen + extensionLength)) {
 			extensionLength++;
 		}
 		return extensionLength;	
 	}


}

package com.ibm.team.scm.service.internal.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Delta compression of stored content: a delta rebuilds the target exactly from its base. */
public class ContentStorageDeltaTest {
    private static final File TMP = new File(System.getProperty("java.io.tmpdir"));

    private static byte[] random(int length, long seed) {
        byte[] b = new byte[length];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Computes the delta of target from base, checks both ways of applying it, returns its length. */
    private static long roundTrip(byte[] base, byte[] target) throws Exception {
        ByteArrayContentSource baseSource = new ByteArrayContentSource(base);
        ContentStorageDelta delta = ContentStorageDelta.computeDelta(baseSource, new ByteArrayContentSource(target), TMP);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ContentStorageDelta.apply(baseSource, delta.getDeltaInputStream(), out);
            assertArrayEquals(target, out.toByteArray());
            try (InputStream in = ContentStorageDelta.getUncompressedStream(baseSource, delta.getDeltaInputStream())) {
                assertEquals(Math.min(1000, target.length), in.skip(1000));
                assertArrayEquals(Arrays.copyOfRange(target, Math.min(1000, target.length), target.length), in.readAllBytes());
            }
            return delta.getLength();
        } finally {
            delta.dispose();
        }
    }

    @Test
    public void editedContentIsRebuiltFromSmallDelta() throws Exception {
        // larger than the 128K window over the base, edits on both sides of it
        byte[] base = random(300000, 1);
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        target.write(base, 0, 1000);
        target.write(random(50, 2));
        target.write(base, 1000, 199000);
        target.write(base, 250000, 40000);
        target.write(base, 10, 7);
        byte[] t = target.toByteArray();
        t[150000] ^= 1;
        assertTrue(roundTrip(base, t) < 500);
    }

    @Test
    public void skipWithinCopyReadsOnFromTheSkippedPosition() throws Exception {
        byte[] base = random(5000, 6);
        byte[] target = Arrays.copyOf(base, 5000);
        target[4000] ^= 1;
        ByteArrayContentSource baseSource = new ByteArrayContentSource(base);
        ContentStorageDelta delta = ContentStorageDelta.computeDelta(baseSource, new ByteArrayContentSource(target), TMP);
        try (InputStream in = ContentStorageDelta.getUncompressedStream(baseSource, delta.getDeltaInputStream())) {
            // the first instruction copies the unchanged start of the base
            assertEquals(100, in.skip(100));
            assertArrayEquals(Arrays.copyOfRange(target, 100, target.length), in.readAllBytes());
        } finally {
            delta.dispose();
        }
    }

    @Test
    public void unrelatedShortAndEmptyContentIsRebuilt() throws Exception {
        // all insert, longer than the in-memory buffer of the delta so it goes through a file
        assertTrue(roundTrip(random(5000, 3), random(20000, 4)) > 20000);
        roundTrip(random(100, 5), Arrays.copyOf(random(100, 5), 9));
        roundTrip(random(100, 5), new byte[0]);
    }

    @Test
    public void onlyCanonicalLengthsAndWholeInstructionsAreRead() throws Exception {
        // copy bit, continuation bit, low bits 5; then 2 << 6
        assertEquals(133, ContentStorageDelta.readBitPlusLong(0xC5, new ByteArrayInputStream(new byte[] { 2 })));
        assertEquals(300, ContentStorageDelta.readLong(new ByteArrayInputStream(new byte[] { (byte) 0xAC, 2 })));
        // a trailing zero byte is not the canonical form
        assertNotCanonical(() -> ContentStorageDelta.readBitPlusLong(0x41, new ByteArrayInputStream(new byte[] { 0 })));
        assertNotCanonical(() -> ContentStorageDelta.readLong(new ByteArrayInputStream(new byte[] { (byte) 0x81, 0 })));
        try {
            // an insert of 5 bytes that holds only 2
            ContentStorageDelta.apply(new ByteArrayContentSource(new byte[0]),
                    new ByteArrayInputStream(new byte[] { 5, 'a', 'b' }), new ByteArrayOutputStream());
            fail();
        } catch (EOFException expected) {
            // the delta ends inside an instruction
        }
    }

    private interface Read {
        long run() throws Exception;
    }

    private static void assertNotCanonical(Read read) throws Exception {
        try {
            read.run();
            fail();
        } catch (IllegalStateException expected) {
            // rejected
        }
    }

    @Test
    public void compressionMethodsKeepTheirStoredValues() {
        for (CompressionMethod m : CompressionMethod.values()) {
            assertEquals(m, CompressionMethod.getCompressionMethod(m.columnValue()));
        }
        assertEquals(CompressionMethod.DELTA, CompressionMethod.getCompressionMethod(1));
        try {
            CompressionMethod.getCompressionMethod(4);
            fail();
        } catch (IllegalArgumentException expected) {
            // no such stored value
        }
    }
}

/*
 * Builds InputStreamContentSource over a stream that yields at most 1000 bytes a read. One test
 * checks reads at random offsets and lengths against the stream's bytes, and that
 * writeStreamToFile gives back the whole stream after a partial read. The other computes a delta
 * between two such sources, applies it over a third source of the base bytes, and requires the
 * rebuilt target to match and the delta to stay under 100 bytes. Sources are closed and the delta
 * disposed in finally blocks.
 */
package com.ibm.team.scm.service.internal.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Large content is read once from its stream and spilled to a temporary file, yet a delta reads it
 * at any offset, forwards and backwards.
 */
public class InputStreamContentSourceTest {
    private static final File TMP = new File(System.getProperty("java.io.tmpdir"));
    private static final byte[] DATA = new byte[100000];
    static {
        // A fixed seed gives the same 100000 bytes on every run.
        new Random(7).nextBytes(DATA);
    }

    /** A stream that hands out at most 1000 bytes a read, as a network stream may. */
    private static InputStreamContentSource source(byte[] data) {
        InputStream in = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Caps each read at 1000 bytes, so the source must read repeatedly to fill a
                // larger request.
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        try {
            return new InputStreamContentSource(TMP, in, data.length);
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so the helper needs no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void randomReadsAnswerTheStreamBytes() throws Exception {
        InputStreamContentSource source = source(DATA);
        Random random = new Random(8);
        try {
            for (int i = 0; i < 2000; i++) {
                // Every tenth read asks for up to 40000 bytes, the others up to 100; lengths start
                // at 1.
                int length = random.nextInt(i % 10 == 0 ? 40000 : 100) + 1;
                // The bound keeps offset + length within DATA: a length of 100 allows offsets 0 to
                // 99900.
                int offset = random.nextInt(DATA.length - length + 1);
                assertArrayEquals("at " + offset, Arrays.copyOfRange(DATA, offset, offset + length), source.getBytes(offset, length));
                assertEquals(DATA[offset], source.getByte(offset));
            }
        } finally {
            source.close();
        }
        source = source(DATA);
        // A middle block is read first, so the file written next must still hold the stream from
        // offset 0.
        source.getBytes(50000, 10);
        File file = source.writeStreamToFile();
        try {
            assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        } finally {
            file.delete();
        }
    }

    @Test
    public void deltaBetweenStreamedSourcesRebuildsTheTarget() throws Exception {
        InputStreamContentSource base = source(DATA);
        byte[] target = DATA.clone();
        // Flips one bit at offset 70000; the target differs from DATA only there.
        target[70000] ^= 1;
        InputStreamContentSource targetSource = source(target);
        ContentStorageDelta delta = ContentStorageDelta.computeDelta(base, targetSource, TMP);
        // The delta is applied over a third source of the base bytes, not over the one it was
        // computed from.
        InputStreamContentSource applyBase = source(DATA);
        // A one-bit change must give a delta under 100 bytes.
        assertTrue(delta.getLength() < 100);
        try (InputStream in = ContentStorageDelta.getUncompressedStream(applyBase, delta.getDeltaInputStream())) {
            assertArrayEquals(target, in.readAllBytes());
        } finally {
            delta.dispose();
            base.close();
            targetSource.close();
            applyBase.close();
        }
    }
}

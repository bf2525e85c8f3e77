/*
 * Checks the binary form and value rules of a codec description. A helper builds instances through
 * an anonymous subclass and sets their type, id and config. The round trip serializes into a byte
 * array at an offset and parses the bytes into a fresh instance. The tests then compare the exact
 * bytes and the equality, hash and deep-copy results.
 */
package com.quatavik.callmy.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.gocoder.sdk.support.wmstransport.wms.media.model.MediaCodecInfoBase;

import java.util.Arrays;

import org.junit.Test;

public class CodecInfoTest {

    private static MediaCodecInfoBase info(int type, int codecId, byte[] config) {
        MediaCodecInfoBase info = new MediaCodecInfoBase() {
        };
        info.setType(type);
        info.setCodecId(codecId);
        info.setCodecConfig(config);
        return info;
    }

    /**
     * Serialize must return the offset just past what it wrote, which must equal start plus
     * getSerializeSize. Given the same start and end, deserialize must consume exactly that range.
     */
    private static MediaCodecInfoBase roundTrip(MediaCodecInfoBase info, byte[] buf, int start) {
        int end = info.serialize(buf, start);
        assertEquals(start + info.getSerializeSize(), end);
        MediaCodecInfoBase back = info(0, 0, null);
        assertEquals(end, back.deserialize(buf, start, end));
        return back;
    }

    /** Job 23: serialize writes version, big-endian type and id, a 3-byte length and the config; deserialize reads them back. */
    @Test
    public void serializesAndReadsBack() {
        MediaCodecInfoBase audio = info(8, 0x0102A0FF, new byte[]{0x12, 0x10, (byte) 0xff});
        // Two spare bytes before the record show that serialize honours the start offset and
        // leaves those bytes at zero. The record is 12 header bytes plus the 3 config bytes, 15 in
        // all.
        byte[] buf = new byte[2 + audio.getSerializeSize()];
        MediaCodecInfoBase back = roundTrip(audio, buf, 2);
        assertArrayEquals(new byte[]{0, 0, 2, 0, 0, 0, 8, 1, 2, (byte) 0xa0, (byte) 0xff, 0, 0, 3, 0x12, 0x10, (byte) 0xff}, buf);
        assertTrue(back.equals(audio));
        assertEquals(audio.hashCode(), back.hashCode());
        assertTrue(back.isAudio());

        // Negative numbers and a config longer than two length bytes hold survive the trip.
        byte[] config = new byte[70000];
        config[69999] = 7;
        MediaCodecInfoBase video = info(9, -2, config);
        buf = new byte[video.getSerializeSize()];
        back = roundTrip(video, buf, 0);
        // Only the 12 header bytes are compared. The length 70000 is 0x011170, written as 1, 0x11,
        // 0x70, and the id -2 is written as its two's complement, 0xFFFFFFFE.
        assertArrayEquals(new byte[]{2, 0, 0, 0, 9, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe, 1, 0x11, 0x70}, Arrays.copyOf(buf, 12));
        assertEquals(-2, back.getCodecId());
        assertTrue(back.equals(video) && back.isVideo());

        // No config: a zero length, and none read back.
        back = roundTrip(info(8, 3, null), new byte[12], 0);
        assertNull(back.getCodecConfig());
        assertTrue(back.equals(info(8, 3, null)));
    }

    /** Job 23: equals compares type, id and config contents; deepCopy copies the config array. */
    @Test
    public void equalsAndDeepCopy() {
        MediaCodecInfoBase a = info(8, 5, new byte[]{1, 2, 3});
        assertTrue(a.equals(info(8, 5, new byte[]{1, 2, 3})));
        assertEquals(a.hashCode(), info(8, 5, new byte[]{1, 2, 3}).hashCode());
        assertFalse(a.equals(info(8, 5, new byte[]{1, 2, 4})));
        assertFalse(a.equals(info(9, 5, new byte[]{1, 2, 3})));
        assertFalse(a.equals(info(8, 6, new byte[]{1, 2, 3})));
        assertFalse(a.equals((MediaCodecInfoBase) null));

        MediaCodecInfoBase copy = info(0, 0, null);
        copy.deepCopy(a);
        assertTrue(copy.equals(a));
        // The copy's first byte stays at 1 after the source array changes, which holds only if
        // deepCopy cloned the array instead of sharing it.
        a.getCodecConfig()[0] = 9;
        assertEquals(1, copy.getCodecConfig()[0]);
        // Copying from an instance with no config must clear the array copied earlier.
        copy.deepCopy(info(9, 1, null));
        assertNull(copy.getCodecConfig());
    }
}

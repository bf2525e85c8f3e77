/*
 * Holds a codec description (type, codec id, optional config bytes) and converts it to and from a
 * flat byte layout. getSerializeSize gives the exact byte count serialize writes, so callers size
 * the buffer with it first. deserialize reads the same layout back and returns the offset just
 * past it, so several records can be read in sequence. Equality and hashing use type, codec id and
 * config contents, and ignore version.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.wms.media.model;

import com.lanteza.gocoder.sdk.support.wmstransport.util.BufferUtils;

import java.util.Arrays;

/**
 * MediaCodecInfoBase: 코덱 정보 base 클래스
 */
public abstract class MediaCodecInfoBase implements IMediaCodecInfo {

    /**
     * Set only by deserialize from the leading byte; serialize always writes 2 here instead of
     * this value.
     */
    protected int version = -1;
    protected int type = -1;
    protected int codecId = -1;
    /**
     * Null means no config; the setter and getter share this array reference without copying.
     */
    protected byte[] codecConfig = null;

    // Grab class properties data
    public void deepCopy(MediaCodecInfoBase mediaCodecInfo) {
        // version is not copied, and the config array is cloned so later changes to the source's
        // bytes do not reach this copy.
        type = mediaCodecInfo.type;
        codecId = mediaCodecInfo.codecId;
        codecConfig = null;
        if (mediaCodecInfo.codecConfig != null) {
            codecConfig = new byte[mediaCodecInfo.codecConfig.length];
            System.arraycopy(mediaCodecInfo.codecConfig, 0, codecConfig, 0, codecConfig.length);
        }
    }

    public boolean equals(MediaCodecInfoBase mediaCodecInfo) {
        if (mediaCodecInfo == null) return false;
        return (type == mediaCodecInfo.type && codecId == mediaCodecInfo.codecId &&
                Arrays.equals(codecConfig, mediaCodecInfo.codecConfig));
    }

    // Collections call this one, so equal infos match as hashCode says they do
    @Override
    public boolean equals(Object o) {
        return (o instanceof MediaCodecInfoBase) && equals((MediaCodecInfoBase) o);
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields equals compares, so infos that are equal give equal hashes.
        int result = 17;
        result = 31 * result + type;
        result = 31 * result + codecId;
        result = 31 * result + Arrays.hashCode(codecConfig);
        return result;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public boolean isAudio() {
        return (type == 8);
    }

    public boolean isVideo() {
        return (type == 9);
    }

    public int getCodecId() {
        return codecId;
    }

    public void setCodecId(int codecId) {
        this.codecId = codecId;
    }

    public byte[] getCodecConfig() {
        return codecConfig;
    }

    public void setCodecConfig(byte[] codecConfig) {
        this.codecConfig = codecConfig;
    }

    public String toCodecsStr() {
        return "unknown";
    }

    // Serialization and deserialization
    public int getSerializeSize() {
        // For a 10-byte config this is 1 + 4 + 4 + 3 + 10 = 22 bytes.
        int size = 0;
        size += Byte.BYTES;                // version
        size += Integer.BYTES;             // type
        size += Integer.BYTES;             // codec id
        size += 3;                              // config length
        if (codecConfig != null) size += codecConfig.length;
        return size;
    }

    public int serialize(byte[] buf, int start) {
        // buf needs getSerializeSize() free bytes from start; with start 5 and a 10-byte config,
        // this returns 27.
        int p = start;

        // version
        buf[p] = 2;
        p++;

        // type
        BufferUtils.intToByteArray(type, buf, p, Integer.BYTES);
        p += Integer.BYTES;

        // id
        BufferUtils.intToByteArray(codecId, buf, p, Integer.BYTES);
        p += Integer.BYTES;

        // config
        if (codecConfig != null) {
            // The length takes three bytes, so it can hold lengths up to 16777215.
            BufferUtils.intToByteArray(codecConfig.length, buf, p, 3);
            p += 3;
            System.arraycopy(codecConfig, 0, buf, p, codecConfig.length);
            p += codecConfig.length;
        } else {
            BufferUtils.intToByteArray(0, buf, p, 3);
            p += 3;
        }
        return p;
    }

    /**
     * 시리얼라이징된 데이터로부터 인스턴스로 역변환
     */
    public int deserialize(byte[] buf, int sp, int ep) {

        int p = sp;
        int len;

        // version
        version = buf[p];
        p++;

        // type
        type = (int) BufferUtils.byteArrayToInt(buf, p, Integer.BYTES);
        p += Integer.BYTES;

        // id
        codecId = (int) BufferUtils.byteArrayToInt(buf, p, Integer.BYTES);
        p += Integer.BYTES;

        // config
        len = (int) BufferUtils.byteArrayToInt(buf, p, 3);
        p += 3;
        // A zero length, including one written for an empty config array, reads back as null.
        if (len > 0) {
            codecConfig = new byte[len];
            System.arraycopy(buf, p, codecConfig, 0, len);
            p += len;
        } else {
            codecConfig = null;
        }

        return p;
    }

}

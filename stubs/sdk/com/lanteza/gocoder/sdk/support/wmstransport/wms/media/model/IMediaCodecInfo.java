// Stand-in for the GoCoder streaming SDK's IMediaCodecInfo, written for this project: the
// serialization that MediaCodecInfoBase implements.
package com.lanteza.gocoder.sdk.support.wmstransport.wms.media.model;

public interface IMediaCodecInfo {

    int getSerializeSize();

    int serialize(byte[] buf, int start);

    int deserialize(byte[] buf, int sp, int ep);
}

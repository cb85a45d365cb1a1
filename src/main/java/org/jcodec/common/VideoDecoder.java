/*
 * Declares how to probe byte-buffer data and decode one picture from it.
 */
package org.jcodec.common;

import java.nio.ByteBuffer;

import org.jcodec.common.model.Picture;

public interface VideoDecoder {

    public int probe(ByteBuffer data);

    Picture decodeFrame(ByteBuffer data, int[][] buffer);
}

/*
 * Describes one media packet by its bytes, length, timestamp, duration, keyframe flag and frame
 * number.
 */
package org.jcodec.movtool.streaming;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface VirtualPacket {

    public ByteBuffer getData() throws IOException;

    public int getDataLen();

    public double getPts();

    public double getDuration();

    public boolean isKeyframe();

    public int getFrameNo();
}

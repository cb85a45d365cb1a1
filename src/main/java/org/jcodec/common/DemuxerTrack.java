/*
 * Describes a track that returns successive packets and can jump by frame index or by seconds.
 */
package org.jcodec.common;

import java.io.IOException;

import org.jcodec.common.model.Packet;

public interface DemuxerTrack {

    public Packet nextFrame() throws IOException;

    public boolean gotoFrame(long frameNo);

    public long getCurFrame();

    public void seek(double seconds);
}

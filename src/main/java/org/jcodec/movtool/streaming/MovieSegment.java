/*
 * Describes a numbered piece of movie data with its position, its length and its bytes.
 */
package org.jcodec.movtool.streaming;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface MovieSegment {

    public ByteBuffer getData() throws IOException;

    public int getNo();
    
    public long getPos();

    public int getDataLen();
}

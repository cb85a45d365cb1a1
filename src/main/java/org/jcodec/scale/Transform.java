/*
 * Declares a conversion that writes a transformed source picture into a destination picture.
 */
package org.jcodec.scale;

import org.jcodec.common.model.Picture;

public interface Transform {
    void transform(Picture src, Picture dst);
}

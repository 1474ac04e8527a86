// Stand-in for AndEngine's Line, without rendering: an entity spanning the box between its two end
// points (the line width only matters for drawing).
package org.andengine.entity.primitive;

import org.andengine.entity.Entity;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Line extends Entity {
    public Line(float pX1, float pY1, float pX2, float pY2, float pLineWidth,
            VertexBufferObjectManager pVertexBufferObjectManager) {
        super((pX1 + pX2) / 2, (pY1 + pY2) / 2, Math.abs(pX2 - pX1), Math.abs(pY2 - pY1));
    }
}

// Stand-in for AndEngine's VertexBufferObjectManager. Nothing is rendered here, so it holds no
// buffers; it is only handed to the entities as in AndEngine.
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}

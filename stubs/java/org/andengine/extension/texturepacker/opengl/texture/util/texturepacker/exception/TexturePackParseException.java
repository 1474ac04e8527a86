// Stand-in for AndEngine's TexturePackParseException: a texture pack could not be read.
package org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception;

import org.xml.sax.SAXException;

public class TexturePackParseException extends SAXException {
    private static final long serialVersionUID = 1L;

    public TexturePackParseException(String pMessage) {
        super(pMessage);
    }

    public TexturePackParseException(Exception pException) {
        super(pException);
    }
}

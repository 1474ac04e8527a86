// Stand-in for AndEngine's TexturePackLoader: reads a TexturePacker "AndEngine" XML asset
// (<texture> with <textureregion> children) into a TexturePack. The image named by the texture's
// file attribute must exist; its pixels are not read, the regions carry the sizes.
package org.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.andengine.opengl.texture.Texture;
import org.andengine.opengl.texture.TextureManager;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TexturePackLoader {
    private static final String[] TEXTURE_ATTRIBUTES = {"pixelformat", "minfilter", "magfilter", "wraps", "wrapt",
            "premultiplyalpha"};
    private static final String[] REGION_ATTRIBUTES = {"rotated", "trimmed", "srcx", "srcy", "srcwidth",
            "srcheight"};

    private final TextureManager mTextureManager;
    private final String mAssetBasePath;

    public TexturePackLoader(TextureManager pTextureManager, String pAssetBasePath) {
        mTextureManager = pTextureManager;
        mAssetBasePath = pAssetBasePath;
    }

    public TexturePack loadFromAsset(AssetManager pAssetManager, String pAssetPath)
            throws TexturePackParseException {
        try (InputStream in = pAssetManager.open(mAssetBasePath + pAssetPath)) {
            PackHandler handler = new PackHandler(pAssetManager);
            // Not namespace aware, so elements are matched on their qualified names.
            SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
            if (handler.mTexture == null) {
                throw new TexturePackParseException("No <texture> in " + pAssetPath);
            }
            return new TexturePack(handler.mTexture, handler.mLibrary);
        } catch (TexturePackParseException e) {
            throw e;
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new TexturePackParseException(e);
        }
    }

    private class PackHandler extends DefaultHandler {
        private final AssetManager mAssetManager;
        private final TexturePackTextureRegionLibrary mLibrary = new TexturePackTextureRegionLibrary();
        private Texture mTexture;

        PackHandler(AssetManager pAssetManager) {
            mAssetManager = pAssetManager;
        }

        @Override
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes)
                throws SAXException {
            try {
                if ("texture".equals(pQName) && mTexture == null) {
                    intAttribute(pAttributes, "version");
                    String type = attribute(pAttributes, "type");
                    // Only the bitmap type is accepted here, while AndEngine's loader also reads
                    // the pvr, pvrgz and pvrccz texture types.
                    if (!"bitmap".equals(type)) {
                        throw new TexturePackParseException("Unsupported texture type: " + type);
                    }
                    // These attributes are only checked for presence, while AndEngine builds the
                    // texture's pixel format, filtering, wrapping and alpha options from them.
                    requireAttributes(pAttributes, TEXTURE_ATTRIBUTES);
                    String path = mAssetBasePath + attribute(pAttributes, "file");
                    mAssetManager.open(path).close();
                    mTexture = new Texture(mTextureManager, path);
                } else if ("textureregion".equals(pQName) && mTexture != null) {
                    // Rotated, trimmed and the source rectangle are only required here and never
                    // reach the region, while AndEngine's regions keep them and draw a rotated
                    // region turned back.
                    requireAttributes(pAttributes, REGION_ATTRIBUTES);
                    mLibrary.put(new TexturePackerTextureRegion(mTexture, intAttribute(pAttributes, "x"),
                            intAttribute(pAttributes, "y"), intAttribute(pAttributes, "width"),
                            intAttribute(pAttributes, "height"), intAttribute(pAttributes, "id"),
                            attribute(pAttributes, "src")));
                } else {
                    throw new TexturePackParseException("Unexpected start tag: '" + pQName + "'");
                }
            } catch (IOException | IllegalArgumentException e) {
                throw new TexturePackParseException(e);
            }
        }

        private void requireAttributes(Attributes pAttributes, String[] pNames) throws TexturePackParseException {
            for (String name : pNames) {
                attribute(pAttributes, name);
            }
        }

        private String attribute(Attributes pAttributes, String pName) throws TexturePackParseException {
            String value = pAttributes.getValue(pName);
            if (value == null) {
                throw new TexturePackParseException("Missing attribute '" + pName + "'");
            }
            return value;
        }

        private int intAttribute(Attributes pAttributes, String pName) throws TexturePackParseException {
            return Integer.parseInt(attribute(pAttributes, pName));
        }
    }
}

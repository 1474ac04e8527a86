package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.utils.BitmapCacheUtil;
import com.telsatia.lib.ws.request.WSRequest;

/**
 * An image view that shows an image from the service: from the cache when it holds the URL, else
 * downloaded (then cached). Until then, and when the download fails, it keeps what it showed.
 */
public class AsyncImageView extends ImageView implements WSRequest.IWSRequestCallback {

    private WSRequest mRequest;
    private BitmapCacheUtil mCache;
    private String mUrl;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the image at the URL. A later fetch replaces an earlier one still loading, as when a
     * list reuses the view for another row. An empty URL changes nothing.
     */
    public void fetch(String url, YGApplication app) {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        if (url == null || url.length() == 0) {
            return;
        }
        mUrl = url;
        mCache = new BitmapCacheUtil(app);
        Bitmap bitmap = mCache.getCacheImage(url);
        if (bitmap != null) {
            setImageBitmap(bitmap);
            return;
        }
        mRequest = app.getRequestFactory().createRequestGetImage(this, url);
        mRequest.submit();
    }

    @Override
    public void receivedResponse(WSRequest request) {
        mRequest = null;
        if (request.getResult() instanceof byte[]) {
            byte[] data = (byte[]) request.getResult();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                mCache.setCacheImage(mUrl, data);
                setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void receivedError(WSRequest request) {
        mRequest = null;
    }
}

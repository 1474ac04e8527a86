package com.telsatia.lib.ws.request;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One call to the platform's web service. It is sent off the UI thread and answers on it:
 * receivedResponse on HTTP 200 with a readable body, receivedError otherwise.
 */
public class WSRequest {

    public interface IWSRequestCallback {
        void receivedResponse(WSRequest request);

        void receivedError(WSRequest request);
    }

    /** The status reported when no connection could be made. */
    public static final int STATUS_CONNECTION_ERROR = 1001;

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private volatile IWSRequestCallback mCallback;
    private final URI mURI;
    private final JSONObject mBody;
    private volatile boolean mCancelled;
    private Object mResult;
    private int mResultStatusCode;

    /**
     * @param body the JSON posted, or null for a GET
     */
    public WSRequest(IWSRequestCallback callback, URI uri, JSONObject body) {
        mCallback = callback;
        mURI = uri;
        mBody = body;
    }

    public URI getURI() {
        return mURI;
    }

    public Object getResult() {
        return mResult;
    }

    public int getResultStatusCode() {
        return mResultStatusCode;
    }

    public void cancel() {
        mCancelled = true;
    }

    public void submit() {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ok = send();
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IWSRequestCallback callback = mCallback;
                        if (mCancelled || callback == null) {
                            return;
                        }
                        if (ok) {
                            callback.receivedResponse(WSRequest.this);
                        } else {
                            callback.receivedError(WSRequest.this);
                        }
                    }
                });
            }
        });
    }

    private boolean send() {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) mURI.toURL().openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (mBody != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(mBody.toString().getBytes("UTF-8"));
                out.close();
            }
            mResultStatusCode = conn.getResponseCode();
        } catch (Exception e) {
            mResultStatusCode = STATUS_CONNECTION_ERROR;
            return false;
        }
        try {
            if (mResultStatusCode != HttpURLConnection.HTTP_OK) {
                return false;
            }
            byte[] data = readAll(conn.getInputStream());
            String type = conn.getContentType();
            if (type != null && type.startsWith("image/")) {
                mResult = data;
            } else {
                String text = new String(data, "UTF-8").trim();
                mResult = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // Friends manager: a request can be detached from its caller, which then hears nothing more

    public void setCallback(IWSRequestCallback callback) {
        mCallback = callback;
    }
}

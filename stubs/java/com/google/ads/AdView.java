// Stand-in for the old AdMob SDK's AdView. No ad network is reached: each loadAd tells the
// listener, on the main thread, that no ad came (INVALID_REQUEST without an ad unit id, else
// NO_FILL). stopLoading drops an answer not given yet.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private final String mAdUnitId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;
    private Runnable mPending;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        stopLoading();
        final AdRequest.ErrorCode error = mAdUnitId == null || mAdUnitId.length() == 0
                ? AdRequest.ErrorCode.INVALID_REQUEST : AdRequest.ErrorCode.NO_FILL;
        mPending = new Runnable() {
            public void run() {
                mPending = null;
                if (mListener != null) {
                    mListener.onFailedToReceiveAd(AdView.this, error);
                }
            }
        };
        mHandler.post(mPending);
    }

    public void stopLoading() {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
            mPending = null;
        }
    }
}

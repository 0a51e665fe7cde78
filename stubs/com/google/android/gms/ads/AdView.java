// Stand-in for Google Mobile Ads' AdView: a banner view that keeps its ad unit id and size. There is
// no ad network here, so loadAd shows nothing but a plain solid bar of the banner's size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;

public class AdView extends View {
    private String mAdUnitId;
    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        // Replaces any earlier id; the real AdView throws IllegalStateException when it is set
        // twice.
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        // Replaces any earlier size; the real AdView throws IllegalStateException when it is set
        // twice.
        mAdSize = adSize;
    }

    public void loadAd(AdRequest request) {
    }

    // A full width (-1) takes the screen's width; an automatic height (-2) is a smart banner's:
    // 32 dp on screens up to 400 dp high, 50 dp up to 720 dp, 90 dp above.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenHeightDp = metrics.heightPixels / metrics.density;
        int width = mAdSize.mWidth == -1 ? metrics.widthPixels : Math.round(mAdSize.mWidth * metrics.density);
        int heightDp = mAdSize.mHeight != -2 ? mAdSize.mHeight
                : screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), Math.round(heightDp * metrics.density));
    }
}

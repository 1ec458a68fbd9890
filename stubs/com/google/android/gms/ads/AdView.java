// Stand-in for Google Mobile Ads' banner view: a grey placeholder that keeps the last request and
// loads nothing from any network. Once destroyed, it takes no more requests.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest adRequest;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBDBDBD);
    }

    public void loadAd(AdRequest adRequest) {
        if (!destroyed)
            this.adRequest = adRequest;
    }

    /** The request last loaded, or null. */
    public AdRequest getAdRequest() {
        return adRequest;
    }

    /**
     * Empty here; the real AdView pauses and resumes its ad activity.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        adRequest = null;
    }
}

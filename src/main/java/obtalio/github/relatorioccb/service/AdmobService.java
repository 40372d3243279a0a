package obtalio.github.relatorioccb.service;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobService {

    /**
     * Puts a banner into the container, unless the user has bought the removal of ads
     * @param activity screen holding the container
     * @param adContainerId id of the container (R.id.ad_layout)
     * @param sessionApp session with the purchases of the user
     * @param asyncResponseBoolean receives true when the banner is shown
     */
    public void admob(Activity activity, int adContainerId, SessionApplication sessionApp, AsyncResponseBoolean asyncResponseBoolean) {
        ViewGroup adContainer = activity.findViewById(adContainerId);

        if (sessionApp.isNoAds()) {
            adContainer.setVisibility(View.GONE);
            asyncResponseBoolean.processFinish(false);
            return;
        }

        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);

        adContainer.removeAllViews();
        adContainer.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getAdHeight(activity)));
        adContainer.setVisibility(View.VISIBLE);

        asyncResponseBoolean.processFinish(true);
    }

    /**
     * Height of the banner
     * @return height in pixels
     */
    public int getAdHeight(Context context) {
        return AdSize.BANNER.getHeightInPixels(context);
    }
}

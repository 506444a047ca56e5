package com.peldalio.fuelbook.fragment;

import android.view.View;

import com.peldalio.fuelbook.ServiceActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookcore.ui.view.AdView;
import com.peldalio.fuelbookshared.controller.AnnouncementController;
import com.peldalio.fuelbookshared.model.TMAnnouncement;

/**
 * A fragment whose layout holds the house-ad view (R.id.ad_view). It shows the current stored
 * announcement there; a tap goes to the activity's announcement listener.
 */
public class AdFragment extends FBBaseFragment {

    private AdView adView;

    /** Finds the ad view in the fragment's layout and shows the current announcement in it. */
    protected void bindAdUI(View root) {
        adView = (AdView) root.findViewById(R.id.ad_view);
        updateAdView();
    }

    public void hideAd() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    public void updateAdView() {
        if (adView == null) {
            return;
        }
        AnnouncementController.StoredAnnouncement stored = AnnouncementController.getLastAnnouncement();
        if (stored == null || stored.isExpired()) {
            hideAd();
            return;
        }
        TMAnnouncement announcement = new TMAnnouncement();
        announcement.setName(stored.getName());
        announcement.setDetails(stored.getDetails());
        announcement.setUrlForBanner(emptyToNull(stored.getBannerUrl()));
        announcement.setUrlForBannerLarge(emptyToNull(stored.getBannerLargeUrl()));
        adView.setAnnouncement(announcement);
        // The activity's listener reads the announcement from the tag.
        adView.setTag(stored);
        if (getActivity() instanceof ServiceActivity) {
            adView.setOnClickListener(((ServiceActivity) getActivity())._announcementListener);
        }
        adView.setVisibility(View.VISIBLE);
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}

/*
 * Turns the coupon list into a two-cell feed: getItemViewType picks the video cell for a coupon
 * with a video, otherwise the buy cell. Binding names each shared view by its kind plus the
 * adapter position. The click handler reads those names back to build the view/name pairs it hands
 * to the listener. A video tap asks the listener to mute the other cells first, and a buy tap
 * first hides the cell's non-moving parts.
 */
package com.peldalio.fuelbook.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.viewholder.LiveMarketFeedBuyViewHolder;
import com.peldalio.fuelbook.adapters.viewholder.LiveMarketFeedVideoViewHolder;
import com.peldalio.fuelbook.adapters.viewholder.TMCouponViewHolder;

import java.util.ArrayList;

/**
 * The live market's shopping feed: a buy cell per coupon, a video cell when the coupon has a
 * video. A tap hands the coupon, its shared views (named as the inspect screens name them) and
 * its position to the listener; a video tap first asks the listener to mute the other cells.
 */
public class LiveMarketFeedAdapter extends CouponListAdapter<TMCouponViewHolder> {

    /**
     * These view-type ids must stay distinct, since onCreateViewHolder chooses the layout by
     * comparing against VIDEO.
     */
    private static final int BUY = 0;
    private static final int VIDEO = 1;

    public interface onMuteListener extends SpecialsAdapter.OnCouponClickedListener {
        void muteOtherViews(int targetPosition);
    }

    private onMuteListener listener;

    public void setListener(onMuteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-null video selects the video layout; e.g. a coupon at position 2 with a null
        // video gets BUY (0).
        return coupons.get(position).getVideo() != null ? VIDEO : BUY;
    }

    @NonNull
    @Override
    public TMCouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType comes from getItemViewType, so the holder class matches the coupon, and the
        // click handler's instanceof check relies on that.
        final TMCouponViewHolder holder = viewType == VIDEO
                ? new LiveMarketFeedVideoViewHolder(inflater.inflate(R.layout.live_market_feed_video_cell, parent, false))
                : new LiveMarketFeedBuyViewHolder(inflater.inflate(R.layout.live_market_feed_buy_cell, parent, false));
        // Attached once per holder, not per bind, so the position is read at click time instead of
        // being captured here.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Taps are dropped when the row has no adapter position (it is being removed, or
                // the data changed before the next layout) or no listener is set.
                if (position == RecyclerView.NO_POSITION || listener == null) {
                    return;
                }
                ArrayList<Pair<View, String>> views = new ArrayList<>();
                if (holder instanceof LiveMarketFeedVideoViewHolder) {
                    LiveMarketFeedVideoViewHolder video = (LiveMarketFeedVideoViewHolder) holder;
                    // Names are read back from the views, so they match onBindViewHolder; e.g.
                    // position 3 gives tag3 and video_title3.
                    views.add(new Pair<View, String>(video.tag, ViewCompat.getTransitionName(video.tag)));
                    views.add(new Pair<View, String>(video.videoTitle, ViewCompat.getTransitionName(video.videoTitle)));
                    // Muting is requested before onCouponClicked, so the other cells are silenced
                    // before the listener acts.
                    listener.muteOtherViews(position);
                } else {
                    LiveMarketFeedBuyViewHolder buy = (LiveMarketFeedBuyViewHolder) holder;
                    views.add(new Pair<View, String>(buy.image, ViewCompat.getTransitionName(buy.image)));
                    views.add(new Pair<View, String>(buy.tag, ViewCompat.getTransitionName(buy.tag)));
                    views.add(new Pair<View, String>(buy.buyTitle, ViewCompat.getTransitionName(buy.buyTitle)));
                    // The non-moving parts are hidden before the listener gets the views.
                    buy.hideNonTransitioningElements();
                }
                // The coupon is fetched with the same position that named the views.
                listener.onCouponClicked(coupons.get(position), views, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TMCouponViewHolder holder, int position) {
        holder.toViews(coupons.get(position));
        if (holder instanceof LiveMarketFeedVideoViewHolder) {
            LiveMarketFeedVideoViewHolder video = (LiveMarketFeedVideoViewHolder) holder;
            // The position suffix keeps each cell's names unique in the list; a recycled holder is
            // renamed when it is bound again.
            ViewCompat.setTransitionName(video.tag, "tag" + position);
            ViewCompat.setTransitionName(video.videoTitle, "video_title" + position);
        } else {
            LiveMarketFeedBuyViewHolder buy = (LiveMarketFeedBuyViewHolder) holder;
            ViewCompat.setTransitionName(buy.image, "buy_image" + position);
            ViewCompat.setTransitionName(buy.tag, "tag" + position);
            ViewCompat.setTransitionName(buy.buyTitle, "buy_title" + position);
        }
    }
}

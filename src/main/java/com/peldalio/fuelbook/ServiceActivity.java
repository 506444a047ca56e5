/*
 * Shows announcements for an activity that also tracks location, and reacts when announcements
 * arrive or are cleared. It registers with the shared AnnouncementHelper in onStart and
 * unregisters in onStop, so callbacks only arrive while the activity is started. Those callbacks
 * are routed to the UI thread and passed to the two ad hooks. The click listener reads a stored
 * announcement from the tapped view. It records a hit, then either opens the touch URL in a
 * browser or builds a full-height dialog. That dialog shows an image or text, offering website,
 * email and phone actions as the announcement provides them.
 */
package com.peldalio.fuelbook;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.AnnouncementHelper;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbookshared.controller.AnnouncementController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMAnnouncement;

import net.midario.apispecific.GingerBread;
import net.midario.khtoolbox.utility.KHImageCache;

public class ServiceActivity extends LocationAwareActivity implements AnnouncementHelper.OnAnnouncementRetrievedListener {

    /**
     * Hook with an empty body here; onClearAd calls it on the UI thread and subclasses can
     * override it.
     */
    public void hideAd() {
    }

    /**
     * Hook with an empty body here; onAnnouncementRetrieved calls it on the UI thread and
     * subclasses can override it.
     */
    public void updateAdView() {
    }

    @Override
    public void onAnnouncementRetrieved(TMAnnouncement announcement) {
        // The announcement itself is not passed on; the hook only learns that one arrived, and
        // runOnUiThread makes it safe for the hook to touch views.
        this.runOnUiThread(new Runnable() {
            public void run() {
                updateAdView();
            }
        });
    }



    @Override
    public void onClearAd() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                hideAd();
            }
        });

    }

    /**
     * Attached as a click listener to views whose tag is an
     * AnnouncementController.StoredAnnouncement; the cast below fails for any other tag.
     */
    public View.OnClickListener _announcementListener = new View.OnClickListener() {
        public void onClick(final View v) {
            SoundHelper.playPopup(ServiceActivity.this);
            final Dialog dialog;
            final AnnouncementController.StoredAnnouncement announcement = (AnnouncementController.StoredAnnouncement) v.getTag();
            // The hit is recorded on every tap, before choosing between the browser and the
            // dialog, so both paths are counted once here.
            TMWebService.performAnnouncementHit(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL);
            // A browser announcement with an empty touch URL does not open a browser; it falls
            // through to the dialog.
            if (announcement.opensToBrowser() && !announcement.getTouchUrl().equals("")) {
                ServiceActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(announcement.getTouchUrl())));
            }
            else {
                dialog = new Dialog(ServiceActivity.this, R.style.FullHeightDialog);
                ImageView image = null;
                View touchToCloseView = null;
                //if we don't have an image the announcement is text only
                if (announcement.getImageUrl() != null && announcement.getImageUrl().length() > 0) {
                    dialog.setContentView(R.layout.img_announcement_popup);
                    image = (ImageView) dialog.findViewById(R.id.promo_image);
                    touchToCloseView = dialog.findViewById(R.id.touch_to_close);
                    //if the image is in the cache show it
                    Drawable newDrawable = AnnouncementController.getImageForUrl(announcement.getImageUrl());
                    if (newDrawable == null) {
                        newDrawable = KHImageCache.retrieveDrawableForUrl(announcement.getImageUrl());
                    }
                    image.setImageDrawable(newDrawable);
                }
                else {
                    dialog.setContentView(R.layout.text_announcement_popup);
                    TextView textView = (TextView) dialog.findViewById(R.id.announcement_expiration_date);
                    textView.setText(announcement.getDateString());
                    textView.setTextColor(Color.BLACK);
                    textView = (TextView) dialog.findViewById(R.id.announcement_posted);
                    textView.setText(announcement.getPostedDateString());
                    textView.setTextColor(Color.BLACK);
                    textView = (TextView) dialog.findViewById(R.id.announcement_details);
                    textView.setText(announcement.getDetails());
                    textView.setTextColor(Color.BLACK);
                    // The scroll view is looked up only to pass to GingerBread.turnOffScrollFade;
                    // the text layout gets no action handling.
                    final View scrollView = dialog.findViewById(R.id.announcement_scrollview);
                    GingerBread.turnOffScrollFade(scrollView);

                }
                ImageButton gotoweb = (ImageButton) dialog.findViewById(R.id.gotoweb);
                String url = announcement.getTouchUrl();
                String phoneNumber = announcement.getPhoneNumber();
                String emailAddress = announcement.getEmail();
                // Wrapping the single address in an array fits Intent.EXTRA_EMAIL, which takes a
                // String array; null here means no email option.
                final String[] emailAddresses = emailAddress != null && emailAddress.length() > 0
                        ? new String[] { emailAddress } : null;
                //if the image layout is shown
                if (image != null) {
                    Intent intent;
                    final boolean showUrl = url != null && url.length() > 0;
                    final boolean showPhoneNumber = phoneNumber != null && phoneNumber.length() > 0;
                    final boolean showEmail = emailAddresses != null;
                    final ImageView finalImage = image;
                    if (showUrl) {
                        // The URL is stored on the image view's tag only when there is one.
                        image.setTag(url);
                    }
                    // Three XORs are true when one or all three flags are set, and the second
                    // clause rules out all three, so this branch means exactly one option. For
                    // example, URL plus phone gives true^true^false = false, which leads to the
                    // popup menu branch below.
                    if (showUrl ^ showPhoneNumber ^ showEmail && (!showUrl || !showPhoneNumber || !showEmail)) {
                        //exactly one option is available, open it directly
                        if (showUrl) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }
                        else if (showPhoneNumber) {
                            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.trim()));
                        }
                        else {
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/html");
                            intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                        }
                        // The intent is built once, and every tap on the image launches it and
                        // records a click hit of the matching type.
                        image.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                view.getContext().startActivity(intent);
                                if (showUrl) {
                                    TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.url);
                                }
                                else if (showEmail) {
                                    TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.email);
                                }
                                else {
                                    TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.phone);
                                }
                            }
                        });
                    }
                    else if (showUrl || showPhoneNumber || showEmail) {
                        //we have a combination of options, instead of trying to put up a system chooser use a PopupMenu
                        final View touchToClose = touchToCloseView;
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The menu is anchored to the touch-to-close view and rebuilt on
                                // each tap, holding only the options that are present.
                                PopupMenu popup = new PopupMenu(ServiceActivity.this, touchToClose);
                                if (showUrl) {
                                    popup.getMenu().add("Go To Website");
                                }
                                if (showEmail) {
                                    popup.getMenu().add("Send Email");
                                }
                                if (showPhoneNumber) {
                                    popup.getMenu().add("Call Phone");
                                }
                                popup.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        Intent intent;
                                        // Items are matched by their title text, so these case
                                        // labels must stay identical to the strings added above.
                                        switch (item.getTitle().toString()) {
                                            case "Go To Website":
                                                TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.url);
                                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                ServiceActivity.this.startActivity(intent);
                                                break;
                                            case "Send Email":
                                                TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.email);
                                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                                intent.setType("text/html");
                                                intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                                                ServiceActivity.this.startActivity(intent);
                                                break;
                                            case "Call Phone":
                                                TMWebService.performAnnouncementHitWithClickType(ServiceActivity.this, announcement.getId(), FuelbookApplicationType.NORMAL, TMWebService.ClickType.phone);
                                                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.trim()));
                                                finalImage.getContext().startActivity(intent);
                                                break;
                                        }
                                        // Returning false reports the menu click as not consumed;
                                        // the action has already been started.
                                        return false;
                                    }
                                });
                                popup.show();
                            }
                        });
                    }
                    else {
                        //we have no options so don't show the button
                        if (gotoweb != null) {
                            gotoweb.setVisibility(View.GONE);
                        }
                    }
                }
                else {
                    if (gotoweb != null) {
                        gotoweb.setVisibility(View.GONE);
                    }
                }

                final TextView title_bar = (TextView) dialog.findViewById(R.id.title_bar);
                title_bar.setText(announcement.getName());
                RelativeLayout view = (RelativeLayout) dialog.findViewById(R.id.baseDialog);
                // A tap anywhere on the base layout dismisses the dialog.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        }

    };

    @Override
    public void onStart() {
        super.onStart();

        // Registration happens after super.onStart, and removal in onStop happens before
        // super.onStop, so listening matches the started state.
        AnnouncementHelper.Companion.getInstance().addOnAnnouncementRetrievedListener(this);
    }

    @Override
    public void onStop() {
        AnnouncementHelper.Companion.getInstance().removeOnAnnouncementRetrievedListener(this);

        super.onStop();
    }


}

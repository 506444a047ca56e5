/*
 * Builds the info screen. The version line is filled from the package manager at once. The
 * directory is fetched on a background thread and given to the list on the main thread. A tap maps
 * the entry to an email, web or dial intent. The action-bar title is set again on each resume.
 */
package com.peldalio.fuelbook.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.QuickDialAdapter;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMDirectoryEntry;

import java.util.ArrayList;

/**
 * Info: the app's name and version, and the directory of contacts from the web service. A tap on
 * an entry writes the email, opens the website or dials the phone, in that order of preference,
 * as QuickDialAdapter shows it.
 */
public class AboutFragment extends FBBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Captured while the fragment is attached, for use by the background thread and the click
        // handler.
        final Context context = getActivity();
        try {
            // With flags 0 only the basic package info is read; if the package is not found, the
            // version view keeps its layout text.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ((TextView) view.findViewById(R.id.app_version)).setText(getString(R.string.app_name) + " " + info.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        final ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The items come from QuickDialAdapter as directory entries; until the fetch
                // finishes, the list has no rows to tap.
                TMDirectoryEntry entry = (TMDirectoryEntry) parent.getItemAtPosition(position);
                Intent intent;
                // Email wins over web, and web over phone; an entry that is neither falls through
                // to dialing its phone value.
                if (entry.isEmail()) {
                    // Fills in only the recipient; the user picks the mail app.
                    intent = new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_EMAIL, new String[]{entry.getEmail()});
                } else if (entry.isWeb()) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getWebsite()));
                } else {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entry.getPhone()));
                }
                startActivity(intent);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking network call, so it runs off the main thread; it always asks with the
                // NORMAL application type, whatever the flavour.
                final ArrayList<TMDirectoryEntry> entries = TMWebService.getDirectoryEntries(context, FuelbookApplicationType.NORMAL);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The fetch can outlive the fragment; isAdded() stops the adapter from
                        // being set once the screen has been left.
                        if (isAdded()) {
                            // The white-label flag is passed to QuickDialAdapter along with the
                            // entries.
                            listView.setAdapter(new QuickDialAdapter(context, entries, FuelbookApp.instance.isPFJWhiteLabel()));
                        }
                    }
                });
            }
        }).start();
        return view;
    }

    @Override
    public void onResume() {
        // Runs after super.onResume on each return to this screen, so the title replaces whatever
        // the bar showed before.
        super.onResume();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Info");
    }
}

/*
 * Shows the files in the app's videos storage folder as a two-column grid, with a back button, a
 * help button that opens the tutorial screen, and two banner ads. onCreate builds the ads and
 * views and installs an adapter over an empty list. onResume then rescans the folder each time the
 * screen returns, so the adapter must already exist before the first scan. Each non-empty file
 * becomes an item built from its path and formatted modification time, and zero-length files are
 * deleted. The two banners cover for each other: whichever fails to load hides itself and reveals
 * the other.
 */
package com.evsaria.picanim.activites;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.evsaria.picanim.R;
import com.evsaria.picanim.adapters.NDES_Model_Vdo;
import com.evsaria.picanim.adapters.NDES_VdoListAdapter;
import com.evsaria.picanim.controllers.NDES_Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class NDES_VdoListActivity extends AppCompatActivity {
    LinearLayout FB_AdContainer;
    /**
     * Replaced with a fresh list on every scan and handed to the adapter. The adapter is first
     * built over this initial empty list.
     */
    ArrayList<NDES_Model_Vdo> videos = new ArrayList<>();
    RecyclerView recyclerView;
    TextView textView;
    ImageView backbtn;
    ImageView btnHelp;
    private AdView admob_banner;
    private SharedPreferences prefs;
    NDES_VdoListAdapter vdoListAdapter;
    private FrameLayout adFrameLayout;
    com.facebook.ads.AdView fb_banner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ndes_vdolist);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        adFrameLayout = findViewById(R.id.bannersizes_fl_adframe);
        admob_banner = new AdView(this);
        admob_banner.setAdSize(AdSize.BANNER);
        // The ad unit id comes from the "banner" preference, with a fixed default when that key is
        // unset.
        admob_banner.setAdUnitId(prefs.getString("banner","2"));
        admob_banner.loadAd(new AdRequest.Builder().build());
        adFrameLayout.addView(admob_banner);

        FB_AdContainer = findViewById(R.id.fb_banner_container);

        fb_banner = new com.facebook.ads.AdView(this, prefs.getString("fb_banner","7"), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        FB_AdContainer.addView(fb_banner);
        fb_banner.loadAd();

        // If the AdMob request fails, its frame is hidden and the Facebook container is shown in
        // its place.
        admob_banner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                adFrameLayout.setVisibility(View.GONE);
                FB_AdContainer.setVisibility(View.VISIBLE);
            }
        });

        // This mirrors the AdMob fallback: a Facebook error hides its own container and shows the
        // AdMob frame. If both fail, each error handler reveals the other container.
        fb_banner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                FB_AdContainer.setVisibility(View.GONE);
                adFrameLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

        recyclerView = findViewById(R.id.rvVdo);
        textView=findViewById(R.id.tv_empty);
        backbtn = findViewById(R.id.iv_back);
        btnHelp=findViewById(R.id.imgQuestion);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NDES_VdoListActivity.this, NDES_PIMTutActivity.class));
            }
        });
        // This must run before onResume calls loadVideos, because loadVideos calls setVideos on
        // the adapter created here.
        setupRecyclerView();
    }

    public void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this,2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The click listener is an empty anonymous implementation, so this screen adds no click
        // handling of its own.
        vdoListAdapter = new NDES_VdoListAdapter(videos, this, new NDES_VdoListAdapter.OnItemClickListener() {
        });
        recyclerView.setAdapter(vdoListAdapter);
    }

    public static String formatTimestamp(long timestamp) throws ParseException {

        Calendar cal = Calendar.getInstance();
        // The argument is in seconds and is scaled to milliseconds; for example, 90 becomes 90000
        // ms. The pattern uses a 12-hour clock with an AM/PM marker and keeps only whole seconds.
        cal.setTimeInMillis(timestamp * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy hh:mm:ss aaa");
        return sdf.format(cal.getTime());
    }

    public void loadVideos() throws ParseException {
        // The list is rebuilt from scratch, so files added or removed while the screen was away
        // show up on the next resume.
        videos = new ArrayList<>();
        File folder = NDES_Utils.getStorageFolder(getResources().getString(R.string.videos_folder));
        if (folder.exists()) {
            File[] listFiles = folder.listFiles();
            for (int i = 0; i < listFiles.length; i++) {
                // lastModified() is in milliseconds, formatTimestamp expects seconds
                String time = formatTimestamp(listFiles[i].lastModified() / 1000L);
                long length = listFiles[i].length();
                // Empty files are deleted from disk instead of being listed.
                if (length > 0) {
                    videos.add(new NDES_Model_Vdo(listFiles[i].getAbsolutePath(), false, time));
                } else {
                    listFiles[i].delete();
                }
            }
        }
        // When no non-empty file was found, including when the folder does not exist, the grid is
        // hidden and the empty-state text is shown.
        if (videos.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        } else {
            // The comparator sorts in ascending order, and the reverse then flips the list to
            // descending.
            Collections.sort(videos,new StringDateComparator());
            Collections.reverse(videos);
            vdoListAdapter.setVideos(videos);
            recyclerView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // A ParseException is only printed, which leaves the grid in whatever state it was in
            // before.
            loadVideos();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Orders items by parsing each getTitle() string with the same pattern that formatTimestamp
     * writes.
     */
    public class StringDateComparator implements Comparator<NDES_Model_Vdo>
    {

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy hh:mm:ss aaa");

        @Override
        public int compare(NDES_Model_Vdo lhs, NDES_Model_Vdo rhs)
        {
            try
            {   String leftdate= lhs.getTitle();
                String rightdate= rhs.getTitle();
                    Log.e("lh rh",leftdate+" "+rightdate);
                    // Both strings are logged at error level on every comparison.
                    return dateFormat.parse(leftdate).compareTo(dateFormat.parse(rightdate));
            }

            catch (ParseException e)
            {
                e.printStackTrace();
            }
            // If either string fails to parse, the pair counts as equal, so such items keep their
            // relative order in the sort.
            return 0;
        }

    }

    @Override
    protected void onDestroy() {
        // Only the Facebook banner is destroyed here, before the superclass teardown runs.
        if (fb_banner != null) {
            fb_banner.destroy();
        }
        super.onDestroy();
    }
}

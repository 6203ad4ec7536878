/*
 * Turns a photo into an editable animation project and lets the user add points, select them,
 * paint or erase a mask, and preview the result, while showing banner, interstitial and native ads
 * around the editor. onCreate sets up the ads, the views and a ToolsListener, then starts
 * AsyncTaskRunner, which decodes the image at the "path" extra into a new project in the
 * background and hands it to openProject. Only openProject assigns the project field: it releases
 * the previous project, stores the id in shared preferences, rebuilds the mask from the preview
 * bitmap and attaches an animation controller. The touch listener maps each touch into image
 * coordinates and acts on it according to the tools controller's mode, writing changes to the
 * database and pushing them onto the history controller. refreshDisplayedImage re-renders after
 * each step. The handlers share state through public fields such as project, projectLoaded,
 * tempPoint, touchActive and displayBitmap.
 */
package com.evsaria.picanim.activites;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.evsaria.picanim.R;
import com.evsaria.picanim.beans.NDES_Point;
import com.evsaria.picanim.beans.NDES_project;
import com.evsaria.picanim.controllers.NDES_AnimacaoController;
import com.evsaria.picanim.controllers.NDES_HistoryController;
import com.evsaria.picanim.controllers.NDES_ToolsController;
import com.evsaria.picanim.controllers.NDES_Utils;
import com.evsaria.picanim.database.NDES_DatabaseHandler;
import com.evsaria.picanim.views.NDES_LupaImageView;
import com.evsaria.picanim.views.NDES_ZoomImageView;
import com.startapp.sdk.adsbase.StartAppAd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NDES_EditActivity extends AppCompatActivity {
    /**
     * Filled from the "path" extra in onCreate and read by AsyncTaskRunner as a file Uri. If the
     * extra is absent this is null, so new File(null) throws a NullPointerException, which
     * doInBackground catches and reports as "Error".
     */
    String imagePath="";
    /**
     * Created in AsyncTaskRunner.onPreExecute and dismissed in onPostExecute on both the success
     * and the error path.
     */
    private Dialog loadingDialog;
    /**
     * Replaced with a new Dialog on every backDialog call. The native ad failure callback looks up
     * its fallback container through this field when the failure arrives, so it always targets the
     * most recently built dialog.
     */
    private Dialog backDialogView;
    ImageView backBtn;
    /**
     * Point of the gesture in progress. It is set on ACTION_DOWN and read by the MOVE and UP
     * branches. MOVE reads it only while touchActive is true, whereas UP reads it whenever the
     * mode needs it.
     */
    public NDES_Point tempPoint;
    /**
     * Short-lived placeholder dialog shared by googleInterShow and fbInterShow; each call
     * overwrites it before scheduling its own dismissal.
     */
    private Dialog adDialog;

    /**
     * Callback stored just before a permission request and run from onRequestPermissionsResult
     * only when no requested permission is denied.
     */
    public interface PermissionListener {
        void onPermissionsGranted();
    }

    com.facebook.ads.AdView fb_banner;
    private InterstitialAd fb_interstitialAd;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static, so all instances share it; it holds the metrics captured by the most recent
     * onCreate.
     */
    public static DisplayMetrics displayMetrics;

    /**
     * Serves two roles. With no project open it is the clickable placeholder that starts photo
     * picking, and while tools are adjusted it shows a preview of the current brush or sequence
     * stroke. refreshDisplayedImage hides it whenever a project is loaded.
     */
    public ImageView toolDetailImage;
    /**
     * Kept invisible until openProject succeeds, so tools cannot be reached without a project.
     */
    private RelativeLayout toolBarLayout;
    public NDES_ZoomImageView tempZoomImageView;
    public NDES_LupaImageView tempLupaImageView;
    public NDES_project project;
    public NDES_AnimacaoController tempAnimacaoController;
    public NDES_DatabaseHandler tempDatabaseHandler;
    public NDES_HistoryController tempHistoryController;
    public NDES_ToolsController tempToolsController;
    /**
     * Snapshot of the mask taken on ACTION_DOWN in modes 3 and 6 and passed on ACTION_UP as the
     * before state to pushBitmap. It is copied into its own mutable bitmap so the snapshot is
     * independent of whatever the mask object becomes during the stroke. It stays null when no
     * mask exists yet.
     */
    public Bitmap maskBeforeStroke;

    private PermissionListener permissionListener;

    /**
     * Image-space coordinates of the last ACTION_DOWN. Modes 3 and 6 apply their first brush dab
     * here, and modes 1 and 5 start their point here.
     */
    public float touchX;
    public float touchY;

    /**
     * Saved in onCreateOptionsMenu and null until the options menu exists. updateMenuIcons and the
     * listener callbacks check it first, because a project can open before the menu is created.
     */
    public Menu menu;

    /**
     * Gates touch handling, rendering and animation frames. It is false while an image is loading,
     * between releaseCurrentProject and a successful openProject, and after openProject rejects an
     * invalid project.
     */
    public boolean projectLoaded = false;
    /**
     * True from ACTION_DOWN to ACTION_UP; MOVE events are ignored while it is false.
     */
    public boolean touchActive = false;

    /**
     * Last frame built by refreshDisplayedImage. The brush and sequence previews take their width
     * and height from it, so they rely on at least one render having run.
     */
    public Bitmap displayBitmap;

    /**
     * Points laid down by the current mode-5 stroke. A new list replaces it when a stroke's first
     * point is accepted, and on ACTION_UP the whole list is pushed to history as one entry.
     */
    public List<NDES_Point> sequencePoints = new CopyOnWriteArrayList<>();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Default shared preferences that supply the ad unit ids under the keys "interstitial",
     * "fb_interstitial", "banner", "fb_banner", "native_id" and "fb_native". The second argument
     * of each getString is used only when the key is missing.
     */
    private SharedPreferences prefs;
    /**
     * Loaded here and reloaded after each close, so the save action can check isLoaded and show it
     * when ready.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    /**
     * Holds admob_banner. admob_banner and fb_banner are both requested at start, and whichever
     * fails hides its own container and reveals the other.
     */
    private FrameLayout adFrameLayout;
    private AdView admob_banner;
    LinearLayout FB_AdContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle("");
        displayMetrics = getResources().getDisplayMetrics();
        setContentView(R.layout.activity_ndes_edit);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The interstitial is created and loaded immediately, so it has time to become ready
        // before the user taps save.
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(prefs.getString("interstitial", "3"));

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        // Second choice in the save flow, shown only when the AdMob interstitial is not loaded.
        fb_interstitialAd = new com.facebook.ads.InterstitialAd(this, prefs.getString("fb_interstitial", "8"));
        fb_interstitialAd.loadAd();

        // admob_banner is built in code and added into the frame from the layout rather than
        // declared in XML.
        adFrameLayout = findViewById(R.id.bannersizes_fl_adframe);
        admob_banner = new AdView(this);
        admob_banner.setAdSize(AdSize.BANNER);
        admob_banner.setAdUnitId(prefs.getString("banner", "2"));
        AdRequest banner_adRequest = new AdRequest.Builder().build();
        admob_banner.loadAd(banner_adRequest);
        adFrameLayout.addView(admob_banner);

        FB_AdContainer = findViewById(R.id.fb_banner_container);
        fb_banner = new com.facebook.ads.AdView(this, prefs.getString("fb_banner", "7"), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        FB_AdContainer.addView(fb_banner);
        fb_banner.loadAd();

        // When admob_banner fails, its frame is hidden and the fb_banner container is shown; the
        // fb_banner listener does the reverse. If both fail, the failure that arrives last decides
        // which container stays visible.
        admob_banner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                adFrameLayout.setVisibility(View.GONE);
                FB_AdContainer.setVisibility(View.VISIBLE);
            }
        });

        fb_banner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                FB_AdContainer.setVisibility(View.GONE);
                adFrameLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // Shared database handler used for every project insert, update, delete and lookup in this
        // activity.
        tempDatabaseHandler = NDES_DatabaseHandler.getInstance(this);

        Toolbar myChildToolbar =
                findViewById(R.id.menuBar);
        // Making the toolbar the support action bar is what lets onCreateOptionsMenu inflate the
        // save, preview and help items into it.
        setSupportActionBar(myChildToolbar);

        imagePath = getIntent().getStringExtra("path");

        backBtn = findViewById(R.id.iv_back);

        // The back arrow shows the same confirmation dialog as the system back key.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backDialog();
            }
        });

        tempZoomImageView = findViewById(R.id.imageView);

        toolDetailImage = findViewById(R.id.imageDetalhesTools);
        toolDetailImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        toolDetailImage.setVisibility(View.VISIBLE);
        // With no project open, a tap picks a photo once reading photos is allowed.
        toolDetailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is stored before the request so that onRequestPermissionsResult,
                // which receives request code 2, can run it. The picker it starts returns with
                // request code 1, which onActivityResult handles.
                permissionListener = new PermissionListener() {
                    @Override
                    public void onPermissionsGranted() {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, 1);
                    }
                };
                // The permission depends on the running API level: READ_MEDIA_IMAGES from TIRAMISU
                // on, READ_EXTERNAL_STORAGE below it.
                ActivityCompat.requestPermissions(NDES_EditActivity.this, new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            }
        });

        toolBarLayout = findViewById(R.id.toolBar);
        toolBarLayout.setVisibility(View.INVISIBLE);

        // The magnifier view stays hidden until a gesture in mode 2, 3 or 6 shows it, and
        // ACTION_UP hides it again.
        tempLupaImageView = findViewById(R.id.imageZoom);
        tempLupaImageView.setVisibility(View.INVISIBLE);
        // Asks for a hardware layer for the zoomable image view, which is redrawn with a new
        // bitmap on nearly every touch event.
        tempZoomImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Both controllers are shared instances; the tools controller is bound to this activity,
        // and the history controller is reset before each new load.
        tempHistoryController = NDES_HistoryController.getInstance();
        tempToolsController = NDES_ToolsController.getInstance(NDES_EditActivity.this);

        // Translates tool events into view state. Each tool selection except zoom turns pinch zoom
        // off, zoom turns it on, and every selection re-renders so the image reflects the new
        // mode.
        tempToolsController.setToolsListener(new NDES_ToolsController.ToolsListener() {
            @Override
            public void onSubToolbarShown() {
                toolDetailImage.setVisibility(View.INVISIBLE);
                tempZoomImageView.resetZoom();
                if (tempToolsController.getMode() == 7) {
                    tempZoomImageView.setZoomAtivado(false);
                }
                project.restoreState(tempDatabaseHandler);
                tempToolsController.setDurationProgress(project.getDuration());
                tempAnimacaoController.setDuration(project.getDuration());
                tempAnimacaoController.startAnimation();
                if (menu != null) {
                    menu.findItem(R.id.action_preview).setIcon(NDES_Utils.tintDrawable(NDES_EditActivity.this, R.drawable.pause_icon, Color.WHITE));
                }
            }

            @Override
            public void onSubToolbarHidden() {
                if (tempToolsController.getMode() == 7) {
                    tempZoomImageView.setZoomAtivado(true);
                }
                if (tempAnimacaoController != null) {
                    tempAnimacaoController.release(NDES_EditActivity.this);
                }
                if (menu != null) {
                    menu.findItem(R.id.action_preview).setIcon(NDES_Utils.tintDrawable(NDES_EditActivity.this, R.drawable.play_icon, Color.WHITE));
                }
                refreshDisplayedImage();
            }

            @Override
            public void onDurationChanged(int duration) {
                tempAnimacaoController.setDuration(duration);
            }

            @Override
            public void onDurationChangeFinished(int duration) {
                tempAnimacaoController.setDuration(duration);
                project.setDuration(duration);
                project.save(tempDatabaseHandler);
            }

            @Override
            public void onStabilizeSelected() {
                tempZoomImageView.setZoomAtivado(false);
                refreshDisplayedImage();
            }

            @Override
            public void onSelectSelected() {
                tempZoomImageView.setZoomAtivado(false);
                refreshDisplayedImage();
            }

            @Override
            public void onZoomSelected() {
                tempZoomImageView.setZoomAtivado(true);
                refreshDisplayedImage();
            }

            @Override
            public void onMovementSelected() {
                tempZoomImageView.setZoomAtivado(false);
                refreshDisplayedImage();
            }

            @Override
            public void onSequenceSelected() {
                tempZoomImageView.setZoomAtivado(false);
                refreshDisplayedImage();
            }

            @Override
            public void onSequenceWidthChanged(int width, Bitmap strokeBitmap) {
                if (strokeBitmap != null) {

                    Bitmap b = Bitmap.createBitmap(displayBitmap.getWidth(), 50, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(b);

                    canvas.drawColor(Color.argb(NDES_ToolsController.getMaskAlpha(), 0, 0, 0));
                    int posX = (b.getWidth() / 2) - (strokeBitmap.getWidth() / 2);
                    int posY = (b.getHeight() / 2);
                    canvas.drawBitmap(strokeBitmap, posX, posY, null);

                    toolDetailImage.setImageBitmap(b);
                    toolDetailImage.setVisibility(View.VISIBLE);
                } else {
                    tempZoomImageView.setZoomAtivado(false);
                    refreshDisplayedImage();
                }
            }

            @Override
            public void onMaskSelected() {
                tempZoomImageView.setZoomAtivado(false);
                refreshDisplayedImage();
            }

            @Override
            public void onBrushChanged(int width, Bitmap strokeBitmap) {
                if (strokeBitmap != null) {

                    Bitmap b = Bitmap.createBitmap(displayBitmap.getWidth(), displayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(b);

                    float posX = (b.getWidth() / 2.0f) - (strokeBitmap.getWidth() / 2.0f);
                    float posY = (b.getHeight() / 2.0f) - (strokeBitmap.getHeight() / 2.0f);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setFilterBitmap(true);
                    paint.setAlpha(NDES_ToolsController.getMaskAlpha());

                    canvas.drawBitmap(strokeBitmap, posX, posY, paint);

                    toolDetailImage.setImageBitmap(b);
                    toolDetailImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onEraseSelected() {
                tempZoomImageView.setZoomAtivado(false);
                refreshDisplayedImage();
            }


            @Override
            public void onDeleteSelected() {
                List<NDES_Point> selPoints = tempAnimacaoController.getSelectedPoints();
                if (selPoints != null && !selPoints.isEmpty()) {
                    project.deletePoints(tempDatabaseHandler, selPoints);
                    tempAnimacaoController.removeSelected();
                    // Deleted points are pushed with false, whereas newly added points are pushed
                    // with true.
                    tempHistoryController.pushPoints(selPoints, false);
                }
                tempToolsController.setFabVisible(false);
                tempZoomImageView.setZoomAtivado(false);
                refreshDisplayedImage();
                updateMenuIcons(menu);
            }
        });

        // Re-renders on every pinch step, because render and the overlay take the current zoom
        // scale as input.
        tempZoomImageView.setScaleListener(
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        refreshDisplayedImage();
                        return super.onScale(detector);
                    }
                });

        tempZoomImageView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (projectLoaded) {

                            Rect frame = tempZoomImageView.getDrawable().getBounds();
                            int imageAreaX = (tempZoomImageView.getWidth() - frame.right) / 2;
                            int imageAreaY = (tempZoomImageView.getHeight() - frame.bottom) / 2;

                            if (!tempToolsController.isSubToolbarShown()) {
                                int index = event.getActionIndex();

                                // map the touch point from view coordinates to image coordinates
                                float[] coords = new float[]{event.getX(index), event.getY(index)};
                                // Inverting the image matrix maps view coordinates back onto the
                                // drawable, and the scroll offset is added after the inverse, in
                                // image space. For example, with a matrix that only scales by 2
                                // and no scroll, a touch at (300, 400) maps to (150, 200).
                                Matrix invertedMatrix = new Matrix();
                                tempZoomImageView.getImageMatrix().invert(invertedMatrix);
                                invertedMatrix.postTranslate(tempZoomImageView.getScrollX(), tempZoomImageView.getScrollY());
                                invertedMatrix.mapPoints(coords);
                                float scaledX = coords[0];
                                float scaledY = coords[1];

                                // This is a zero-length point at the current touch point. Area
                                // selection uses it as the moving corner, sequence mode uses it as
                                // the distance target, and mode 2 uses it as the highlighted or
                                // inserted point.
                                NDES_Point lupaPoint = new NDES_Point(scaledX, scaledY, true);
                                // Every handled touch shows the seek bar and closes the sub
                                // toolbar, so a touch during editing never leaves playback
                                // controls open.
                                tempToolsController.setSeekBarVisible(true);
                                tempToolsController.setSubToolbarVisible(false);
                                Paint lupaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                lupaPaint.setStyle(Paint.Style.FILL);
                                lupaPaint.setFilterBitmap(true);
                                lupaPaint.setColor(Color.RED);
                                lupaPaint.setMaskFilter(tempToolsController.getBlurFilter(tempZoomImageView.getZoomScale()));

                                // Here tempPoint and touchX/touchY are set up for the gesture,
                                // after which each mode sets up its own stroke, selection or
                                // highlight.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                    touchActive = true;
                                    touchX = scaledX;
                                    touchY = scaledY;

                                    // Created for every mode so tempPoint is never left from a
                                    // previous gesture. Mode 4 keeps it as the fixed anchor
                                    // corner, while modes 1 and 5 replace it with a moving
                                    // point.
                                    tempPoint = new NDES_Point(touchX, touchY, true);

                                    // Only modes 1 to 6 have DOWN actions; any other mode, such as
                                    // 7, just re-renders below.
                                    switch (tempToolsController.getMode()) {
                                        case 1:
                                            tempPoint = new NDES_Point(touchX, touchY, false);
                                            // The contains check keeps a second point at the same
                                            // start point out of both the database and the
                                            // animation.
                                            if (!tempAnimacaoController.contains(tempPoint)) {
                                                project.insertPoint(tempDatabaseHandler, tempPoint);
                                                tempAnimacaoController.addPoint(tempPoint);
                                            }
                                            break;
                                        case 4:
                                            tempToolsController.deselectAll();
                                            break;
                                        // Mode 3 moves the magnifier clear of the finger, shows
                                        // the brush circle, snapshots the mask for undo, then
                                        // applies keepInsideMask at the touch point. The re-render
                                        // comes before the magnifier is positioned because
                                        // refreshDisplayedImage is what hands the magnifier its
                                        // fresh bitmap in this mode.
                                        case 3:
                                            moveLupaAwayFromTouch(event.getX(), event.getY());
                                            tempToolsController.setCircleVisible(true);
                                            maskBeforeStroke = NDES_ToolsController.getMaskBitmap();
                                            if (maskBeforeStroke != null) {
                                                maskBeforeStroke = maskBeforeStroke.copy(Bitmap.Config.ARGB_8888, true);
                                            }
                                            tempToolsController.keepInsideMask(touchX, touchY, tempZoomImageView.getZoomScale());
                                            refreshDisplayedImage();
                                            tempLupaImageView.setPosicaoLupaMove(scaledX, scaledY);
                                            tempLupaImageView.setVisibility(View.VISIBLE);
                                            break;
                                        // Mode 6 follows the same order as mode 3, with eraseMask
                                        // as the mask operation; its history entry is pushed with
                                        // false instead of true.
                                        case 6:
                                            moveLupaAwayFromTouch(event.getX(), event.getY());
                                            tempToolsController.setCircleVisible(true);
                                            maskBeforeStroke = NDES_ToolsController.getMaskBitmap();
                                            if (maskBeforeStroke != null) {
                                                maskBeforeStroke = maskBeforeStroke.copy(Bitmap.Config.ARGB_8888, true);
                                            }
                                            tempToolsController.eraseMask(touchX, touchY, tempZoomImageView.getZoomScale());
                                            refreshDisplayedImage();
                                            tempLupaImageView.setPosicaoLupaMove(scaledX, scaledY);
                                            tempLupaImageView.setVisibility(View.VISIBLE);
                                            break;
                                        // A new sequence list is started only when the first point
                                        // is accepted, so a duplicate start point leaves
                                        // sequencePoints holding the previous stroke's list.
                                        case 5:
                                            tempPoint = new NDES_Point(touchX, touchY, false);
                                            if (!tempAnimacaoController.contains(tempPoint)) {
                                                project.insertPoint(tempDatabaseHandler, tempPoint);
                                                tempAnimacaoController.addPoint(tempPoint);
                                                sequencePoints = new CopyOnWriteArrayList<>();
                                                sequencePoints.add(tempPoint);
                                            }
                                            break;
                                        // Mode 2 only highlights the touch point while the finger
                                        // is down; nothing is inserted until ACTION_UP.
                                        case 2:
                                            moveLupaAwayFromTouch(event.getX(), event.getY());
                                            refreshDisplayedImage();
                                            tempLupaImageView.setPosicaoLupaMove(scaledX, scaledY);
                                            tempLupaImageView.setVisibility(View.VISIBLE);
                                            tempAnimacaoController.setHighlightPoint(lupaPoint);
                                            break;

                                    }

                                    refreshDisplayedImage();
                                    return true;

                                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                                    // MOVE without a preceding DOWN in this activity is ignored,
                                    // which keeps tempPoint from being read before it is set for
                                    // the gesture.
                                    if (touchActive) {

                                        switch (tempToolsController.getMode()) {
                                            // Only the in-memory end of the point follows the
                                            // finger; the database update waits for ACTION_UP.
                                            case 1:
                                                tempPoint.setEnd(scaledX, scaledY);
                                                break;
                                            case 4:
                                                // Selects the rectangle between the fixed anchor and
                                                // the finger. The factor is the inverse zoom, for
                                                // example 0.5 at zoom 2. The action button is shown
                                                // exactly when the controller reports a selection.
                                                tempToolsController.selectArea(tempPoint, lupaPoint, 1.0f / tempZoomImageView.getZoomScale());
                                                if (tempAnimacaoController.hasSelected())
                                                    tempToolsController.setFabVisible(true);
                                                else
                                                    tempToolsController.setFabVisible(false);
                                                break;
                                            case 5:
                                                tempPoint.setEnd(scaledX, scaledY);
                                                // Spacing is measured in image units: with a
                                                // sequence width of 40 at zoom 2, a new point starts
                                                // once tempPoint.distanceTo the finger reaches 20.
                                                // At that point the current point's end is saved and
                                                // a fresh point begins at the finger, so a long drag
                                                // lays down a chain of points.
                                                if (tempPoint.distanceTo(lupaPoint) >= (tempToolsController.getSequenceWidth() / tempZoomImageView.getZoomScale())) {
                                                    project.updatePoint(tempDatabaseHandler, tempPoint);
                                                    tempPoint = new NDES_Point(scaledX, scaledY, false);
                                                    project.insertPoint(tempDatabaseHandler, tempPoint);
                                                    tempAnimacaoController.addPoint(tempPoint);
                                                    sequencePoints.add(tempPoint);
                                                }
                                                break;
                                            case 2:
                                                // Mode 2 keeps the magnifier clear of the finger and
                                                // moves both the magnifier and the highlighted point
                                                // with each move.
                                                moveLupaAwayFromTouch(event.getX(), event.getY());
                                                refreshDisplayedImage();
                                                tempLupaImageView.setPosicaoLupaMove(scaledX, scaledY);
                                                tempAnimacaoController.setHighlightPoint(lupaPoint);
                                                break;
                                            // Modes 3 and 6 repeat their mask operation at every
                                            // move position with the current zoom, re-rendering
                                            // before repositioning the magnifier as on DOWN.
                                            case 3:
                                                moveLupaAwayFromTouch(event.getX(), event.getY());
                                                tempToolsController.keepInsideMask(scaledX, scaledY, tempZoomImageView.getZoomScale());
                                                refreshDisplayedImage();
                                                tempLupaImageView.setPosicaoLupaMove(scaledX, scaledY);
                                                break;
                                            case 6:
                                                moveLupaAwayFromTouch(event.getX(), event.getY());
                                                tempToolsController.eraseMask(scaledX, scaledY, tempZoomImageView.getZoomScale());
                                                refreshDisplayedImage();
                                                tempLupaImageView.setPosicaoLupaMove(scaledX, scaledY);
                                                break;
                                        }
                                        refreshDisplayedImage();
                                    }
                                    return true;
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    // Ends the gesture, so later MOVE events are ignored until the
                                    // next DOWN, and hides the magnifier for every mode.
                                    touchActive = false;
                                    tempLupaImageView.setVisibility(View.INVISIBLE);
                                    switch (tempToolsController.getMode()) {
                                        case 1:
                                            // The final end is written to the database here, and
                                            // the point is pushed as an added entry.
                                            tempPoint.setEnd(scaledX, scaledY);
                                            project.updatePoint(tempDatabaseHandler, tempPoint);
                                            tempHistoryController.pushPoint(tempPoint, true);
                                            break;
                                        case 4:
                                            // Recomputes the selection with the release position,
                                            // then hides the selection rectangle; the selection
                                            // itself stays.
                                            tempToolsController.selectArea(tempPoint, lupaPoint, 1.0f / tempZoomImageView.getZoomScale());
                                            tempToolsController.setRectVisible(false);
                                            break;
                                        case 5:
                                            // Saves the last point's end, then pushes the whole
                                            // chain from sequencePoints as one history entry,
                                            // including points whose ends were already saved
                                            // during the move.
                                            tempPoint.setEnd(scaledX, scaledY);
                                            project.updatePoint(tempDatabaseHandler, tempPoint);
                                            tempHistoryController.pushPoints(sequencePoints, true);
                                            break;
                                        case 2:
                                            // In mode 2 the point is only persisted and added on
                                            // release. During the drag it is shown through
                                            // setHighlightPoint, which is then cleared.
                                            project.insertPoint(tempDatabaseHandler, lupaPoint);
                                            tempAnimacaoController.addPoint(lupaPoint);
                                            tempHistoryController.pushPoint(lupaPoint, true);
                                            tempAnimacaoController.setHighlightPoint(null);
                                            break;
                                        case 3:
                                            // Commits the finished stroke: the new mask becomes
                                            // the project's scaled preview and is saved in the
                                            // background, and history stores the snapshot from
                                            // DOWN together with the new mask.
                                            tempToolsController.setCircleVisible(false);
                                            Bitmap newMaskBitmap = NDES_ToolsController.getMaskBitmap();
                                            updateProjectBitmap(newMaskBitmap);
                                            tempHistoryController.pushBitmap(maskBeforeStroke, newMaskBitmap, true);
                                            break;
                                        case 6:
                                            // Mode 6 commits the same way as mode 3, but the
                                            // history entry is flagged false.
                                            tempToolsController.setCircleVisible(false);
                                            Bitmap newMaskBitmap2 = NDES_ToolsController.getMaskBitmap();
                                            updateProjectBitmap(newMaskBitmap2);
                                            tempHistoryController.pushBitmap(maskBeforeStroke, newMaskBitmap2, false);
                                            break;
                                    }
                                    // After every gesture the view is re-rendered and the menu
                                    // refreshed, which also resets the preview item to the play
                                    // icon.
                                    refreshDisplayedImage();
                                    updateMenuIcons(menu);
                                    return true;

                                }
                            }
                        }
                        return false;
                    }

                });

        // Zoom starts enabled only when the controller's current mode is 7, matching what
        // onSubToolbarHidden does for that mode.
        if (tempToolsController.getMode() == 7) {
            tempZoomImageView.setZoomAtivado(true);
        } else {
            tempZoomImageView.setZoomAtivado(false);
        }
        // History is cleared before the background load so undo never reaches into a project
        // opened before this activity started.
        tempHistoryController.reset();
        new AsyncTaskRunner().execute();
    }

    /**
     * Reopens the project whose id is stored under "idUltimoProjeto", with -1 meaning none is
     * stored. If that id no longer exists, the key is removed and the most recent project in the
     * database is tried. With no project at all, the placeholder is shown and made clickable for
     * picking a photo.
     */
    private void loadLastProject() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        long idProjeto = sharedPref.getLong("idUltimoProjeto", -1);
        if (idProjeto != -1) {
            NDES_project project = tempDatabaseHandler.findProjectById(idProjeto);
            if (project != null) {
                openProject(project);
                return;
            } else {
                sharedPref.edit().remove("idUltimoProjeto").apply();
            }
        }

        NDES_project mostRecent = tempDatabaseHandler.findLastProject();
        if (mostRecent != null) {
            openProject(mostRecent);
        } else {
            toolDetailImage.setVisibility(View.VISIBLE);
            toolDetailImage.setClickable(true);
        }
    }

    /**
     * Scales the mask by the project's scale into its preview bitmap and saves the project off the
     * main thread; openProject applies the inverse. With a 2000x1500 mask and a scale of 0.5, the
     * preview is 1000x750. A null bitmap changes nothing.
     */
    public void updateProjectBitmap(Bitmap newBitmap) {
        if (newBitmap != null) {
            project.setPreviewBitmap(Bitmap.createScaledBitmap(newBitmap, Math.round(newBitmap.getWidth() * project.getScale()), Math.round(newBitmap.getHeight() * project.getScale()), true));

            // The save runs on an AsyncTask so the database write does not block the touch thread;
            // its result is ignored.
            new AsyncTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    project.save(tempDatabaseHandler);
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }


    /**
     * The system back key goes through the same confirmation dialog as the back arrow instead of
     * closing at once.
     */
    @Override
    public void onBackPressed() {
        backDialog();
    }

    /**
     * Save and preview are visible only while a project is set, and the preview icon is reset to
     * play each time, regardless of whether playback is running.
     */
    public void updateMenuIcons(Menu menu) {
        if (menu != null) {
            MenuItem menuItemSave = menu.findItem(R.id.action_save);
            menuItemSave.setIcon(NDES_Utils.tintDrawable(NDES_EditActivity.this, R.drawable.check_icon, Color.WHITE));
            menuItemSave.setVisible(project != null);
            MenuItem menuItemPreview = menu.findItem(R.id.action_preview);
            menuItemPreview.setIcon(NDES_Utils.tintDrawable(NDES_EditActivity.this, R.drawable.play_icon, Color.WHITE));
            menuItemPreview.setVisible(project != null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("2106", "menu inflated1");
        // The menu is stored before inflating, and updateMenuIcons runs at once, so a project
        // opened before the menu existed still gets visible items.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu, menu);
        Log.i("2106", "menu inflated2");
        updateMenuIcons(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_preview) {
            tempToolsController.deselectAll();
            if (tempToolsController.isSubToolbarShown()) {
                tempToolsController.hideSubToolbar();
            } else {
                tempToolsController.showSubToolbar();
            }
            return true;
        } else if (id == R.id.PIMhelp) {
            Intent i = new Intent(NDES_EditActivity.this, NDES_PIMTutActivity.class);
            startActivity(i);
            Log.i("2106", "help");
            return true;
        } else if (id == R.id.action_save) {
            // The AdMob interstitial is tried first, then the Facebook one, and with neither
            // loaded the save screen opens at once and a StartApp ad is requested. In the first
            // two branches the save screen opens only from the close or dismiss callback. The
            // listener is attached after googleInterShow is called, but the ad itself is shown
            // 1800 ms later, so the listener is in place first.
            if (mInterstitialAd.isLoaded()) {
                googleInterShow();
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // A new interstitial is requested as soon as this one closes, so the next
                        // save can show one.
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        Log.i("2016", "save1");
                        tempToolsController.deselectAll();
                        tempToolsController.hideSubToolbar();
                        tempZoomImageView.resetZoom();
                        Intent intent = new Intent(NDES_EditActivity.this, NDES_SaveActivity.class);
                        intent.putExtra(NDES_SaveActivity.EXTRA_PROJECT, project);
                        startActivity(intent);
                    }
                });
            } else {
                if (fb_interstitialAd.isAdLoaded()) {
                    fbInterShow();
                    fb_interstitialAd.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {

                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            // The Facebook interstitial is reloaded on dismissal in the same way,
                            // and the same steps to the save screen follow.
                            fb_interstitialAd.loadAd();
                            Log.i("2016", "save1");
                            tempToolsController.deselectAll();
                            tempToolsController.hideSubToolbar();
                            tempZoomImageView.resetZoom();
                            Intent intent = new Intent(NDES_EditActivity.this, NDES_SaveActivity.class);
                            intent.putExtra(NDES_SaveActivity.EXTRA_PROJECT, project);
                            startActivity(intent);
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {

                        }

                        @Override
                        public void onAdLoaded(Ad ad) {

                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    });
                } else {
                    // Without any loaded interstitial, the same cleanup and navigation run
                    // immediately.
                    Log.i("2016", "save1");
                    tempToolsController.deselectAll();
                    tempToolsController.hideSubToolbar();
                    tempZoomImageView.resetZoom();
                    Intent intent = new Intent(NDES_EditActivity.this, NDES_SaveActivity.class);
                    intent.putExtra(NDES_SaveActivity.EXTRA_PROJECT, project);
                    startActivity(intent);
                    StartAppAd.showAd(getApplicationContext());
                }
            }
            return true;
        }
        Log.i("2016", "action_save");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * Moves the magnifier to the opposite top corner when the finger comes near the one it
     * occupies. With a 200 px magnifier (radius 100) in a 1080 px wide view, a touch near the top
     * with x above 780 docks it at the start, and with x below 300 at the end. Touches between
     * those bounds leave it where it is. The vertical bound adds the image view's Y position
     * within its parent.
     */
    public void moveLupaAwayFromTouch(float x, float y) {
        int lupaRadius = tempLupaImageView.getWidth() / 2;

        if (x > (tempZoomImageView.getWidth() - tempLupaImageView.getWidth() - lupaRadius)
                && y < (tempZoomImageView.getY() + tempLupaImageView.getHeight() + lupaRadius)) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tempLupaImageView.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            tempLupaImageView.setLayoutParams(params);

        }
        if (x < (tempLupaImageView.getWidth() + lupaRadius)
                && y < (tempZoomImageView.getY() + tempLupaImageView.getHeight() + lupaRadius)) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tempLupaImageView.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            tempLupaImageView.setLayoutParams(params);

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (resultData != null) {

            if (resultData.hasExtra("idProjeto")) {
                tempHistoryController.reset();
                openProject(tempDatabaseHandler.findProjectById(resultData.getLongExtra("idProjeto", -1)));
            } else if (requestCode == 1 && resultCode == RESULT_OK) {
                tempHistoryController.reset();
                try {
                    loadImageFromUri(resultData.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_LONG).show();
                }
            }

        }
        if (project != null) {
            if (tempDatabaseHandler.findProjectById(project.getId()) == null) {
                tempHistoryController.reset();
                loadLastProject();
            }
        }
    }

    /**
     * Decodes in two passes. The first reads only the bounds, so the sample size can be chosen
     * from the longest side, capped at MAX_SIZE; a 3000x2000 photo, for example, asks for 3000 or
     * MAX_SIZE, whichever is smaller. An IOException from the first pass propagates to
     * onActivityResult, which shows the failure toast, whereas failures in the second pass are
     * caught here with the same toast.
     */
    public void loadImageFromUri(Uri photoUri) throws IOException {
        projectLoaded = false;
        tempHistoryController.reset();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream photoStream = getContentResolver().openInputStream(photoUri);
        BitmapFactory.decodeStream(photoStream, null, options);
        photoStream.close();

        int size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
        if (size > NDES_SaveActivity.MAX_SIZE) {
            size = NDES_SaveActivity.MAX_SIZE;
        }

        // The target is a square of the capped longest side, so the sample size depends on that
        // one value.
        options.inSampleSize = NDES_Utils.calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false;
        options.inScaled = false;

        try {
            photoStream = getContentResolver().openInputStream(photoUri);
            Bitmap b = BitmapFactory.decodeStream(photoStream, null, options);
            // The numeric suffix is drawn from 0 to 999999, so two projects can receive the same
            // name.
            String name = getResources().getString(R.string.project_name) + "_" + ((int) (Math.random() * 1e6));
            int rotation = NDES_Utils.getRotation(photoUri, this);
            photoStream.close();

            // Only a positive rotation triggers the rotated copy, which is filtered; zero leaves
            // the decoded bitmap as it is.
            if (rotation > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }

            // The project receives its own mutable ARGB_8888 copy of the bitmap plus a preview,
            // and it is inserted before openProject, which stores p.getId() as the last project.
            final NDES_project project = new NDES_project(name, b.copy(Bitmap.Config.ARGB_8888, true), NDES_Utils.createPreview(this, b, name));
            project.setMaxWidth(size);
            project.insert(tempDatabaseHandler);
            openProject(project);

        } catch (Exception ex) {
            Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Releases the current project first in every case. Because of the short-circuit, restoreImage
     * is only attempted when the project has no image path, and if it fails the project is removed
     * and nothing else changes. The project field then still refers to the old project while
     * projectLoaded stays false.
     */
    public void openProject(final NDES_project p) {
        releaseCurrentProject();

        if (p.getImagePath() == null && !p.restoreImage(this, tempDatabaseHandler)) {
            p.removeInvalid(tempDatabaseHandler);
        } else {
            toolDetailImage.setClickable(false);
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("idUltimoProjeto", p.getId());
            editor.apply();

            project = p;
            projectLoaded = true;

            tempToolsController.setToolsEnabled(true);

            if (p.getPreviewBitmap() != null) {
                // Rebuilds the full-size mask from the stored preview by the inverse scale: a
                // 1000x750 preview at a scale of 0.5 gives a 2000x1500 mask.
                tempToolsController.setMaskBitmap(Bitmap.createScaledBitmap(
                        p.getPreviewBitmap(),
                        Math.round(p.getPreviewBitmap().getWidth() * (1.0f / p.getScale())),
                        Math.round(p.getPreviewBitmap().getHeight() * (1.0f / p.getScale())),
                        true));
            }

            toolBarLayout.setVisibility(View.VISIBLE);
            updateMenuIcons(menu);

            // Frames from the animation controller reach the image view only while playback is
            // shown, so frames delivered after playback ends do not overwrite the editing view.
            tempAnimacaoController = NDES_AnimacaoController.getInstance(project);
            tempAnimacaoController.setAnimateListener(
                    new NDES_AnimacaoController.AnimateListener() {
                        @Override
                        public void onFrame(Bitmap frame) {
                            if (projectLoaded && tempToolsController.isSubToolbarShown()) {
                                tempZoomImageView.setImageBitmap(frame);
                            }
                        }
                    });
            refreshDisplayedImage();
        }
    }

    /**
     * Stops any running animation and closes the sub toolbar only when a controller already
     * exists. It always reinitialises and disables the tools, and resets zoom only when a project
     * was open.
     */
    private void releaseCurrentProject() {
        if (tempAnimacaoController != null) {
            tempAnimacaoController.release(this);
            tempToolsController.hideSubToolbar();
        }

        projectLoaded = false;
        tempToolsController.initViews();
        tempToolsController.setToolsEnabled(false);

        if (project != null) {
            tempZoomImageView.resetZoom();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        // Closes the playback sub toolbar before pausing, so it is not left shown while the
        // activity is in the background.
        tempToolsController.hideSubToolbar();
        super.onPause();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onLowMemory() {
        // Runtime.gc only suggests a collection; the call returns whether or not memory is freed.
        Runtime.getRuntime().gc();
        super.onLowMemory();
    }

    /**
     * Passed to render on every refresh and never changed in this activity.
     */
    private boolean fullQuality = false;

    /**
     * The frame is rendered at the current zoom and tool overlays are drawn onto it. In modes 2, 3
     * and 6 the magnifier receives this frame before drawWithColor is applied with the background
     * colour, and the result replaces the displayed image. Nothing happens before a project has
     * loaded.
     */
    public void refreshDisplayedImage() {
        if (projectLoaded) {
            toolDetailImage.setVisibility(View.INVISIBLE);

            displayBitmap = tempAnimacaoController.render(fullQuality, tempZoomImageView.getZoomScale());

            tempToolsController.drawOverlay(displayBitmap, tempZoomImageView.getZoomScale());

            if (tempToolsController.getMode() == 3 || tempToolsController.getMode() == 6
                    || tempToolsController.getMode() == 2) {
                tempLupaImageView.setImageBitmap(displayBitmap, tempZoomImageView.getZoomScale());
            }

            displayBitmap = tempAnimacaoController.drawWithColor(NDES_Utils.getColor(this, R.color.colorFundoCrop), displayBitmap);

            tempZoomImageView.setImageBitmap(displayBitmap);
            tempZoomImageView.invalidate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2, the photo permission, is handled. An empty grantResults array
        // leaves granted true, so the stored listener also runs in that case.
        switch (requestCode) {
            case 2:
                boolean granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    if (permissionListener != null) {
                        permissionListener.onPermissionsGranted();
                    }
                }
                break;
        }
    }

    /**
     * Loads the image named by imagePath with the same two-pass decode, rotation and project
     * creation as loadImageFromUri. It returns "Yes" or "Error" as the result. Its project field
     * is separate from the activity's and reaches openProject only on the main thread in
     * onPostExecute.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        NDES_project project;

        @Override
        public void onPreExecute() {
            loadingDialog = new Dialog(NDES_EditActivity.this);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.setContentView(R.layout.ndes_waitdialog);
            loadingDialog.show();

        }

        @Override
        public String doInBackground(String... params) {
            try {
                // Loading is blocked and history is cleared before decoding, so touches during the
                // load are ignored.
                projectLoaded = false;
                tempHistoryController.reset();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream photoStream = getContentResolver().openInputStream(
                        Uri.fromFile(new File(imagePath)));
                BitmapFactory.decodeStream(photoStream, null, options);
                photoStream.close();

                int size;
                // The longest side of the image sets the decode target, as in loadImageFromUri.
                if (options.outWidth > options.outHeight) {
                    size = options.outWidth;
                } else {
                    size = options.outHeight;
                }
                if (size > NDES_SaveActivity.MAX_SIZE) {
                    size = NDES_SaveActivity.MAX_SIZE;
                }

                options.inSampleSize = NDES_Utils.calculateInSampleSize(options, size, size);
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inDither = false;
                options.inScaled = false;

                photoStream = getContentResolver().openInputStream(
                        Uri.fromFile(new File(imagePath)));
                Bitmap b = BitmapFactory.decodeStream(photoStream, null, options);
                String name = getResources().getString(R.string.project_name) + "_" + ((int) (Math.random() * 1e6));
                int rotation = NDES_Utils.getRotation(Uri.fromFile(new File(imagePath)), NDES_EditActivity.this);
                photoStream.close();

                if (rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }

                project = new NDES_project(name, b.copy(Bitmap.Config.ARGB_8888, true), NDES_Utils.createPreview(NDES_EditActivity.this, b, name));
                project.setMaxWidth(size);
                project.insert(tempDatabaseHandler);
                return "Yes";
            } catch (Exception ex) {
                ex.printStackTrace();
                return "Error";
            }

        }

        @Override
        public void onPostExecute(String s) {
            // The result is compared ignoring case, and the loading dialog is dismissed on both
            // outcomes.
            if (!s.equalsIgnoreCase("Error")) {
                NDES_EditActivity.this.openProject(project);
            } else {
                Toast.makeText(NDES_EditActivity.this, NDES_EditActivity.this.getResources().getText(R.string.load_image_fail), Toast.LENGTH_LONG).show();
            }
            loadingDialog.dismiss();
        }
    }

    /**
     * Shows a placeholder dialog and, 1800 ms later, dismisses it and shows the AdMob
     * interstitial. The Handler is created on the calling thread, the main thread here, so the
     * delayed run happens there.
     */
    private void googleInterShow() {
        adDialog = new Dialog(this);
        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        adDialog.setContentView(R.layout.ndes_ad_dialog);
        adDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adDialog.dismiss();
                mInterstitialAd.show();
            }
        }, 1800);
    }

    /**
     * Same 1800 ms placeholder sequence as googleInterShow, followed by the Facebook interstitial.
     */
    private void fbInterShow() {
        adDialog = new Dialog(this);
        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        adDialog.setContentView(R.layout.ndes_ad_dialog);
        adDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adDialog.dismiss();
                fb_interstitialAd.show();
            }
        }, 1800);
    }

    @Override
    protected void onDestroy() {
        // Releases fb_banner and fb_interstitialAd before the activity is destroyed; each is
        // null-checked first.
        if (fb_banner != null) {
            fb_banner.destroy();
        }

        if (fb_interstitialAd != null) {
            fb_interstitialAd.destroy();
        }

        super.onDestroy();
    }

    /**
     * Builds a full-screen exit dialog that cannot be dismissed by touching outside it or with the
     * back key. It closes only through the exit area, which dismisses it, or through yes, which
     * also finishes the activity. A native ad is requested each time it opens.
     */
    public void backDialog() {
        backDialogView = new Dialog(this);
        this.backDialogView.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.backDialogView.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.backDialogView.setCanceledOnTouchOutside(false);
        this.backDialogView.setCancelable(false);
        this.backDialogView.setContentView(R.layout.ndes_dialog_backdelete);
        this.backDialogView.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        this.backDialogView.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        RelativeLayout exit_layout = this.backDialogView.findViewById(R.id.exitLayout);
        RelativeLayout yes = this.backDialogView.findViewById(R.id.yes);

        LinearLayout addUnifiedNativeAdLayout = this.backDialogView.findViewById(R.id.native_ad_container1);

        AdMobNativeBack(addUnifiedNativeAdLayout);

        exit_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backDialogView.dismiss();
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backDialogView.dismiss();
                finish();
            }
        });

        this.backDialogView.show();
    }

    /**
     * Requests an AdMob native ad with video options. On success the inflated ad replaces anything
     * already in the container; on failure the Facebook native ad is loaded into the dialog's
     * second container instead.
     */
    public void AdMobNativeBack(final LinearLayout addUnifiedNativeAdLayout) {
        AdLoader.Builder builder = new AdLoader.Builder(this, prefs.getString("native_id", "6"));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unit_admob, null);
                populateUnifiedNativeAdView(unifiedNativeAd, adView);
                addUnifiedNativeAdLayout.removeAllViews();
                addUnifiedNativeAdLayout.addView(adView);
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                FBNativeBack(NDES_EditActivity.this, (NativeAdLayout) backDialogView.findViewById(R.id.native_ad_container_fb1));
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads a Facebook native ad and fills the inflated layout only once it arrives; errors,
     * clicks and impressions are ignored. Any earlier view registration is cleared before the new
     * layout is registered, with the title and call-to-action as the clickable views.
     */
    public void FBNativeBack(Context context, NativeAdLayout nativeAdLayout) {
        NativeAd nativeAd = new NativeAd(this, prefs.getString("fb_native", "9"));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                nativeAd.unregisterView();
                LayoutInflater inflater = LayoutInflater.from(context);
                LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.ad_unit_facebook, nativeAdLayout, false);
                nativeAdLayout.addView(adView);

                LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
                AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, nativeAdLayout);
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adOptionsView, 0);

                AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                nativeAdTitle.setText(nativeAd.getAdvertiserName());
                nativeAdBody.setText(nativeAd.getAdBodyText());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                // INVISIBLE rather than GONE keeps the button's space in the layout when the ad
                // has no call to action.
                nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);

                nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }

    /**
     * Fills the AdMob native view. The media view is used when the ad has video, and otherwise the
     * first image. Optional assets that are null are hidden: the icon, stars and advertiser with
     * GONE, the price and store with INVISIBLE, which keeps their space.
     */
    public void populateUnifiedNativeAdView(UnifiedNativeAd nativead, UnifiedNativeAdView nativeAdView) {
        VideoController videoController = nativead.getVideoController();

        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }


        });

        com.google.android.gms.ads.formats.MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);
        ImageView mainImageView = nativeAdView.findViewById(R.id.ad_image);

        // show the video if the ad has one, otherwise its first image
        if (videoController.hasVideoContent()) {
            nativeAdView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            nativeAdView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            com.google.android.gms.ads.formats.NativeAd.Image image = nativead.getImages().get(0);
            mainImageView.setImageDrawable(image.getDrawable());
        }

        // Set other ad assets.
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
        nativeAdView.setPriceView(nativeAdView.findViewById(R.id.ad_price));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
        nativeAdView.setStoreView(nativeAdView.findViewById(R.id.ad_store));
        nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativead.getHeadline());

        ((TextView) nativeAdView.getBodyView()).setText(nativead.getBody());
        ((Button) nativeAdView.getCallToActionView()).setText(nativead.getCallToAction());

        if (nativead.getIcon() == null) {
            nativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(
                    nativead.getIcon().getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativead.getPrice() == null) {
            nativeAdView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) nativeAdView.getPriceView()).setText(nativead.getPrice());
        }

        if (nativead.getStore() == null) {
            nativeAdView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) nativeAdView.getStoreView()).setText(nativead.getStore());
        }

        if (nativead.getStarRating() == null) {
            nativeAdView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) nativeAdView.getStarRatingView())
                    .setRating(nativead.getStarRating().floatValue());
            nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativead.getAdvertiser() == null) {
            nativeAdView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) nativeAdView.getAdvertiserView()).setText(nativead.getAdvertiser());
            nativeAdView.getAdvertiserView().setVisibility(View.VISIBLE);
        }


        // Called last, after every asset view is assigned and filled, so the ad is attached to a
        // fully populated view.
        nativeAdView.setNativeAd(nativead);
    }
}

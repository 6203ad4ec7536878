/*
 * Lets the user choose a crop shape over the project's photo, saves that crop with the project,
 * then renders one loop of the animation into an MP4 on a background task. onCreate rebuilds the
 * full project from the database, since only its id and name come through the intent. Export asks
 * NDES_AnimacaoController for a bitmap at each frame time, converts it to a JCodec RGB picture and
 * feeds the sequence encoder. The finished file then opens in the video player, or a message shows
 * if encoding threw.
 */
package com.evsaria.picanim.activites;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evsaria.picanim.R;
import com.evsaria.picanim.beans.NDES_project;
import com.evsaria.picanim.controllers.NDES_AnimacaoController;
import com.evsaria.picanim.controllers.NDES_Utils;
import com.evsaria.picanim.database.NDES_DatabaseHandler;
import com.evsaria.picanim.views.NDES_CropImageView;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

/**
 * Crops the project and saves one loop of its animation as an MP4 in the videos folder.
 */
public class NDES_SaveActivity extends AppCompatActivity {
    public static final String EXTRA_PROJECT = "project";
    /**
     * The largest side, in pixels, that a loaded photo keeps.
     */
    public static final int MAX_SIZE = 1024;
    /**
     * Frames per second of the encoded video, also used to space the frame times asked of the
     * controller.
     */
    private static final int FRAME_RATE = 30;

    private NDES_project project;
    private NDES_DatabaseHandler databaseHandler;
    private NDES_CropImageView cropImageView;
    /**
     * Shared by ExportTask's onPreExecute and onPostExecute, which both run on the main thread.
     */
    private Dialog waitDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ndes_save);

        databaseHandler = NDES_DatabaseHandler.getInstance(this);
        project = getIntent().getParcelableExtra(EXTRA_PROJECT);
        // The parcel carries only id and name, so both reload calls must run before getBitmap is
        // used.
        project.restoreImage(this, databaseHandler);
        project.restoreState(databaseHandler);

        cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setImageBitmap(project.getBitmap());

        // Parallel arrays: the button at index i selects the crop mode at index i, so both must
        // keep the same length and order.
        int[] buttons = {R.id.btOriginal, R.id.btQuadrado, R.id.btLivre, R.id.bt16_9, R.id.bt4_3};
        int[] modes = {NDES_CropImageView.ORIGINAL, NDES_CropImageView.QUADRADO, NDES_CropImageView.LIVRE,
                NDES_CropImageView._16_9, NDES_CropImageView._4_3};
        for (int i = 0; i < buttons.length; i++) {
            // Copied into a final local so each listener captures its own mode rather than the
            // loop index.
            final int mode = modes[i];
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cropImageView.setModoAtual(mode);
                }
            });
        }

        findViewById(R.id.btSalvar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop view works in the photo's own pixels, as getCropRect is read.
                RectF crop = cropImageView.getCrop();
                // Edges are rounded to the nearest whole pixel, so a crop spanning 10.4 to 99.6
                // becomes 10 to 100.
                project.setCropRect(new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom)));
                // Saved before export starts, so the crop and current state are in the database
                // even if encoding fails.
                project.save(databaseHandler);
                new ExportTask().execute();
            }
        });
    }

    /**
     * Renders one loop, the project's duration at 30 frames a second, as the preview does, and
     * encodes it.
     */
    private File exportVideo() throws IOException {
        // The controller is given the project's full duration and its frames are prepared before
        // any renderFrameAt call.
        NDES_AnimacaoController animacaoController = NDES_AnimacaoController.getInstance(project);
        animacaoController.setDuration(project.getDuration());
        animacaoController.prepareFrames();

        // The timestamp in the name keeps repeated exports of one project from overwriting each
        // other.
        File video = new File(NDES_Utils.getStorageFolder(getString(R.string.videos_folder)),
                project.getName() + "_" + System.currentTimeMillis() + ".mp4");
        SeekableByteChannel channel = NIOUtils.writableChannel(video);
        try {
            SequenceEncoder encoder = SequenceEncoder.createWithFps(channel, Rational.R(FRAME_RATE, 1));
            // Integer arithmetic in milliseconds: the default 10000 ms gives 300 frames, and 1050
            // ms rounds down to 31.
            int frames = project.getDuration() * FRAME_RATE / 1000;
            for (int i = 0; i < frames; i++) {
                // Frame i is taken at i*1000/30 ms, so frame 3 is at 100 ms and the last of 300
                // frames at about 9966.7 ms.
                encoder.encodeNativeFrame(toPicture(animacaoController.renderFrameAt(i * 1000f / FRAME_RATE)));
            }
            // finish writes the container's closing data, so it must come before the channel is
            // closed.
            encoder.finish();
        } finally {
            // The channel is closed even when encoding throws.
            NIOUtils.closeQuietly(channel);
        }
        return video;
    }

    /**
     * JCodec's RGB picture holds each byte as its value less 128. Its encoder turns RGB into
     * full-range YUV but writes the video as studio range, as its own decoder and players read
     * it, so the values are first brought into 16..235. The sides are made even for the
     * encoder's 4:2:0 colour.
     */
    private static Picture toPicture(Bitmap frame) {
        // Clearing the lowest bit rounds odd sides down, so an 801x601 frame is encoded at 800x600
        // without its last column and row.
        int width = frame.getWidth() & ~1;
        int height = frame.getHeight() & ~1;
        int[] pixels = new int[width * height];
        // Reads only the even-sized top-left region with a row stride equal to that width, so
        // pixels line up with the picture's rows.
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        // Plane 0 holds interleaved R, G, B bytes, three per pixel in row order.
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            rgb[3 * i] = studioRange(Color.red(pixels[i]));
            rgb[3 * i + 1] = studioRange(Color.green(pixels[i]));
            rgb[3 * i + 2] = studioRange(Color.blue(pixels[i]));
        }
        return picture;
    }

    private static byte studioRange(int value) {
        // Maps 0..255 to 16..235, then shifts by 128 into a signed byte: 0 becomes -112, 255
        // becomes 107, and 128 gives 16+109=125, stored as -3.
        return (byte) (16 + value * 219 / 255 - 128);
    }

    /**
     * Runs exportVideo off the main thread while the wait dialog covers the screen.
     */
    private class ExportTask extends AsyncTask<Void, Void, File> {

        @Override
        public void onPreExecute() {
            waitDialog = new Dialog(NDES_SaveActivity.this);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets only the dialog layout's own content show.
            waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            waitDialog.setContentView(R.layout.ndes_waitdialog);
            // Not cancelable, so back cannot dismiss the dialog while encoding runs.
            waitDialog.setCancelable(false);
            waitDialog.show();
        }

        @Override
        public File doInBackground(Void... params) {
            try {
                return exportVideo();
            } catch (IOException e) {
                // An IOException becomes a null result, which onPostExecute turns into the failure
                // message.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(File video) {
            waitDialog.dismiss();
            if (video == null) {
                Toast.makeText(NDES_SaveActivity.this, R.string.save_video_fail, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(NDES_SaveActivity.this, NDES_VideoViewActivity.class);
            // The extra named vdoUri carries a plain file path, which the video screen passes to
            // setVideoPath.
            intent.putExtra("vdoUri", video.getPath());
            startActivity(intent);
        }
    }
}

/*
 * Start screen that sends the user either to pick an image through the system picker or to the
 * saved-videos list. A picked image arrives in onActivityResult as a content Uri, is streamed into
 * a fixed cache file, and that file's path goes to the editor in the "path" extra.
 */
package com.evsaria.picanim.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evsaria.picanim.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's start: pick a photo to animate, or open My videos.
 */
public class NDES_MainActivity extends AppCompatActivity {
    /**
     * Request code checked in onActivityResult, so only results from this picker launch are
     * handled.
     */
    private static final int PICK_PHOTO = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ndes_main);

        findViewById(R.id.btPickPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an image MIME wildcard lets any installed picker return
                // one image.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO);
            }
        });
        findViewById(R.id.btMyVideos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NDES_MainActivity.this, NDES_VdoListActivity.class));
            }
        });
    }

    /**
     * The picker hands back a content Uri and the editor reads a file path, so the photo is
     * copied into the app's cache first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && resultData != null) {
            // The same cache file name is used on every pick, so each new photo overwrites the
            // previous copy.
            File photo = new File(getCacheDir(), "picked_photo");
            try (InputStream in = getContentResolver().openInputStream(resultData.getData());
                 OutputStream out = new FileOutputStream(photo)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until the stream reports no more bytes.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // A failed open or copy shows a message and returns without opening the editor.
                Toast.makeText(this, R.string.load_image_fail, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, NDES_EditActivity.class);
            intent.putExtra("path", photo.getPath());
            startActivity(intent);
        }
    }
}

/*
 * Shows one image file, named by the "image_path" extra, in an ImageView; a missing extra or file
 * leaves the view empty. While it is resumed the application is marked inactive, and it is marked
 * active again only when the screen is destroyed.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import java.io.File;

public class ImageDisplayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_display);

        ImageView imageView = findViewById(R.id.imageView);

        Intent intent = getIntent();
        String imagePath = intent.getStringExtra("image_path");
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                // The file is decoded at full size; decodeFile returns null for an undecodable
                // file, which leaves the view empty.
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MirrorApplication.getInstance().setActive(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MirrorApplication.getInstance().setActive(false);
    }

}

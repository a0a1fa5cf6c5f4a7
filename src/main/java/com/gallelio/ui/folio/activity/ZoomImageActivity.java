/*
 * Shows one image from a URL extra full screen with pinch zoom, using the reader's colour scheme.
 * Opening the screen records the URL through SavedScreen. The close button, a tap on the image and
 * Back each record the close before or while finishing. Glide loads the image, and both its
 * success and failure callbacks attach a PhotoView zoom handler whose tap closes the screen. On
 * success in night mode the image colours are also inverted. Brightness on resume comes from
 * mConfig, which setConfig fills. The background and inversion come from config, which is reread
 * from storage just after setConfig.
 */
package com.gallelio.ui.folio.activity;

import android.app.Activity;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gallelio.Config;
import com.gallelio.util.AppUtil;
import com.gallelio.util.SavedScreen;

import ru.calsazo.reader.R;

import trikita.log.Log;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomImageActivity extends Activity {

    /**
     * A 4x5 colour matrix that turns each RGB channel into 255 minus its value and leaves alpha
     * unchanged. For example, red 200 becomes 55.
     */
    private static final float NEGATIVE[] = {
            -1.0f, 0, 0, 0, 255.0f,
            0, -1.0f, 0, 0, 255.0f,
            0, 0, -1.0f, 0, 255.0f,
            0, 0, 0, 1.0f, 0};

    /**
     * Only created inside Glide's callbacks, so it stays null until the image load either finishes
     * or fails.
     */
    private PhotoViewAttacher mAttacher;
    /**
     * Reread from storage after setConfig has run. It drives the background colour and the night
     * inversion.
     */
    private Config config;
    /**
     * Filled by setConfig. It drives the window brightness in onResume.
     */
    private Config mConfig;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image);

        String img = getIntent().getStringExtra("url");

        // Records that the zoom screen is open for this image URL. Each close path below records
        // the close.
        SavedScreen.saveOpenZoomActivity(getApplicationContext(), img);

        setConfig();
        // This read comes after setConfig, which saves a config when none was stored. The order of
        // these two calls matters.
        config = AppUtil.getSavedConfig(this);

        imageView = findViewById(R.id.imageView4);

        findViewById(R.id.btn_image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SavedScreen.saveCloseZoomActivity(getApplicationContext());
                finish();
            }
        });

        // Both callbacks return false, so Glide still puts the loaded drawable, or its failure
        // result, into imageView. The zoom attacher is then wrapped around that view.
        Glide.with(this).load(img)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        mAttacher = new PhotoViewAttacher(imageView);
                        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                            @Override
                            public void onViewTap(View view, float x, float y) {
                                SavedScreen.saveCloseZoomActivity(getApplicationContext());
                                finish();
                            }
                        });
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mAttacher = new PhotoViewAttacher(imageView);
                        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                            @Override
                            public void onViewTap(View view, float x, float y) {
                                SavedScreen.saveCloseZoomActivity(getApplicationContext());
                                finish();
                            }
                        });

                        // The inversion is applied only on a successful load, so a failed image is
                        // never tinted.
                        if (config.isNightMode()) {
                            imageView.setColorFilter(new ColorMatrixColorFilter(NEGATIVE));
                        }
                        return false;
                    }
                }).into(imageView);

        // Night mode is checked after sunrise mode, so if both report true, the night background
        // wins.
        if (config.isSunriseMode()) {
            findViewById(R.id.background).setBackgroundResource(R.color.sunrise);
        }

        if (config.isNightMode()) {
            findViewById(R.id.background).setBackgroundResource(R.color.night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume");

        // A level of zero or more goes into the window attributes. A negative level sets -1, so
        // the system brightness applies.
        if (mConfig.getBrightessLevel() >= 0) {
            getWindow().getAttributes().screenBrightness = mConfig.getBrightessLevel();
        } else {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = -1F;
            getWindow().setAttributes(layout);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("onPause");
    }

    private void setConfig() {
        // The saved config comes first. The intent's config is used and saved only when nothing is
        // stored, and otherwise a default is built and saved.
        if (AppUtil.getSavedConfig(this) != null) {
            mConfig = AppUtil.getSavedConfig(this);
        } else if ((Config) getIntent().getParcelableExtra("config") != null) {
            mConfig = getIntent().getParcelableExtra("config");
            AppUtil.saveConfig(this, mConfig);
        } else {
            mConfig = new Config.ConfigBuilder().build();
            AppUtil.saveConfig(this, mConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // Records the close after the default Back handling. It uses the application context,
        // which stays valid while this activity finishes.
        super.onBackPressed();
        SavedScreen.saveCloseZoomActivity(getApplicationContext());
    }
}

// Small replacement for Android-Image-Cropper (com.theartofdev.edmodo.cropper), written from this
// app's callers.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Crops the picture it is given (turned upright by its EXIF orientation, scaled down to at most
 * {@link #MAX_SIDE} px a side, the centre square when a fixed aspect ratio was asked, else whole),
 * writes it as a JPEG into the cache directory and returns its file Uri: RESULT_OK with the Uri,
 * {@link CropImage#CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE} with the error, RESULT_CANCELED when the
 * user leaves first. Declared in the app's manifest.
 */
public class CropImageActivity extends Activity {

    static final int MAX_SIDE = 2048;
    private static final int JPEG_QUALITY = 90;

    private CropTask cropTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the library's activity, which shows an interactive crop frame and waits for the
        // user to confirm, this stub shows only a spinner and starts cropping at once, so the
        // result comes back with no user input.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ProgressBar progressBar = new ProgressBar(this);
        root.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        boolean fixAspectRatio = intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false);
        cropTask = new CropTask(this, source, fixAspectRatio);
        cropTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (cropTask != null) {
            cropTask.cancel(true);
        }
        super.onDestroy();
    }

    void onCropDone(Uri source, Uri result, Exception error) {
        cropTask = null;
        if (isFinishing()) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_SOURCE, source);
        if (error == null) {
            data.putExtra(CropImage.EXTRA_RESULT_URI, result);
            setResult(RESULT_OK, data);
        } else {
            data.putExtra(CropImage.EXTRA_ERROR, error);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        }
        finish();
    }

    /**
     * Does the cropping off the main thread.
     */
    static class CropTask extends AsyncTask<Void, Void, Uri> {
        private final WeakReference<CropImageActivity> activityRef;
        private final File cacheDir;
        private final Uri source;
        private final boolean fixAspectRatio;
        private final ContentResolver resolver;
        private Exception error;

        CropTask(CropImageActivity activity, Uri source, boolean fixAspectRatio) {
            this.activityRef = new WeakReference<>(activity);
            this.cacheDir = activity.getCacheDir();
            this.resolver = activity.getContentResolver();
            this.source = source;
            this.fixAspectRatio = fixAspectRatio;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            try {
                if (source == null) {
                    throw new IllegalArgumentException("No picture to crop");
                }
                // Bounds first, to pick a sample size that keeps the decoded picture small.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try (InputStream in = open()) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    throw new IOException("Not a picture: " + source);
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                    options.inSampleSize *= 2;
                }
                Bitmap decoded;
                try (InputStream in = open()) {
                    decoded = BitmapFactory.decodeStream(in, null, options);
                }
                if (decoded == null) {
                    throw new IOException("Could not decode " + source);
                }

                int width = decoded.getWidth();
                int height = decoded.getHeight();
                int x = 0;
                int y = 0;
                // The library lets the user move a square frame over the picture; this stub always
                // takes the centred square, so a 3000x2000 decode gives side 2000 at x 500, y 0.
                if (fixAspectRatio) {
                    int side = Math.min(width, height);
                    x = (width - side) / 2;
                    y = (height - side) / 2;
                    width = side;
                    height = side;
                }
                Matrix matrix = new Matrix();
                float scale = Math.min(1f, (float) MAX_SIDE / Math.max(width, height));
                matrix.postScale(scale, scale);
                matrix.postRotate(readRotation());
                Bitmap cropped = Bitmap.createBitmap(decoded, x, y, width, height, matrix, true);
                if (cropped != decoded) {
                    decoded.recycle();
                }

                File file = File.createTempFile("cropped", ".jpg", cacheDir);
                try (OutputStream out = new FileOutputStream(file)) {
                    if (!cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                        throw new IOException("Could not write " + file);
                    }
                } finally {
                    cropped.recycle();
                }
                return Uri.fromFile(file);
            } catch (Exception | OutOfMemoryError e) {
                error = e instanceof Exception ? (Exception) e : new IOException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri uri) {
            CropImageActivity activity = activityRef.get();
            if (activity != null) {
                activity.onCropDone(source, uri, error);
            }
        }

        private InputStream open() throws FileNotFoundException {
            if (source.getScheme() == null || "file".equals(source.getScheme())) {
                return new FileInputStream(source.getPath());
            }
            InputStream in = resolver.openInputStream(source);
            if (in == null) {
                throw new FileNotFoundException("Cannot open " + source);
            }
            return in;
        }

        /**
         * Degrees a camera picture must be turned to stand upright, from its EXIF data.
         */
        private int readRotation() {
            try (InputStream in = open()) {
                ExifInterface exif = new ExifInterface(in);
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } catch (IOException | RuntimeException e) {
                return 0;
            }
        }
    }
}

// Small replacement for Android-Image-Cropper (com.theartofdev.edmodo.cropper), written from this
// app's callers.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Entry point of the cropper: {@code CropImage.activity(uri)...start(activity)} opens
 * {@link CropImageActivity}, whose answer comes back to onActivityResult with
 * {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE} and is read by {@link #getActivityResult(Intent)}.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    /**
     * Starts building a crop of the picture at uri (content:// or file://).
     */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The crop's outcome from the data returned to onActivityResult; null when there is none (the
     * user left the cropper).
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri source = data.getParcelableExtra(EXTRA_SOURCE);
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_ERROR);
        if (uri == null && error == null) {
            return null;
        }
        return new ActivityResult(source, uri, error);
    }

    /**
     * Result handed back by {@link CropImageActivity}.
     */
    public static final class ActivityResult extends CropImageView.CropResult {
        ActivityResult(Uri originalUri, Uri uri, Exception error) {
            super(originalUri, uri, error);
        }
    }

    /**
     * Options of one crop. Guidelines, auto zoom, scale type and multi touch shape the interactive
     * frame of the original cropper, which this replacement does not show: they are accepted and
     * have no effect. A fixed aspect ratio crops the centre square of the picture.
     */
    public static final class ActivityBuilder {
        private final Uri source;
        private boolean fixAspectRatio;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setAutoZoomEnabled(boolean autoZoomEnabled) {
            return this;
        }

        public ActivityBuilder setScaleType(CropImageView.ScaleType scaleType) {
            return this;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean multiTouchEnabled) {
            return this;
        }

        /**
         * true: the result is square (the original cropper's default 1:1 ratio); false: the
         * whole picture is kept.
         */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        /**
         * Opens the cropper for a result with {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE}.
         */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}

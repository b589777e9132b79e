// Small replacement for Android-Image-Cropper (com.theartofdev.edmodo.cropper), written from this
// app's callers.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/**
 * The option types and the result type of the cropper. This replacement crops without showing
 * an adjustable frame (see {@link CropImageActivity}), so it has no view of its own.
 */
public final class CropImageView {

    private CropImageView() {
    }

    /**
     * When the interactive frame would draw its guide lines.
     */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /**
     * How the interactive view would place the picture.
     */
    public enum ScaleType {
        FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE
    }

    /**
     * Outcome of a crop: the file Uri of the cropped picture, or the error that stopped it.
     */
    public static class CropResult {
        private final Uri originalUri;
        private final Uri uri;
        private final Exception error;

        CropResult(Uri originalUri, Uri uri, Exception error) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
        }

        /**
         * file:// Uri of the cropped JPEG in the app's cache directory; null on error.
         */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}

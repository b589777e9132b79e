package app.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Universal Image Loader set up once for the whole app, and the display options the screens use.
 */
public class ImageLoaderHelper {

    private static final int MEMORY_CACHE_BYTES = 8 * 1024 * 1024;
    private static final int DISK_CACHE_BYTES = 50 * 1024 * 1024;
    private static final int FADE_DURATION_MS = 300;

    private ImageLoaderHelper() {
    }

    /**
     * The shared loader, configured on first use with memory and disk caches. Later calls return
     * the same loader whatever context they pass.
     */
    public static synchronized ImageLoader getImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(MEMORY_CACHE_BYTES))
                    .diskCacheSize(DISK_CACHE_BYTES)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .defaultDisplayImageOptions(createDisplayOptions(0))
                    .build();
            imageLoader.init(configuration);
        }
        return imageLoader;
    }

    /**
     * Cached in memory and on disk. A placeholder drawable id other than 0 is shown while loading,
     * for an empty URL and when loading fails; 0 shows nothing.
     */
    public static DisplayImageOptions createDisplayOptions(int placeholder) {
        return baseOptions(placeholder).build();
    }

    /**
     * As createDisplayOptions, with the image drawn with corners rounded by the given radius in
     * pixels and faded in.
     */
    public static DisplayImageOptions createFadeDisplayOptions(int placeholder, int px) {
        return baseOptions(placeholder)
                .displayer(new RoundedFadeInBitmapDisplayer(px, FADE_DURATION_MS))
                .build();
    }

    private static DisplayImageOptions.Builder baseOptions(int placeholder) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true);
        if (placeholder != 0) {
            builder.showImageOnLoading(placeholder)
                    .showImageForEmptyUri(placeholder)
                    .showImageOnFail(placeholder);
        }
        return builder;
    }

    /**
     * Rounded corners, then a fade-in for images that came from the network or the disk (not for
     * those already in memory, which would flicker on every rebind).
     */
    static class RoundedFadeInBitmapDisplayer extends RoundedBitmapDisplayer {
        private final int durationMillis;

        RoundedFadeInBitmapDisplayer(int cornerRadiusPixels, int durationMillis) {
            super(cornerRadiusPixels);
            this.durationMillis = durationMillis;
        }

        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
            super.display(bitmap, imageAware, loadedFrom);
            if (loadedFrom != LoadedFrom.MEMORY_CACHE) {
                FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), durationMillis);
            }
        }
    }
}

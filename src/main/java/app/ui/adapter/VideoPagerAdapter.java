/*
 * Pages through home-screen video links. Each page carries a full-screen button, a show/hide
 * toggle and a share button. The show-video preference decides whether the full-screen button
 * appears and which arrow the toggle shows. A tap on the toggle asks the HomeFragment to flip that
 * preference. createVideoThumbnail is a standalone static helper that pulls one frame from a video
 * URL.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.common.AppPreferences;
import app.dialog.HomeFragment;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.VideoActivity;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class VideoPagerAdapter extends PagerAdapter {

    LayoutInflater inflater;
    Activity activity;
    ArrayList<String> videoLinks;
    HomeFragment callback;
    AppPreferences preferences;

    public VideoPagerAdapter(Activity activity, HomeFragment callback, ArrayList<String> videoLinks) {
        this.activity = activity;
        this.callback = callback;
        this.videoLinks = videoLinks;
        preferences = AppPreferences.getInstance(activity);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return videoLinks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged destroy and re-create every page.
        // That rebuild is how a changed show-video preference reaches pages that are already on
        // screen.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View rowView = inflater.inflate(R.layout.home_video_pager_item, null, false);

        ImageView ivFullScreen = (ImageView) rowView.findViewById(R.id.ivFullScreen);
        ivFullScreen.setVisibility(preferences.isShowVideo() ? View.VISIBLE : View.GONE);
        // The page's position is saved in the tag and read back when tapped, so tapping on page 2
        // opens videoLinks.get(2) in VideoActivity under the "video_link_bundle" extra.
        ivFullScreen.setTag(position);
        ivFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The tag holds a boxed Integer, and the cast unboxes it. A list shortened
                    // since the page was built throws here, and the exception is logged.
                    int position = (int) v.getTag();
                    Intent intent = new Intent(activity, VideoActivity.class);
                    intent.putExtra("video_link_bundle", videoLinks.get(position));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });

        ImageView ivHideShow = (ImageView) rowView.findViewById(R.id.ivHideShow);
        ivHideShow.setImageResource(preferences.isShowVideo() ? R.drawable.ic_white_arrow_up : R.drawable.ic_white_arrow_down);
        ivHideShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is read at tap time, so the toggle always asks for the opposite
                // of the current state, not the state the page was built with.
                callback.setVideoExpanded(!preferences.isShowVideo());
            }
        });

        ImageView ivShare = (ImageView) rowView.findViewById(R.id.ivShare);
        ivShare.setTag(position);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int position = (int) v.getTag();
                    // Shares the link string for the tapped page, found through the same
                    // position-in-tag lookup as the full-screen button.
                    GlobalFunctions.showShareDialog(activity, videoLinks.get(position));
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });

        PlayerView videoView = (PlayerView) rowView.findViewById(R.id.videoHome);

        // Add the view to the container
        container.addView(rowView);
        return rowView;
    }

    /**
     * Opens the URL with an empty header map and returns the frame picked by getFrameAtTime() with
     * no time given. It returns null if opening or decoding throws. The retriever is released in
     * finally on both paths, and a failure to release is only printed. Reading a remote source can
     * block, so callers should keep this off the UI thread.
     */
    public static Bitmap createVideoThumbnail(String url) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(url, new HashMap<String, String>());
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}

/*
 * ViewPager adapter that shows each photo URL in a rounded image view, with a per-page progress
 * bar that is visible only while that image loads. Each call to instantiateItem inflates a fresh
 * page, hooks a loading listener to that page's bar, adds the page to the container and returns
 * the page view as its key. isViewFromObject compares that key by identity, and destroyItem
 * removes it from the container.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.obnozo.wanasa.R;
import com.joooonho.SelectableRoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import app.common.ImageLoaderHelper;

public class UserRoundedImagePagerAdapter extends PagerAdapter {

	ArrayList<String> photoUrls;
	LayoutInflater inflater;

	/* ImageLoader */
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;

	public UserRoundedImagePagerAdapter(Activity activity, ArrayList<String> photoUrls) {
		this.photoUrls = photoUrls;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/* ImageLoader */
		imageLoader = ImageLoaderHelper.getImageLoader(activity);
		displayOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.default_picture);
	}

	@Override
	public int getCount() {
		// The photo list is kept by reference, so its current size is the page count.
		return photoUrls.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated with no parent, then attached exactly once by container.addView before
		// returning.
		View view = inflater.inflate(R.layout.user_rounded_image_item, null, false);
		// Declared final so the listener below can hide or show this page's own bar.
		final ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.pbUserImg);
		SelectableRoundedImageView ivImage = (SelectableRoundedImageView) view.findViewById(R.id.ivUserImg);

		/* Load Image */
		imageLoader.displayImage(photoUrls.get(position), ivImage, displayOptions, new ImageLoadingListener() {

			// Loading start shows the bar. Failure, completion and cancellation all hide it, so
			// the bar clears whichever way the load ends.
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				pbLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				pbLoading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				pbLoading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				pbLoading.setVisibility(View.GONE);
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}

/*
 * Shows one ViewPager page per PlanPrice, with its price and duration text. Pages follow the
 * PagerAdapter contract: instantiateItem adds a new page view to the container and returns that
 * view as its key, isViewFromObject compares by identity, and destroyItem removes it. The list is
 * held by reference, so its size at each getCount call decides how many pages exist.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

import app.common.AppPreferences;
import app.common.ImageLoaderHelper;
import app.model.PlanPrice;

public class SubscriptionPagerAdapter extends PagerAdapter {

	ArrayList<PlanPrice> subscriptions;
	LayoutInflater inflater;
	Activity activity;
	boolean isArabic;

	/* ImageLoader */
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;

	public SubscriptionPagerAdapter(Activity activity, ArrayList<PlanPrice> subscriptions) {
		this.activity = activity;
		this.subscriptions = subscriptions;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		isArabic = AppPreferences.getInstance(activity).getLanguage().equalsIgnoreCase("ar");

		/* ImageLoader */
		imageLoader = ImageLoaderHelper.getImageLoader(activity);
		displayOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.transparent_bg);
	}

	@Override
	public int getCount() {
		return subscriptions.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated with no parent; container.addView below is what attaches it.
		View view = inflater.inflate(R.layout.subscription_item, null, false);
		TextView tvPrice = (CustomTextView) view.findViewById(R.id.tvSubscriptionPrice);
		TextView tvPeriod = (CustomTextView) view.findViewById(R.id.tvSubscriptionPeriod);
		PlanPrice subscription = subscriptions.get(position);
		// Formats the currency, a space and the integer price; for example, currency "KWD" with
		// price 10 gives "KWD 10". Locale.US keeps the digits Western even when the device locale
		// is Arabic.
		tvPrice.setText(String.format(Locale.US, "%s %d", subscription.getCurrency(), subscription.getPrice()));
		tvPeriod.setText(subscription.getDurationText());
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}

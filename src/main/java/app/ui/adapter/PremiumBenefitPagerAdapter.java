/*
 * Builds one ViewPager page per Benefit, showing its title, description and icon in the app
 * language, and opens the premium offers screen when a page is tapped. The constructor reads the
 * language setting once, so pages created later keep that choice until a new adapter is made.
 * instantiateItem inflates a page, adds it to the container and returns the page view itself as
 * its key. isViewFromObject then matches that key by identity, and destroyItem removes the same
 * view.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.PremiumOffersActivity;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import app.common.AppPreferences;
import app.common.ImageLoaderHelper;
import app.model.Benefit;

public class PremiumBenefitPagerAdapter extends PagerAdapter {

	ArrayList<Benefit> items;
	LayoutInflater inflater;
	Activity activity;
	boolean isArabic;

	/* ImageLoader */
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;

	public PremiumBenefitPagerAdapter(Activity activity, ArrayList<Benefit> items) {
		this.activity = activity;
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Computed once; any language code other than "ar" (case-insensitive) selects the English
		// texts for every page.
		isArabic = AppPreferences.getInstance(activity).getLanguage().equalsIgnoreCase("ar");

		/* ImageLoader */
		imageLoader = ImageLoaderHelper.getImageLoader(activity);
		displayOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.transparent_bg);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without a parent so the view is attached exactly once, by container.addView
		// below.
		View view = inflater.inflate(R.layout.premium_profile_item, null, false);
		TextView tvTitle = (CustomTextView) view.findViewById(R.id.tvPremiumTitle);
		TextView tvMessage = (CustomTextView) view.findViewById(R.id.tvPremiumMsg);
		ImageView ivIcon = (ImageView) view.findViewById(R.id.ivPremium);
		Benefit benefit = items.get(position);
		tvTitle.setText(isArabic ? benefit.getName().getArabic() : benefit.getName().getEnglish());
		// The stored colour has no leading '#', so one is added first. If the result is not a
		// colour Color.parseColor accepts, the exception is logged and the title keeps its layout
		// colour.
		try {
			tvTitle.setTextColor(Color.parseColor("#"+benefit.getName().getColor()));
		} catch (Exception e) {
			GlobalFunctions.printException(e);
		}
		tvMessage.setText(isArabic ? benefit.getDescription().getArabic() : benefit.getDescription().getEnglish());

		/* Load Image */
		imageLoader.displayImage(benefit.getImage(), ivIcon, displayOptions);

		// Every page leads to the same offers screen; nothing about the tapped benefit is passed
		// in the intent.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(activity, PremiumOffersActivity.class);
					activity.startActivity(intent);
				} catch (Exception e) {
					GlobalFunctions.printException(e);
				}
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

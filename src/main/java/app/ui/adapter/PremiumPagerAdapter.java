/*
 * Pages through subscription plans. Each page shows a header image, a stack of benefit rows and an
 * upgrade button that opens SubscribePremiumActivity with that plan. instantiateItem inflates a
 * page, adds it to the container and returns it as its own key, which is why isViewFromObject
 * compares by identity and destroyItem removes that same view. Header height, icon size and the
 * Arabic flag are computed once in the constructor, so a later language change only shows in a new
 * adapter.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.common.ImageLoaderHelper;
import app.common.AppPreferences;
import app.model.Benefit;
import app.model.Plan;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.SubscribePremiumActivity;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class PremiumPagerAdapter extends PagerAdapter {

    LayoutInflater inflater;
    Activity activity;
    ArrayList<Plan> offers;
    /**
     * headerHeight is the header's size before its image loads. iconSize is the square edge used
     * for every benefit icon.
     */
    int headerHeight, iconSize;
    boolean isArabic;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    public PremiumPagerAdapter(Activity activity, ArrayList<Plan> offers) {
        this.activity = activity;
        this.offers = offers;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header height is the screen width times a fixed ratio, minus dip2pix(20). For
        // example, a 1080-pixel width gives 455 after the int cast, and if dip2pix(20) returns 60
        // the height is 395.
        headerHeight = (int) (GlobalFunctions.getScreenWidth(activity) * 0.42142856f) - GlobalFunctions.dip2pix(20, activity);
        iconSize = GlobalFunctions.dip2pix(20, activity);
        // Any case of the saved code "ar" selects the Arabic texts for all benefit rows.
        isArabic = AppPreferences.getInstance(activity).getLanguage().equalsIgnoreCase("ar");

        imageLoader = ImageLoaderHelper.getImageLoader(activity);
        options = ImageLoaderHelper.createDisplayOptions(R.drawable.transparent_bg);
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View rowView = inflater.inflate(R.layout.premium_offer_item, null, false);

        LinearLayout llBenefits = (LinearLayout) rowView.findViewById(R.id.llPremiumOffers);
        ImageView ivHeader = (ImageView) rowView.findViewById(R.id.ivPremiumHeader);
        // This height holds until the image loads. onLoadingComplete then replaces it with one
        // that follows the image's aspect ratio.
        ivHeader.getLayoutParams().height = headerHeight;
        TextView btnUpgrade = (CustomTextView) rowView.findViewById(R.id.btnUpgrade);

        Plan plan = offers.get(position);

            imageLoader.displayImage(plan.getImage(), ivHeader, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // When a load fails or is cancelled, the header falls back to the
                    // default_premium_header drawable, and any casting error is only logged.
                    try {
                        ImageView iv = (ImageView) view;
                        iv.setImageResource(R.drawable.default_premium_header);
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                    // The height scales the screen width by the image's height-to-width ratio,
                    // then subtracts dip2pix(20). For example, a 1000×500 image on a 1080-pixel
                    // screen gives 540 before that subtraction.
                    int height = (int) (GlobalFunctions.getScreenWidth(activity) * ((float) loadedImage.getHeight() / loadedImage.getWidth()));
                    view.getLayoutParams().height = height - GlobalFunctions.dip2pix(20, activity);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    try {
                        ImageView iv = (ImageView) view;
                        iv.setImageResource(R.drawable.default_premium_header);
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });

        // Benefit rows are appended in the order the plan lists them.
        for (Benefit benefit : plan.getBenefits()) {
            llBenefits.addView(createBenefitItem(benefit));
        }

        // The plan is stored on the button's tag, so the click reads it back from the tapped view
        // and sends it under the "premium_package_bundle" extra.
        btnUpgrade.setTag(plan);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Plan selectedPlan = (Plan) v.getTag();
                    Intent intent = new Intent(activity, SubscribePremiumActivity.class);
                    intent.putExtra("premium_package_bundle", selectedPlan);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });

        // The page must be added to the container before it is returned, or the pager would have a
        // key with no visible view.
        container.addView(rowView);
        return rowView;
    }

    private View createBenefitItem(Benefit benefit) {
        View rowView = inflater.inflate(R.layout.premium_profile_item, null, false);
        TextView tvTitle = (CustomTextView) rowView.findViewById(R.id.tvPremiumTitle);
        TextView tvMsg = (CustomTextView) rowView.findViewById(R.id.tvPremiumMsg);
        ImageView ivIcon = (ImageView) rowView.findViewById(R.id.ivPremium);

        // The name and the description each pick the Arabic or English text according to the flag
        // set in the constructor.
        tvTitle.setText(isArabic ? benefit.getName().getArabic() : benefit.getName().getEnglish());
        try {
            // The color is read as "#" plus the benefit's value, so "FF0000" gives red. A
            // malformed or missing value makes parseColor throw; the error is logged and the
            // layout's default color stays.
            tvTitle.setTextColor(Color.parseColor("#" + benefit.getName().getColor()));
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        tvMsg.setText(isArabic ? benefit.getDescription().getArabic() : benefit.getDescription().getEnglish());

        imageLoader.displayImage(benefit.getImage(), ivIcon, options);

        // These sizes are in scaled pixels, the default unit of setTextSize(float). They override
        // the sizes set in the layout.
        tvTitle.setTextSize(15);
        tvMsg.setTextSize(13);
        ivIcon.getLayoutParams().height = iconSize;
        ivIcon.getLayoutParams().width = iconSize;
        // Inactive benefits stay listed but are drawn at half opacity.
        rowView.setAlpha(benefit.isActive() ? 1f : 0.5f);

        return rowView;
    }
}

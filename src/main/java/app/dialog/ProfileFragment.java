/*
 * Fills a profile screen from MainActivity's current user and shows a pager of premium benefits
 * taken from a static catalog cache, or loaded with PackagesTask when the cache is empty. A load
 * that fails with "UnAuthorized" refreshes the token once and retries, and the retried flag stops
 * a second refresh. Other errors are reported through the "show_info_msg_broadcast" intent. Taps
 * on the photo, edit, settings and upgrade views open the matching activities.
 */
package app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.common.AppUtils;
import app.common.ImageLoaderHelper;
import app.model.Catalog;
import app.model.User;
import app.net.task.PackagesTask;
import app.ui.adapter.PremiumBenefitPagerAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.EditProfileActivity;
import com.obnozo.wanasa.activities.MainActivity;
import com.obnozo.wanasa.activities.PremiumOffersActivity;
import com.obnozo.wanasa.activities.SettingsActivity;
import com.obnozo.wanasa.activities.UserProfileActivity;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.customs.CircleImageView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import me.relex.circleindicator.CircleIndicator;

/**
 * Shows the signed-in user's name, age and photo, and a pager filled from
 * MainActivity.cachedCatalog. It must be hosted by MainActivity, because the activity is cast to it.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener{

	RelativeLayout progressBar;
	CircleImageView profileImage;
	CustomTextView nameAgeText,editProfileButton,settingsButton,upgradeButton;
	User user;
	View rootView;
	ViewPager benefitsPager;
	CircleIndicator indicator;
	ImageLoader imageLoader;
	DisplayImageOptions imageOptions;
	/**
	 * Set once a token refresh has been tried for the current load, so a second "UnAuthorized"
	 * ends in the session-expired screen instead of another refresh.
	 */
	boolean retried=false;
	/**
	 * Holds the latest request so that a new load can cancel the one still running.
	 */
	PackagesTask loadTask;

	/**
	 * Shows the spinner and starts a PackagesTask; on success the catalog is saved in
	 * MainActivity.cachedCatalog, where later profile screens find it, and is then shown.
	 */
	private void loadPackages(){
		progressBar.setVisibility(View.VISIBLE);
		if(loadTask!=null)
		{
			loadTask.cancel(true);
		}
		loadTask= new PackagesTask(hostActivity, new PackagesTask.PackagesCallback() {
			@Override
			public void onSuccess(Catalog catalog) {
				progressBar.setVisibility(View.GONE);
				retried=false;
				MainActivity.cachedCatalog =catalog;
				showBenefits();
			}

			@Override
			public void onError(String error) {
				// Trace: the first "UnAuthorized" with retried false refreshes the token; the
				// success runnable sets retried to true and calls loadPackages again; a second
				// "UnAuthorized" then hides the spinner and shows session expired. If the refresh
				// fails, only the spinner is hidden.
				if(error.equals("UnAuthorized")){
					if(retried){
						progressBar.setVisibility(View.GONE);
						AppUtils.showSessionExpired(hostActivity);
					}
					else {

						// Refresh the session once, then retry the request
						AppUtils.refreshToken(hostActivity, new Runnable() {
							@Override
							public void run() {
								retried=true;
								loadPackages();
							}
						}, new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
							}
						},true);

					}
				}
				else {
					// Any other error resets the retry flag. An empty error shows the generic
					// message, "no_internet" shows nothing here, and any other text is broadcast
					// as it is.
					retried=false;

					progressBar.setVisibility(View.GONE);
					if(error.isEmpty()) {
						try {
							hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast").
									putExtra("msg_bundle", getString(R.string.message_error_occured)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(!error.equals("no_internet")) {
						try {
							hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast").
									putExtra("msg_bundle", error));
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}


			}
		});
		loadTask.execute();
	}

	/**
	 * Needs rootView inflated first, because every lookup goes through it. It must also run before
	 * updateUserInfo and showBenefits, which use the loader and views set here.
	 */
	private void initViews(){

		imageLoader= ImageLoaderHelper.getImageLoader(hostActivity);
		imageOptions= ImageLoaderHelper.createDisplayOptions(R.drawable.default_picture);

		user=((MainActivity)hostActivity).currentUser;
		// With no user yet, an empty User stands in while MainActivity loads the real one.
		if(user==null)
		{
			user=new User();
			((MainActivity)hostActivity).loadUser(1);
		}

		progressBar=(RelativeLayout) rootView.findViewById(R.id.progressBar);

		nameAgeText=(CustomTextView)rootView.findViewById(R.id.tvUserNameAge);
		benefitsPager=(ViewPager)rootView.findViewById(R.id.vpProfilePlus);
		indicator=(CircleIndicator)rootView.findViewById(R.id.indicatorPlus);
		profileImage=(CircleImageView)rootView.findViewById(R.id.ciUserProfileImg);
		profileImage.setOnClickListener(this);

		editProfileButton=(CustomTextView) rootView.findViewById(R.id.tvEditProfile);
		editProfileButton.setOnClickListener(this);


		settingsButton=(CustomTextView) rootView.findViewById(R.id.tvSettings);
		settingsButton.setOnClickListener(this);

		upgradeButton=(CustomTextView) rootView.findViewById(R.id.btnUpgradeProfile);
		upgradeButton.setOnClickListener(this);


	}

	/**
	 * Builds the name label and loads the photo from the current user field; run it again after
	 * setUser to refresh the views.
	 */
	public void updateUserInfo(){
		try {

			String nameAge = user.getFirstName();
			// An age is appended only when a birth date is present and the computed age is
			// positive, e.g. the first name followed by ", 29". A failure while parsing lands in
			// the catch, which also skips loading the photo.
			if (!user.getDateOfBirth().isEmpty()) {
				Date birthDate = GlobalFunctions.convertStringToDate(user.getDateOfBirth(), "yyyy-MM-dd'T'HH:mm:ss");
				int age = GlobalFunctions.getAge(birthDate);
				if (age > 0) {
					nameAge += ", " + age;
				}
			}
			nameAgeText.setText(nameAge);

			imageLoader.displayImage(user.getProfile(), profileImage, imageOptions);
		}
		catch (Exception ex){
			GlobalFunctions.printException(ex);
		}
	}


	@Override
	public void onClick(View view) {

		switch (view.getId())
		{
			case R.id.btnUpgradeProfile:
				startActivity(new Intent(hostActivity, PremiumOffersActivity.class));
				break;
			// Sends this fragment's user, which can be the empty placeholder from initViews, while
			// edit profile reads MainActivity.currentUser when it is clicked.
			case R.id.ciUserProfileImg:
				try {
					Intent intent = new Intent(hostActivity, UserProfileActivity.class);
					intent.putExtra("user_bundle", user);
					intent.putExtra("from_chat_bundle", false);
					intent.putExtra("from_profile_bundle", true);
					startActivity(intent);
				}catch (Exception e) {
					GlobalFunctions.printException(e);
				}
				break;
			case R.id.tvEditProfile:
				Intent editProfileIntent = new Intent(hostActivity, EditProfileActivity.class);
				editProfileIntent.putExtra("user_bundle", ((MainActivity)hostActivity).currentUser);
				startActivity(editProfileIntent);
				break;
			case R.id.tvSettings:
				startActivity(new Intent(hostActivity,SettingsActivity.class));
				break;

		}
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		// The views and user are set first, then the labels, then the benefits, since each step
		// uses fields set by the one before.
		initViews();
		updateUserInfo();

		// Benefits are reused from the static cache when it has entries. Otherwise they are fetched.
		if(MainActivity.cachedCatalog!=null&&MainActivity.cachedCatalog.getInfo().size()!=0)
			showBenefits();
		else
			loadPackages();

		((WanasahApp) hostActivity.getApplication()).trackScreen(getActivity(), "Android - Profile");

		return rootView;
	}

	/**
	 * Reads MainActivity.cachedCatalog directly, so it must be set before this runs. The
	 * registered indicator observer keeps the dots in step when the adapter's data set changes.
	 */
	public void showBenefits(){

		PagerAdapter pagerAdapter = new PremiumBenefitPagerAdapter(hostActivity, MainActivity.cachedCatalog.getInfo());
		benefitsPager.setAdapter(pagerAdapter);
		indicator.setViewPager(benefitsPager);
		pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());

		// The upgrade button appears only once the benefits are shown.
		upgradeButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Only replaces the field; the views keep the old values until updateUserInfo runs.
	 */
	public void setUser(User user) {
		this.user = user;
	}

}

/*
 * RecyclerView adapter that shows one card per entry in a list of strings, and uses each string as
 * that card's image URI. The card width is fixed once in the constructor from the screen width,
 * and each holder's views are looked up once in CardViewHolder. Binding hides every avatar, the
 * count and the separator, then reveals them by position, so a recycled holder never keeps the
 * previous item's state. The list can be replaced or changed through setCities, addCities, addCity
 * and removeCity; none of these notify the RecyclerView, so callers must call the notify methods
 * themselves.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.customs.CircleImageView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.common.ImageLoaderHelper;

public class TravelCardsAdapter extends RecyclerView.Adapter<TravelCardsAdapter.CardViewHolder> {

    /**
     * The constructor always replaces this empty list with the given one, so add and remove calls
     * act on the caller's list.
     */
    List<String> cities = Collections.emptyList();
    Activity activity;
    LayoutInflater inflater;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    /**
     * Screen width minus what dip2pix returns for 50; for example, a 1080-pixel screen with
     * dip2pix giving 150 yields 930-pixel cards.
     */
    int cardWidth;

    public TravelCardsAdapter(Activity activity, List<String> cities) {
        this.cities = cities;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoaderHelper.getImageLoader(activity);
        displayOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.default_picture);
        cardWidth = GlobalFunctions.getScreenWidth(activity) - GlobalFunctions.dip2pix(50,activity);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int position) {
        // The label text is fixed. The span covers its last "Kuwait".length() characters, which
        // for this 19-character string is indices 13 to 19, so the country part is drawn light
        // grey.
        String cityCountry = "Kuwait City, Kuwait";
        Spannable text = new SpannableString(cityCountry);
        text.setSpan(new ForegroundColorSpan(Color.LTGRAY), cityCountry.length() - "Kuwait".length(),
                cityCountry.length(), 0);
        cardViewHolder.cityView.setText(text);
        // The count text is "+" plus the position, e.g. "+5" at position 5; it is hidden just
        // below and made visible only in the default branch.
        cardViewHolder.usersCountView.setText(String.format(Locale.US, "+%d", position));
        // Everything optional is hidden first, because holders are recycled and the switch below
        // only turns views on.
        cardViewHolder.usersCountView.setVisibility(View.GONE);
        cardViewHolder.separator.setVisibility(View.GONE);
        cardViewHolder.avatar1.setVisibility(View.GONE);
        cardViewHolder.avatar2.setVisibility(View.GONE);
        cardViewHolder.avatar3.setVisibility(View.GONE);
        // Avatars shown by position: 0 shows one, 1 shows two, 2 shows three. Position 3 and up
        // shows three avatars plus the "+position" count and the separator.
        switch (position){
            case 0:
                cardViewHolder.avatar1.setVisibility(View.VISIBLE);
                break;
            case 1:
                cardViewHolder.avatar1.setVisibility(View.VISIBLE);
                cardViewHolder.avatar2.setVisibility(View.VISIBLE);
                break;
            case 2:
                cardViewHolder.avatar1.setVisibility(View.VISIBLE);
                cardViewHolder.avatar2.setVisibility(View.VISIBLE);
                cardViewHolder.avatar3.setVisibility(View.VISIBLE);
                break;
            default:
                cardViewHolder.usersCountView.setVisibility(View.VISIBLE);
                cardViewHolder.separator.setVisibility(View.VISIBLE);
                cardViewHolder.avatar1.setVisibility(View.VISIBLE);
                cardViewHolder.avatar2.setVisibility(View.VISIBLE);
                cardViewHolder.avatar3.setVisibility(View.VISIBLE);
        }

        /* Card image */
        imageLoader.displayImage(cities.get(position), cardViewHolder.cardImage, displayOptions);
    }

    public void setCities(ArrayList<String> cities) {
        this.cities = cities;
    }

    @Override
    public int getItemCount() {
        return cities == null ? 0 : cities.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = inflater.inflate(R.layout.travel_card_item, viewGroup, false);
        // Overrides the layout's width after inflation; the layout params exist because the view
        // was inflated against viewGroup.
        itemView.getLayoutParams().width = cardWidth;
        return new CardViewHolder(itemView);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        CustomTextView cityView;
        ImageView cardImage;
        CircleImageView avatar1;
        CircleImageView avatar2;
        CircleImageView avatar3;
        CustomTextView usersCountView;
        CustomTextView subtitleView;
        View separator;

        CardViewHolder(View itemView) {
            super(itemView);
            cityView = (CustomTextView) itemView.findViewById(R.id.tvTravelCity);
            usersCountView = (CustomTextView) itemView.findViewById(R.id.tvTravelUsersCount);
            cardImage = (ImageView) itemView.findViewById(R.id.ivTravelCardImg);
            avatar1 = (CircleImageView) itemView.findViewById(R.id.civTravelImg1);
            avatar2 = (CircleImageView) itemView.findViewById(R.id.civTravelImg2);
            avatar3 = (CircleImageView) itemView.findViewById(R.id.civTravelImg3);
            separator = itemView.findViewById(R.id.vTravelSep);
        }
    }

    public void addCities(ArrayList<String> cities) {
        this.cities.addAll(cities);
    }

    public void addCity(String city) {
        this.cities.add(city);
    }

    public void removeCity(int position) {
        // An out-of-range position throws inside the try, and the exception is only logged, so the
        // list is left unchanged.
        try {
            cities.remove(position);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }
}

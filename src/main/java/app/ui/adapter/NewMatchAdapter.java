/*
 * Feeds a RecyclerView with match cards, each showing a first name, an avatar and a badge for
 * pending users, and reports taps to an optional listener. The adapter holds the caller's list by
 * reference. setItems, addItems, addItem and removeItem change that list without notifying, so the
 * caller has to signal the RecyclerView after each change.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ImageLoaderHelper;
import app.model.User;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.customs.CircleImageView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class NewMatchAdapter extends RecyclerView.Adapter<NewMatchAdapter.MatchViewHolder> {

    MatchClickListener listener;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    /**
     * The constructor always replaces this default with the list it receives, which may be null.
     * getItemCount treats a null list as zero rows.
     */
    List<User> items = Collections.emptyList();
    Activity activity;
    LayoutInflater inflater;
    int itemWidth;

    public NewMatchAdapter(Activity activity, List<User> users) {
        this.items = users;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoaderHelper.getImageLoader(activity);
        // The display options are built around the default_picture drawable and are shared by
        // every avatar load.
        displayOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.default_picture);
        itemWidth = GlobalFunctions.getScreenWidth(activity) - GlobalFunctions.dip2pix(50, activity);
    }

    @Override
    public void onBindViewHolder(final MatchViewHolder holder, int position) {
        User user = items.get(position);
        // Formatting with "%s" turns a null first name into the text "null" rather than throwing.
        holder.title.setText(String.format("%s", user.getFirstName()));
        // The badge is set visible or gone on every bind, because a recycled holder may still show
        // the previous user's badge.
        holder.newUserBadge.setVisibility(user.isPending() ? View.VISIBLE : View.GONE);
        imageLoader.displayImage(user.getProfile(), holder.avatar, displayOptions);

        // The click reads the holder's current position, so a row shifted by a removal still
        // names its own user. A row no longer in the adapter throws, and the error is logged.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int position = holder.getAdapterPosition();
                    // The listener is read at tap time, so one set after binding still receives
                    // taps, and taps are ignored while it is null.
                    if (listener != null)
                        listener.onMatchClick(items.get(position));
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
    }

    /**
     * Swaps the list reference. The next getItemCount reports the new size, or 0 for null.
     */
    public void setItems(ArrayList<User> users) {
        this.items = users;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public MatchViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.new_match_item, viewGroup, false);
        return new MatchViewHolder(view);
    }

    /**
     * Appends to the currently held list in place, so that list must accept additions. Users are
     * added in their given order after the existing rows.
     */
    public void addItems(ArrayList<User> users) {
        this.items.addAll(users);
    }

    public void addItem(User user) {
        this.items.add(user);
    }

    /**
     * An out-of-range position throws, which is caught and logged, leaving the list unchanged.
     */
    public void removeItem(int position) {
        try {
            items.remove(position);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    //ViewHolder
    public static class MatchViewHolder extends RecyclerView.ViewHolder {

        CustomTextView title;
        CircleImageView avatar;
        View newUserBadge;

        /**
         * Looks up the three child views once, so binding only sets their contents.
         */
        MatchViewHolder(View itemView) {
            super(itemView);
            title = (CustomTextView) itemView.findViewById(R.id.tvNewMatch);
            avatar = (CircleImageView) itemView.findViewById(R.id.ciNewMatch);
            newUserBadge = itemView.findViewById(R.id.vNewUserMatch);
        }
    }

    /**
     * Replaces any earlier listener. Passing null turns tap reporting off.
     */
    public void setOnMatchClickListener(MatchClickListener listener) {
        this.listener = listener;
    }

    public interface MatchClickListener {
        void onMatchClick(User user);
    }
}

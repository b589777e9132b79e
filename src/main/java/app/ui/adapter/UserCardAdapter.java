/*
 * ArrayAdapter that renders each User as a card showing the first name, the age when known, and
 * the first profile image. getView reuses a recycled card when it is given one, finding that
 * card's views through the holder stored in its tag. It then fills the text and the image for the
 * requested position.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import app.common.ImageLoaderHelper;
import app.model.User;

public class UserCardAdapter extends ArrayAdapter<User> {

    LayoutInflater inflater;

    /* ImageLoader */
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;

    public UserCardAdapter(@NonNull Context context, int resource, @NonNull List<User> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /* ImageLoader */
        imageLoader = ImageLoaderHelper.getImageLoader(context);
        displayOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.default_picture);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        UserCardViewHolder holder;
        // Views are looked up only for new cards; a recycled card brings its holder back through
        // getTag.
        if (convertView == null) {
            holder = new UserCardViewHolder();

            /* Inflate Layout */
            convertView = inflater.inflate(R.layout.user_card_item, null, false);

            /* Name & Age */
            holder.nameAgeView = (CustomTextView) convertView.findViewById(R.id.tvUserNameAge);

            holder.avatarView = (ImageView) convertView.findViewById(R.id.ivUserCardImg);

            /* Assign Values */
            convertView.setTag(holder);
        } else {
            holder = (UserCardViewHolder) convertView.getTag();
        }
        User user = getItem(position);

        // Starts from the first name. The age is appended only when the birth date is non-empty,
        // yields an age above zero and hasDateOfBirth is true, giving the first name followed by
        // ", 28" for example.
        String nameAge = user.getFirstName();
        // getDateOfBirth is read before hasDateOfBirth is checked, so it must return a non-null
        // string even for users without a birth date.
        if (!user.getDateOfBirth().isEmpty()) {

            // The birth date string must match yyyy-MM-dd'T'HH:mm:ss to be converted before the
            // age is computed.
            int age = GlobalFunctions.getAge(GlobalFunctions.convertStringToDate(user.getDateOfBirth(), "yyyy-MM-dd'T'HH:mm:ss"));
            if (age > 0 && user.hasDateOfBirth())
                nameAge += ", " + age;
        }
        holder.nameAgeView.setText(nameAge);

        // Only the first image is used; with no images the URL stays empty.
        String avatarUrl = "";
        if (getItem(position).getImages().size() > 0) {
            avatarUrl = getItem(position).getImages().get(0);
        }

        /* Profile Image */
        imageLoader.displayImage(avatarUrl, holder.avatarView, displayOptions);
        return convertView;
    }

    private class UserCardViewHolder {

        /* Name & Age */
        CustomTextView nameAgeView;
        /* Avatar */
        ImageView avatarView;
    }
}

/*
 * Shows a filterable list of language display names and puts a check icon on the row that matches
 * the saved app language. Preferences hold a language code, and localizeLanguageName turns it into
 * the same display text the rows carry, so the check compares text with text. Rows are recycled
 * through a holder kept in the view tag. The filter swaps the shown list while keeping the
 * constructor list as its search source.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import app.common.AppPreferences;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class LanguageAdapter extends BaseAdapter implements Filterable {

    Activity activity;
    /**
     * When true, every row's label is centered. The value is fixed at construction, so all rows
     * get the same treatment.
     */
    boolean centered = false;
    List<String> items, originalItems;
    LayoutInflater inflater;
    LanguageFilter filter;
    AppPreferences preferences;

    public LanguageAdapter(Activity activity, boolean centered, List<String> items) {
        this.activity = activity;
        this.centered = centered;
        this.items = items;
        originalItems = items;
        preferences = AppPreferences.getInstance(activity);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Maps the codes "en", "ar" and "fr" to the names shown in the list. Any other code is
     * returned unchanged, so it can only match a row whose text is that code itself.
     */
    private String localizeLanguageName(String langIso) {
        if (langIso.equals("en")) {
            return "English";
        } else if (langIso.equals("ar")) {
            return "العربية";
        } else if (langIso.equals("fr")) {
            return "Français";
        }

        return langIso;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new LanguageFilter();
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LanguageViewHolder holder;
        View rowView;
        if (convertView == null) {
            holder = new LanguageViewHolder();
            rowView = inflater.inflate(R.layout.language_item, null, false);
            holder.label = (CustomTextView) rowView.findViewById(R.id.tvLanguage);
            holder.check = (ImageView) rowView.findViewById(R.id.cbCheckLanguages);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (LanguageViewHolder) rowView.getTag();
        }

        holder.label.setText(items.get(position));
        // The check is set to visible or gone on every bind, because a recycled row may still show
        // the previous row's state. For example, a saved code "fr" becomes "Français", and only
        // that row shows the icon.
        if (holder.label.getText().toString().equals(this.localizeLanguageName(preferences.getLanguage()))) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.GONE);
        }

        // Gravity is applied on each bind when centered is set, so recycled rows keep the same
        // alignment as new ones.
        if (centered)
            holder.label.setGravity(Gravity.CENTER);

        // Only the entry written in Arabic script gets a custom typeface. The font is loaded from
        // the app's "fonts" asset folder on each bind of that row.
        if (items.get(position).equals("العربية")) {
            holder.label.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/" + (items.get(position).equals("العربية") ? "Cairo_Regular.ttf" : "Lucida_Grande_Regular.ttf")));
        }

        return rowView;
    }

    private class LanguageViewHolder {
        CustomTextView label;
        ImageView check;
    }

    private class LanguageFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Uses the same case-insensitive substring match as the label text; for example the
            // query "FR" lowercases to "fr" and keeps "Français". An empty or null constraint
            // restores the constructor list.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<String> filterList = new ArrayList<>();
                for (int i = 0; i < originalItems.size(); i++) {
                    if ((originalItems.get(i).toLowerCase()).contains(constraint.toString().trim().toLowerCase()))
                        filterList.add(originalItems.get(i));
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = originalItems.size();
                results.values = originalItems;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replacing items and notifying on the UI thread makes the list redraw with the
            // matching subset.
            items = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }
    }
}

/*
 * Builds the complete info window for a Google Maps marker from a GeoPlace stored as the marker's
 * tag. The window shows an address line and a region/country line. Because getInfoWindow returns a
 * view, the map uses it in place of its default frame and does not ask getInfoContents.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.model.GeoPlace;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private Activity activity;

    public MapInfoWindowAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View view = activity.getLayoutInflater().inflate(R.layout.custom_infowindow_layout, null);
        TextView txvAddress = (CustomTextView) view.findViewById(R.id.tvAddress);
        TextView txvCityCountry = (CustomTextView) view.findViewById(R.id.tvCityCountry);

        try {
            GeoPlace place = (GeoPlace) marker.getTag();
            // A marker without a tag still gets the inflated window, showing whatever text the
            // layout defines.
            if (place != null) {
                txvAddress.setText(place.getAddress());
                // Region and country are joined with a comma only when both are non-empty:
                // "Ontario" and "Canada" give "Ontario, Canada", while an empty region gives just
                // "Canada". A null part throws here, and the exception is logged below.
                txvCityCountry.setText((place.getRegion().isEmpty() ? place.getCountry() :
                        place.getCountry().isEmpty() ? place.getRegion() :
                                String.format("%s, %s", place.getRegion(), place.getCountry())).trim());
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}

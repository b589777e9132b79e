/*
 * Dialog listing the countries from a string-array resource, filtered by a search box. Tapping a
 * country reports its name to the host and closes the dialog. The host receives the result only if
 * its context implements CountrySelectedListener, which is checked when the dialog is attached.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.ui.adapter.CountryAdapter;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.Arrays;

public class CountryPickerDialog extends DialogFragment {

    EditText searchInput;
    ListView countryList;
    CountryAdapter adapter;
    /**
     * Null when the host does not implement the interface; taps then do nothing and the dialog
     * stays open.
     */
    CountrySelectedListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CountrySelectedListener) {
            listener = (CountrySelectedListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A dialog without a title bar; its content comes from onCreateView.
        Dialog dialog = new Dialog(getActivity());

        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_country_picker_dialog, container, false);

        countryList = (ListView) contentView.findViewById(R.id.lstCountries);
        // Copying the Arrays.asList view into an ArrayList gives the adapter a resizable list
        // instead of a fixed-size one.
        adapter = new CountryAdapter(getActivity(), new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.list_countries))));
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (listener != null) {
                        // The name is read from the list's adapter at the tapped position, not
                        // from the resource array.
                        listener.onCountrySelected(countryList.getAdapter().getItem(position).toString());
                        dismiss();
                    }
                } catch (Exception ex) {
                    GlobalFunctions.printException(ex);
                }
            }
        });

        searchInput = (EditText) contentView.findViewById(R.id.etCountrySearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    // Each change passes the whole current text to the adapter's filter, which
                    // Android runs asynchronously before publishing results to the list.
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return contentView;
    }

    /**
     * Implemented by the host context to receive the chosen country name.
     */
    public interface CountrySelectedListener {
        void onCountrySelected(String country);
    }
}

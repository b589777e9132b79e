/*
 * Shows a full-screen language picker filled from the languages string array. Tapping an entry
 * stores that language's code, applies it and restarts at LoginActivity, unless it matches the
 * stored language outside the first launch, in which case a toast asks for another choice. A tap
 * outside the inner panel dismisses the dialog, and every dismissal clears the first-launch flag.
 * The window is made transparent in onCreateDialog and given a dark translucent background in
 * onStart.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.ui.adapter.LanguageAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.LoginActivity;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <p>
 * A simple {@link DialogFragment} subclass.
 * Use the {@link LanguageDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LanguageDialog extends DialogFragment {

    CustomTextView titleView;
    CustomTextView subtitleView;
    ListView languageList;
    AppPreferences appPreferences;

    public LanguageDialog() {
        // Required empty public constructor

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LanguageDialog.
     */
    public static LanguageDialog newInstance() {
        LanguageDialog fragment = new LanguageDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Window setup failures are only logged and the dialog is still returned.
        final Dialog dialog = new Dialog(getActivity());

        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_app_language_dialog,
                container, false);

        // The root fills the window, so a tap anywhere around the panel dismisses.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The empty listener makes the panel consume its own taps so they do not reach the root's
        // dismiss handler.
        view.findViewById(R.id.llAppLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        appPreferences = AppPreferences.getInstance(getActivity());
        titleView = (CustomTextView) view.findViewById(R.id.tvAppLangTitle);
        subtitleView = (CustomTextView) view.findViewById(R.id.tvAppLangSubTitle);

        languageList = (ListView) view.findViewById(R.id.lstLanguages);
        View footerSpace = new View(getActivity());
        footerSpace.setBackgroundColor(Color.TRANSPARENT);
        // The transparent footer is added before setAdapter, the order older ListView versions
        // require for footers.
        languageList.addFooterView(footerSpace);
        // Copied into an ArrayList so the adapter gets a resizable list rather than the fixed-size
        // Arrays.asList view.
        final LanguageAdapter adapter = new LanguageAdapter(getActivity(), true,
                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.languages))));
        languageList.setAdapter(adapter);


        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // The shown item text is mapped to a code, and that code is what gets stored
                    // and compared.
                    String language = AppUtils.languageCode(adapter.getItem(position).toString());

                    // On first launch any choice is applied, even the already stored language, so
                    // the first run always restarts in the picked language.
                    if (appPreferences.isFirstLaunch() || !appPreferences.getLanguage().equals(language)) {

                        appPreferences.setLanguage(language);

                        GlobalFunctions.changeLanguage(getActivity(), language);
                        // dismiss runs onDismiss, which clears the first-launch flag, and the host
                        // is finished before LoginActivity is started in its place.
                        dismiss();
                        Intent loadHomeIntent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().finish();
                        startActivity(loadHomeIntent);

                    } else {
                        GlobalFunctions.showToast(getActivity(), getString(R.string.choose_different_language));
                        dismiss();
                    }

                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, whether after a choice, the same-language toast or an outside
        // tap, so the first-launch case applies only to the first opening.
        super.onDismiss(dialog);

        try {
            appPreferences.setFirstLaunch(false);

        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Replaces the transparent background with black at alpha 220 of 255 and sets
                // dimAmount to 0, so the darkening comes from the background alone.
                window.setBackgroundDrawable(new ColorDrawable(Color.argb(220, 0, 0, 0)));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0f;
                window.setAttributes(params);
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }


}

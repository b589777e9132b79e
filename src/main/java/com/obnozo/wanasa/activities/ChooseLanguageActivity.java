/*
 * Lists the languages from the languages array; a tap saves the matching language code, applies it
 * and starts MainActivity. Picking the current language only shows a notice.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.adapter.LanguageAdapter;
import app.common.AppPreferences;
import app.common.AppUtils;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.Arrays;

public class ChooseLanguageActivity extends ConnectedActivity {

    View rootLayout;
    LanguageAdapter languageAdapter;
    AppPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);
        settings = AppPreferences.getInstance(this);
        rootLayout = findViewById(R.id.rlChooseLanguage);
        languageAdapter = new LanguageAdapter(ChooseLanguageActivity.this, false,
                new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.languages))));
        ListView languagesList = (ListView) findViewById(R.id.lstChooseLanguage);
        languagesList.setAdapter(languageAdapter);
        languagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped label is mapped to a code by AppUtils.languageCode, and that code is
                // what settings stores and compares against.
                String selection = AppUtils.languageCode(languageAdapter.getItem(position).toString());
                if (settings.getLanguage().equals(selection))
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                            "msg_bundle", getString(R.string.choose_different_language)));
                else {
                    // The choice is saved to settings and applied through changeLanguage before
                    // MainActivity is started.
                    settings.setLanguage(selection);
                    GlobalFunctions.changeLanguage(ChooseLanguageActivity.this, selection);
                    Intent intent = new Intent(ChooseLanguageActivity.this, MainActivity.class);
                    // If MainActivity is already in the task, CLEAR_TOP finishes the activities
                    // above it, this one included.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        ((WanasahApp) getApplication()).trackScreen(ChooseLanguageActivity.this,
                "Android - Profile - Settings - Change Language");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the root view to unbindDrawables on destroy, as ChatActivity does.
        GlobalFunctions.unbindDrawables(rootLayout, this);
    }
}

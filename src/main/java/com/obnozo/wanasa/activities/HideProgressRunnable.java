package com.obnozo.wanasa.activities;

import android.view.View;

class HideProgressRunnable implements Runnable {
    final SaveCallback callback;

    HideProgressRunnable(SaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run (){
        // Passed to refreshToken next to the retry. It only hides the spinner and shows no
        // message.
        callback.activity.progressLayout.setVisibility(View.GONE);
    }
}

/*
 * Shows one photo full screen in a zoomable view, chosen from the launching intent. A chat message
 * id takes precedence: that stored message's text is decoded from Base64 into a bitmap. Otherwise
 * a network URL or a local file path goes through the image loader, and with neither, or an
 * undecodable message, a default picture appears. The bitmap decoded here is recycled on destroy.
 */
package com.obnozo.wanasa.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.chat.store.ChatDatabase;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

public class PhotoDisplayerActivity extends ConnectedActivity implements View.OnClickListener {
    ImageView ivBack;
    RelativeLayout rlPhotoDisplayer;
    PhotoView imgPhotoToDisplay;
    Bitmap bmpPhoto;
    String messageId = "", photoUrl = "";

    private void loadPhoto() {
        try {
            messageId = getIntent().getStringExtra("message_id_bundle");
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }

        try {
            photoUrl = getIntent().getStringExtra("img_url_bundle");
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }

        rlPhotoDisplayer = (RelativeLayout) findViewById(R.id.rlActivityPhotoDisplayer);
        imgPhotoToDisplay = (PhotoView) findViewById(R.id.photoToDisplay);
        // Pinch zoom stops at four times the fitted size.
        imgPhotoToDisplay.setMaximumScale(4.0F);
        ivBack = (ImageView) findViewById(R.id.ivArrowBack);
        ivBack.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        ivBack.setOnClickListener(this);

        if (messageId != null && !messageId.isEmpty()) {
            bmpPhoto = GlobalFunctions.decodeBase64Image(ChatDatabase.getMessage(messageId).getMessage());
            if (bmpPhoto != null) {
                imgPhotoToDisplay.setImageBitmap(bmpPhoto);
            } else {
                imgPhotoToDisplay.setImageResource(R.drawable.default_picture);
            }
        } else if (photoUrl != null && !photoUrl.isEmpty()) {
            if (URLUtil.isNetworkUrl(photoUrl)) {
                imageLoader.displayImage(photoUrl, imgPhotoToDisplay, imageOptions);
            } else {
                String decodeUrl = Uri.decode(Uri.fromFile(new File(photoUrl)).toString());
                imageLoader.displayImage(decodeUrl, imgPhotoToDisplay, imageOptions);
            }
        } else {
            imgPhotoToDisplay.setImageResource(R.drawable.default_picture);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivArrowBack:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_photo_displayer);
        loadPhoto();
        ((WanasahApp) getApplication()).trackScreen(this, "Android - Chat - Image View");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the bitmap decoded from the chat message is recycled here, freeing its pixel
        // memory; the field is then cleared so it cannot be reused.
        if (bmpPhoto != null) {
            bmpPhoto.recycle();
            bmpPhoto = null;
        }
        GlobalFunctions.unbindDrawables(rlPhotoDisplayer, PhotoDisplayerActivity.this);
    }
}

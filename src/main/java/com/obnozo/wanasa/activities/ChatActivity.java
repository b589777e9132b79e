/*
 * Shows one chat room's conversation and sends text and image messages over a shared Socket.IO
 * connection taken from the application object. The list is always rebuilt from ChatDatabase:
 * sends insert the new message there, and socket events and broadcasts trigger loadMessages, which
 * runs ChatLoadTask to add a header entry per day, sort, and hand the result to the RecyclerView
 * adapter. Images pass through permission checks, a camera or gallery pick, a crop step and Base64
 * encoding in onActivityResult. onCreate must run initViews before connectSocket and the first
 * load, because the listeners and the loader read roomName, chatUser and the views it sets.
 */
package com.obnozo.wanasa.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ChatMessage;
import app.model.User;
import app.dialog.MessageActionDialog;
import app.dialog.ReportUserDialog;
import app.common.AppPreferences;
import app.common.AppUtils;
import app.chat.store.ChatDatabase;
import app.ui.adapter.CountryAdapter;
import app.ui.adapter.MessageAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomEditText;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class ChatActivity extends LoadingActivity implements View.OnClickListener {

    RelativeLayout rootLayout;
    LinearLayout chatLayout, userHeadLayout;
    RecyclerView chatRecycler;
    ImageView userImage, moreButton, sendImageButton, sendButton;
    CustomEditText messageInput;
    CustomTextView titleText;

    LinearLayoutManager layoutManager;
    MessageAdapter chatAdapter;
    /**
     * Most recent load task; each loadMessages call replaces it, so onDestroy can cancel only the
     * latest one.
     */
    ChatLoadTask loadTask;

    /**
     * Holds whichever option dialog was shown last, so the item-click handlers can dismiss it
     * before acting on the choice.
     */
    AlertDialog dialog;
    /**
     * Output location returned by takePhoto for request 112; onActivityResult hands it to the
     * cropper once the capture succeeds.
     */
    Uri photoUri;

    /**
     * permissionMessage is filled when a permission is denied and is shown later by onPostResume.
     */
    String roomName = "", permissionMessage = "";
    /**
     * permissionPending tells onPostResume to show the denial dialog, and is cleared there so the
     * dialog appears once per denial.
     */
    boolean permissionPending, allowImages;

    private Socket socket;
    User chatUser;
    AppPreferences settings;

    /**
     * Handles incoming text messages. Only a message whose room name is non-empty and equals this
     * screen's roomName acts: the room is marked read, update_chats_broadcast tells other screens
     * to refresh, and the list reloads silently without forcing a scroll. The reload reads
     * ChatDatabase, not the parsed message.
     */
    private Emitter.Listener newChatListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket.IO callbacks arrive off the main thread, while loadMessages touches views and
            // starts an AsyncTask, so the work is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        ChatMessage message = ChatMessage.fromJson(data);
                        message.setType("text");
                        if (!message.getRoomName().isEmpty()) {
                            if (message.getRoomName().equals(roomName)) {
                                ChatDatabase.markChatroomRead(message.getRoomName());
                                sendBroadcast(new Intent("update_chats_broadcast"));
                                loadMessages(true, false, true);
                            }
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    /**
     * Same flow as newChatListener, for incoming image messages.
     */
    private Emitter.Listener newImageListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        ChatMessage message = ChatMessage.fromJson(data);
                        message.setType("image");
                        if (!message.getRoomName().isEmpty()) {
                            if (message.getRoomName().equals(roomName)) {
                                ChatDatabase.markChatroomRead(message.getRoomName());
                                sendBroadcast(new Intent("update_chats_broadcast"));
                                loadMessages(true, false, true);
                            }
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    /**
     * Acknowledgement of a sent message; it only triggers a silent reload with follow-scrolling so
     * the stored messages are drawn again.
     */
    private Emitter.Listener messageSentListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        loadMessages(true, false, true);
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    /**
     * Registers the three listeners on the application-wide socket and connects it when needed.
     * With a null socket the screen gets no live updates, and the send paths report no connection
     * because they require a connected socket.
     */
    private void connectSocket() {
        try {
            socket = ((WanasahApp) getApplication()).getSocket();
            if (socket != null) {
                socket.on("newChat", newChatListener);
                socket.on("newImage", newImageListener);
                socket.on("messageSent", messageSentListener);
                if (!socket.connected())
                    socket.connect();
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * Reads the room's messages from ChatDatabase off the main thread, adds one header per day,
     * sorts, and installs the result in the adapter on the main thread.
     */
    private class ChatLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * True from onPreExecute until the task finishes or is cancelled.
         */
        public boolean loading = false;
        ArrayList<ChatMessage> messages;
        /**
         * silent skips the loading overlay, autoScroll allows scrolling after the reload, and
         * scrollToEnd forces it even when the user has scrolled up.
         */
        boolean silent, scrollToEnd, autoScroll;

        public ChatLoadTask(boolean silent, boolean scrollToEnd, boolean autoScroll) {
            this.silent = silent;
            this.scrollToEnd = scrollToEnd;
            this.autoScroll = autoScroll;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (!isCancelled()) {
                    // groupByDate buckets the messages by day, and flattenWithDateHeaders puts a
                    // header entry ahead of each bucket's messages.
                    messages = flattenWithDateHeaders(groupByDate(ChatDatabase.getMessagesByChatroom(roomName)));
                    // HashMap iteration order is unspecified, so the flattened list must be
                    // sorted. Dates are compared as strings, which matches time order for the
                    // fixed-width yyyy-MM-dd'T'HH:mm:ss.SSS'Z' pattern used when messages are
                    // built here.
                    Comparator<ChatMessage> comparator = new Comparator<ChatMessage>() {
                        @Override
                        public int compare(ChatMessage a, ChatMessage b) {
                            return a.getDate().compareTo(b.getDate());
                        }
                    };
                    Collections.sort(messages, comparator);
                }
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so views and the adapter can be updated safely from here.
            super.onPostExecute(result);
            loading = false;
            try {
                if (!silent)
                    loadingOverlay.setVisibility(View.GONE);
                // The first load creates the adapter; because stackFromEnd is set in initViews,
                // the list opens at the newest message without an explicit scroll.
                if (chatAdapter == null) {
                    chatAdapter = new MessageAdapter(ChatActivity.this, messages);
                    chatRecycler.setAdapter(chatAdapter);
                } else {
                    chatAdapter.setMessages(messages);
                    chatAdapter.notifyDataSetChanged();
                    // follow new messages only when forced or when the user is already near the bottom
                    if (autoScroll) {
                        // Example: with 20 items, the list scrolls to position 19 if the last
                        // visible position is 17 or more, or whenever scrollToEnd is true.
                        if (scrollToEnd || layoutManager.findLastVisibleItemPosition() >= chatAdapter.getItemCount() - 3) {
                            chatRecycler.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
                        }
                    }
                }
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
        }

        @Override
        protected void onCancelled() {
            // Clearing the flag here too keeps loading false when cancel(true) stops the task,
            // since onPostExecute is then not called.
            super.onCancelled();
            loading = false;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            loading = false;
        }
    }

    /**
     * Reads the room name, chat partner and image flag from the launch intent, then binds the
     * views and click listeners.
     */
    private void initViews() {
        settings = AppPreferences.getInstance(this);
        allowImages = getIntent().getBooleanExtra("allow_images_bundle", false);
        try {
            roomName = getIntent().getStringExtra("room_name_bundle");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        try {
            chatUser = (User) getIntent().getSerializableExtra("user_bundle");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        // A missing or unreadable user extra falls back to an empty User, so later calls such as
        // getId and getFirstName still have an object to work on.
        if (chatUser == null)
            chatUser = new User();
        rootLayout = (RelativeLayout) findViewById(R.id.activity_chat);
        userHeadLayout = (LinearLayout) findViewById(R.id.llUserChatHead);
        userHeadLayout.setOnClickListener(this);
        loadingOverlay = (RelativeLayout) findViewById(R.id.progressBar);
        // onClick has no case for the overlay; being clickable makes it consume taps, so views
        // behind it do not react while it is shown.
        loadingOverlay.setOnClickListener(this);
        chatLayout = (LinearLayout) findViewById(R.id.llChat);
        moreButton = (ImageView) findViewById(R.id.ivMore);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setOnClickListener(this);
        sendImageButton = (ImageView) findViewById(R.id.ivSendImage);
        sendImageButton.setOnClickListener(this);
        userImage = (ImageView) findViewById(R.id.ciTitleUser);
        titleText = (CustomTextView) findViewById(R.id.tvTitleUser);
        chatRecycler = (RecyclerView) findViewById(R.id.rvChat);
        chatRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(ChatActivity.this, LinearLayoutManager.VERTICAL, false);
        chatRecycler.setLayoutManager(layoutManager);
        // Rows stack from the bottom, so the newest message sits at the bottom edge and short
        // conversations align to the bottom.
        layoutManager.setStackFromEnd(true);
        sendButton = (ImageView) findViewById(R.id.ivSend);
        sendButton.setOnClickListener(this);
        messageInput = (CustomEditText) findViewById(R.id.etChat);
        // imageLoader and imageOptions are inherited; the header shows the partner's picture and
        // first name.
        imageLoader.displayImage(chatUser.getProfile(), userImage, imageOptions);
        titleText.setText(chatUser.getFirstName());
    }

    /**
     * Offers camera or gallery as the image source. Each choice checks its permissions first and
     * otherwise requests them; onRequestPermissionsResult resumes the same step once the
     * permission is granted.
     */
    private void showImageSourceDialog() {
        String[] sourceList = {getString(R.string.take_picture), getString(R.string.choose_image)};
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ChatActivity.this);
        ListView optionsList = new ListView(ChatActivity.this);
        CountryAdapter optionsAdapter = new CountryAdapter(ChatActivity.this, Arrays.asList(sourceList));
        optionsList.setAdapter(optionsAdapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                try {
                    dialog.dismiss();
                    switch (which) {
                        case 0:
                            // The camera needs both camera and write-storage permission, asked one
                            // at a time with camera first; 112 tags the capture result.
                            if (AppUtils.hasCameraPermission(ChatActivity.this)) {
                                if (AppUtils.hasWriteStoragePermission(ChatActivity.this))
                                    photoUri = GlobalFunctions.takePhoto(ChatActivity.this, 112);
                                else
                                    AppUtils.requestWriteStoragePermission(ChatActivity.this);
                            } else
                                AppUtils.requestCameraPermission(ChatActivity.this);
                            break;
                        case 1:
                            // The gallery needs read-storage permission; 111 tags the pick result.
                            if (AppUtils.hasReadStoragePermission(ChatActivity.this))
                                GlobalFunctions.getPhoto(ChatActivity.this, 111);
                            else
                                AppUtils.requestReadStoragePermission(ChatActivity.this);
                            break;
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        alertBuilder.setView(optionsList);
        // No dialog is shown on a finishing activity; dialog then keeps its previous value.
        if (!ChatActivity.this.isFinishing())
            dialog = alertBuilder.show();
    }

    /**
     * Offers report (item 0) or unmatch (item 1) from the report_unmatch array, then opens
     * ReportUserDialog in the matching mode.
     */
    private void showReportDialog() {
        String[] reportList = getResources().getStringArray(R.array.report_unmatch);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ChatActivity.this);
        ListView optionsList = new ListView(ChatActivity.this);
        CountryAdapter optionsAdapter = new CountryAdapter(ChatActivity.this, Arrays.asList(reportList));
        optionsList.setAdapter(optionsAdapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                try {
                    dialog.dismiss();
                    switch (which) {
                        case 0:
                            // With no cached reasons yet, the dialog is opened through
                            // runWithLoader; otherwise it opens directly.
                            if (cachedReportReasons.isEmpty()) {
                                runWithLoader(new Runnable() {
                                    @Override
                                    public void run() {
                                        showReasonDialog(true);
                                    }
                                });
                            } else
                                showReasonDialog(true);
                            break;
                        case 1:
                            if (cachedUnmatchReasons.isEmpty()) {
                                runWithLoader(new Runnable() {
                                    @Override
                                    public void run() {
                                        showReasonDialog(false);
                                    }
                                });
                            } else
                                showReasonDialog(false);
                            break;
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        alertBuilder.setView(optionsList);
        if (!ChatActivity.this.isFinishing())
            dialog = alertBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three results: the crop screen's output, a gallery pick (111) and a camera
        // capture (112). Picks and captures are both sent to the cropper, and only a successful
        // crop is sent as a message.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The crop request is checked before the RESULT_OK test, because its error code is not
            // RESULT_OK and must still reach the error branch.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    // The cropped file is decoded with 500 by 500 passed as size bounds and
                    // Base64-encoded; the bitmap is recycled right after, since only the string is
                    // kept.
                    Bitmap imageBitmap = GlobalFunctions.decodeFile(result.getUri().getPath(),
                            500, 500);
                    String imageBase64 = GlobalFunctions.encodeTobase64(imageBitmap);
                    imageBitmap.recycle();
                    // The message is built and stored only when the socket is connected, so
                    // nothing is saved locally while offline.
                    if (socket != null && socket.connected()) {
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        long dateTime = calendar.getTimeInMillis();
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setMessage(imageBase64);
                        chatMessage.setType("image");
                        chatMessage.setDate(GlobalFunctions.formatDateUTC(calendar.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                        // The message id is the room name, a dash and the UTC millisecond time;
                        // for example, room r1 at 12345 ms gives r1-12345.
                        chatMessage.setMessageId(roomName + "-" + dateTime);
                        chatMessage.setTarget(chatUser.getId());
                        // The stored user id is decrypted before being used as the sender.
                        chatMessage.setSender(GlobalFunctions.decryptData(settings.getUserId()));
                        chatMessage.setRoomName(roomName);
                        chatMessage.setMine(true);
                        chatMessage.setRead(true);
                        // The message is stored locally before it is emitted, so the reload right
                        // after shows it without waiting for the server.
                        ChatDatabase.insertMessage(chatMessage);
                        JSONObject sendMessage = new JSONObject();
                        sendMessage.put("roomName", chatMessage.getRoomName());
                        // The payload carries the message encrypted with a key built by
                        // padToEightChars from the room name, while the local copy keeps the plain
                        // Base64 text.
                        sendMessage.put("message", GlobalFunctions.encryptData(chatMessage.getMessage(), AppUtils.padToEightChars(chatMessage.getRoomName())));
                        sendMessage.put("messageID", chatMessage.getMessageId());
                        sendMessage.put("target", chatMessage.getTarget());
                        sendMessage.put("sender", chatMessage.getSender());
                        emitToServer("sendImage", sendMessage);
                        // Silent reload with scrollToEnd forced, so the sender sees their own
                        // image.
                        loadMessages(true, true, true);
                        sendBroadcast(new Intent("update_chats_broadcast"));
                    } else
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                "msg_bundle", getString(R.string.check_internet)));
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                            "msg_bundle", getString(R.string.message_error_occured)));
                    GlobalFunctions.printException(result.getError());
                }
            } else if (resultCode == RESULT_OK) {
                if (requestCode == 111) {
                    if (data != null && data.getData() != null) {
                        CropImage.activity(data.getData())
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAutoZoomEnabled(true)
                                .setScaleType(CropImageView.ScaleType.FIT_CENTER)
                                .setMultiTouchEnabled(false)
                                .start(this);
                    } else
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                "msg_bundle", getString(R.string.message_error_occured)));
                } else if (requestCode == 112) {
                    // photoUri was set when the camera was launched; without it the capture cannot
                    // be found, so an error notice is shown instead.
                    if (photoUri != null) {
                        CropImage.activity(photoUri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAutoZoomEnabled(true)
                                .setScaleType(CropImageView.ScaleType.FIT_CENTER)
                                .setMultiTouchEnabled(false)
                                .start(this);
                    } else
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                "msg_bundle", getString(R.string.message_error_occured)));
                }
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Routes clicks from the more button, user header, send button and image button; any
            // other id, such as the loading overlay, falls through without action.
            switch (v.getId()) {
                case R.id.ivMore:
                    showReportDialog();
                    break;
                case R.id.llUserChatHead:
                    Intent userIntent = new Intent(ChatActivity.this, UserProfileActivity.class);
                    userIntent.putExtra("user_bundle", chatUser);
                    startActivity(userIntent);
                    break;
                case R.id.ivSend:
                    // Trimming means whitespace-only input is ignored.
                    String message = messageInput.getText().toString().trim();
                    if (!message.isEmpty()) {
                        // Mirrors the image path in onActivityResult, except for the text type,
                        // the sendChat event and clearing the input after sending.
                        if (socket != null && socket.connected()) {
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            long dateTime = calendar.getTimeInMillis();
                            ChatMessage chatMessage = new ChatMessage();
                            chatMessage.setMessage(message);
                            chatMessage.setType("text");
                            chatMessage.setDate(GlobalFunctions.formatDateUTC(calendar.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                            chatMessage.setMessageId(roomName + "-" + dateTime);
                            chatMessage.setTarget(chatUser.getId());
                            chatMessage.setSender(GlobalFunctions.decryptData(settings.getUserId()));
                            chatMessage.setRoomName(roomName);
                            chatMessage.setMine(true);
                            chatMessage.setRead(true);
                            ChatDatabase.insertMessage(chatMessage);
                            JSONObject sendMessage = new JSONObject();
                            sendMessage.put("roomName", chatMessage.getRoomName());
                            sendMessage.put("message", GlobalFunctions.encryptData(chatMessage.getMessage(), AppUtils.padToEightChars(chatMessage.getRoomName())));
                            sendMessage.put("messageID", chatMessage.getMessageId());
                            sendMessage.put("target", chatMessage.getTarget());
                            sendMessage.put("sender", chatMessage.getSender());
                            emitToServer("sendChat", sendMessage);
                            loadMessages(true, true, true);
                            messageInput.setText("");
                            sendBroadcast(new Intent("update_chats_broadcast"));
                        } else
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                    "msg_bundle", getString(R.string.check_internet)));
                    }
                    break;
                case R.id.ivSendImage:
                    // Image sending is limited to plus or premium accounts; other users are taken
                    // to PremiumOffersActivity.
                    if (settings.isPlus() || settings.isPremium())
                        showImageSourceDialog();
                    else
                        startActivity(new Intent(ChatActivity.this, PremiumOffersActivity.class));
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Views and extras are set before the socket listeners and the first load, which read
        // roomName and the views. The first load is not silent, so the overlay shows until it
        // finishes.
        initViews();
        connectSocket();
        loadMessages(false, false, true);
        ((WanasahApp) getApplication()).trackScreen(ChatActivity.this, "Android - Chat - Details");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only this screen's listeners are removed; the shared socket is left connected.
        if (socket != null)
            disconnectSocket();
        // Stops the latest reload so its onPostExecute is not run after the views are destroyed.
        if (loadTask != null)
            loadTask.cancel(true);
        GlobalFunctions.unbindDrawables(rootLayout, this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Denial dialogs are shown here rather than in onRequestPermissionsResult, which runs
        // before the activity is resumed. The flag is cleared first so the dialog appears once.
        if (permissionPending) {
            permissionPending = false;
            AppUtils.showMessageDialog(this, getString(R.string.app_permissions),
                    permissionMessage, getString(R.string.ok), getString(R.string.cancel), new MessageActionDialog.ActionListener() {
                        @Override
                        public void onConfirm() {
                            // Confirm opens the app's system settings, where the permission can be
                            // granted by hand.
                            GlobalFunctions.openAppSettings(ChatActivity.this);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues the step that asked for the permission: a storage grant takes the photo, a
        // camera grant moves on to the storage check, and a read grant opens the gallery. An empty
        // result array, as when the request is interrupted, counts as denied.
        switch (requestCode) {
            case AppUtils.REQUEST_WRITE_STORAGE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionPending = true;
                    permissionMessage = getString(R.string.allow_write_external_storage_permission);
                } else
                    photoUri = GlobalFunctions.takePhoto(this, 112);
                break;
            case AppUtils.REQUEST_CAMERA:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionPending = true;
                    permissionMessage = getString(R.string.allow_camera_permission);
                } else {
                    if (AppUtils.hasWriteStoragePermission(ChatActivity.this))
                        photoUri = GlobalFunctions.takePhoto(ChatActivity.this, 112);
                    else
                        AppUtils.requestWriteStoragePermission(ChatActivity.this);
                }
                break;
            case AppUtils.REQUEST_READ_STORAGE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionPending = true;
                    permissionMessage = getString(R.string.allow_read_external_storage_permission);
                } else
                    GlobalFunctions.getPhoto(this, 111);
                break;
        }
    }

    /**
     * Only detaches listeners; handleBroadcast calls it before connectSocket so that a token
     * refresh does not register each listener twice.
     */
    private void disconnectSocket() {
        try {
            socket.off("newChat", newChatListener);
            socket.off("newImage", newImageListener);
            socket.off("messageSent", messageSentListener);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * Starts a new ChatLoadTask and must be called on the main thread, as AsyncTask.execute
     * requires. Earlier tasks are not cancelled, so overlapping loads each deliver a list.
     */
    public void loadMessages(boolean silent, boolean scrollToEnd, boolean autoScroll) {
        if (!silent)
            loadingOverlay.setVisibility(View.VISIBLE);
        loadTask = new ChatLoadTask(silent, scrollToEnd, autoScroll);
        loadTask.execute();
    }

    /**
     * Buckets messages by the part of their date before the first T; for example, day1T10:00 and
     * day1T18:30 share the key day1, and a date without a T uses the whole string as the key.
     */
    private HashMap<String, List<ChatMessage>> groupByDate(List<ChatMessage> messages) {
        HashMap<String, List<ChatMessage>> mappedMessages = new HashMap<>();
        for (ChatMessage message : messages) {
            String dateOnly = message.getDate().split("T")[0];
            if (mappedMessages.containsKey(dateOnly)) {
                mappedMessages.get(dateOnly).add(message);
            } else {
                ArrayList<ChatMessage> dailyMessages = new ArrayList<>();
                dailyMessages.add(message);
                mappedMessages.put(dateOnly, dailyMessages);
            }
        }
        return mappedMessages;
    }

    /**
     * For each day, adds a header entry flagged with setDateHeader, dated by converting the day
     * key into the full message pattern, followed by that day's messages. The caller's sort then
     * positions each header by its own date.
     */
    private ArrayList<ChatMessage> flattenWithDateHeaders(HashMap<String, List<ChatMessage>> mappedMessages) {
        ArrayList<ChatMessage> allMessages = new ArrayList<>();
        for (String dateOnly : mappedMessages.keySet()) {
            // flagged entry that acts as the header for this day
            ChatMessage dateMessage = new ChatMessage();
            dateMessage.setDate(GlobalFunctions.formatDate(dateOnly, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            dateMessage.setDateHeader(true);
            allMessages.add(dateMessage);
            allMessages.addAll(mappedMessages.get(dateOnly));
        }
        return allMessages;
    }

    @Override
    public void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        if (intent != null) {
            try {
                // token_refresh_broadcast re-registers the listeners, user_unmatched_broadcast
                // closes the chat, and update_current_chat_broadcast marks the room read, reloads
                // silently and tells the chat list to refresh.
                switch (intent.getAction()) {
                    case "token_refresh_broadcast":
                        disconnectSocket();
                        connectSocket();
                        break;
                    case "user_unmatched_broadcast":
                        finish();
                        break;
                    case "update_current_chat_broadcast":
                        ChatDatabase.markChatroomRead(roomName);
                        loadMessages(true, false, true);
                        sendBroadcast(new Intent("update_chats_broadcast"));
                        break;
                }
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }
    }

    /**
     * Emits only when a socket exists; the send paths check the connection and store the message
     * before calling this. Exceptions are logged, not rethrown.
     */
    public void emitToServer(String key, Object value) {
        try {
            if (socket != null)
                socket.emit(key, value);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * ReportUserDialog gets the room, the partner's id and name, and isReport, which picks report
     * versus unmatch.
     */
    private void showReasonDialog(boolean isReport) {
        try {
            ReportUserDialog.newInstance(roomName, chatUser.getId(), chatUser.getFirstName(), isReport)
                    .show(getSupportFragmentManager(), "reason_frag");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * Tests a raw screen point against the view's on-screen box, counting the edges as inside; for
     * example, a view at x 10 with width 200 accepts x 210 and rejects 211.
     */
    private boolean isTouchInside(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
        int width = view.getWidth();
        int height = view.getHeight();
        return !(x < viewX || x > viewX + width || y < viewY || y > viewY + height);
    }

    @Override
    public void dismissSnackbarOnTouch(MotionEvent event) {
        try {
            // Raw coordinates are screen positions, matching getLocationOnScreen in isTouchInside;
            // any touch outside chatLayout hides the keyboard.
            if (!isTouchInside(chatLayout, event.getRawX(), event.getRawY()))
                GlobalFunctions.hideKeyboard(this);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }
}

/*
 * Renders a chat conversation in a RecyclerView with three row kinds: date headers, the other
 * person's messages and the user's own messages. getItemViewType chooses the kind for each item
 * and onCreateViewHolder inflates the matching layout. Text messages are padded and wrapped in
 * left-to-right marks, while image messages carry base64 data decoded to a bitmap in a square two
 * thirds of the screen wide. Tapping an image opens the photo viewer by message id. Long-pressing
 * any message asks for confirmation, deletes it from ChatDatabase, has the host ChatActivity
 * reload and broadcasts a chat-list update. The add, remove and set methods change only the list
 * and never notify, so callers must trigger the refresh.
 */
package app.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.ChatActivity;
import com.obnozo.wanasa.activities.PhotoDisplayerActivity;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

import app.chat.store.ChatDatabase;
import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_MESSAGE = 1;
    private final static int TYPE_MY_MESSAGE = 2;
    /**
     * Replaced by the constructor or setMessages; the add and remove methods change whatever list
     * is held in place, so it must be a modifiable list.
     */
    List<ChatMessage> messages = Collections.emptyList();
    Activity activity;
    LayoutInflater inflater;
    /**
     * Holds the most recently shown delete confirmation dialog.
     */
    AlertDialog confirmDialog;
    /**
     * Trailing padding appended after each text message, built in the constructor.
     */
    String spacer;
    String lineSeparator;
    int imageSize;

    public MessageAdapter(Activity activity, List<ChatMessage> messages) {
        this.messages = messages;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The padding is built from the space_str resource with a count of 14 when the stored
        // language is "ar" and 20 otherwise.
        spacer = GlobalFunctions.generateString(activity.getString(R.string.space_str), AppPreferences.getInstance(activity).getLanguage().equals("ar") ? 14 : 20);
        try {
            // Reads the platform line separator so each break in multi-line text can be wrapped in
            // direction marks.
            lineSeparator = System.getProperty("line." + "sepa" + 'r' + 'a' + "to" + 'r');
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        // A missing property would leave the field null, so it is replaced to keep the later
        // contains and replaceAll calls from receiving null.
        if (lineSeparator == null)
            lineSeparator = "";
        // Integer math multiplies before dividing: a 1080-pixel-wide screen gives 720-pixel square
        // image slots.
        imageSize = GlobalFunctions.getScreenWidth(activity) * 2 / 3;
    }

    /**
     * Swaps the list reference without notifying the RecyclerView.
     */
    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of failing.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);
        // Date headers use the header (date) layout and my messages use the mine layout. Every
        // other message uses the plain message layout.
        return message.isDateHeader() ? TYPE_HEADER : message.isMine() ? TYPE_MY_MESSAGE : TYPE_MESSAGE;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // getItemViewType already fixed the holder type for this position, so the instanceof chain
        // below picks the matching binding.
        final ChatMessage message = messages.get(position);
        boolean isImage = message.getType().equals("image");
        String msg = message.getMessage();
        if (!isImage && !msg.isEmpty()) {
            // wrap the text in left-to-right marks so the padding stays on the right side
            msg = "\u200e" + msg + "\u200e" + spacer + "\u200e";
            // Each line break is also surrounded by marks so every line, not only the first and
            // last, starts and ends left-to-right; a two-line text gets a mark on both sides of
            // its break.
            if (msg.contains(lineSeparator))
                msg = msg.replaceAll(lineSeparator, "\u200e" + lineSeparator + "\u200e");
        }
        // Header rows show only the message date, formatted by AppUtils from the same UTC
        // timestamp pattern used for message times.
        if (holder instanceof HeaderViewHolder)
            ((HeaderViewHolder) holder).dateText.setText(AppUtils.formatDate(activity, message.getDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        else if (holder instanceof MessageViewHolder) {
            MessageViewHolder viewHolder = ((MessageViewHolder) holder);
            // Layout params are edited in place on each bind so image slots are always imageSize
            // square; the change applies on the next layout pass.
            viewHolder.messageImage.getLayoutParams().width = imageSize;
            viewHolder.messageImage.getLayoutParams().height = imageSize;
            viewHolder.messageImage.setVisibility(isImage ? View.VISIBLE : View.GONE);
            viewHolder.messageText.setVisibility(isImage ? View.GONE : View.VISIBLE);
            // The position tag lets the click and long-click listeners look up the message when
            // they fire.
            viewHolder.container.setTag(position);
            if (isImage) {
                // For image messages the body is the base64 payload; a body that does not decode
                // shows default_picture instead.
                Bitmap image = GlobalFunctions.decodeBase64Image(msg);
                if (image != null)
                    viewHolder.messageImage.setImageBitmap(image);
                else
                    viewHolder.messageImage.setImageResource(R.drawable.default_picture);
                // The viewer receives only the message id under message_id_bundle, looked up from
                // the list at click time.
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int index = (int) v.getTag();
                            String messageId = messages.get(index).getMessageId();
                            Intent intent = new Intent(activity, PhotoDisplayerActivity.class);
                            intent.putExtra("message_id_bundle", messageId);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            GlobalFunctions.printException(e);
                        }
                    }
                });
            } else {
                viewHolder.messageText.setText(msg);
                // A holder last bound to a picture no longer opens the viewer.
                viewHolder.container.setOnClickListener(null);
            }
            // The time shown under the bubble uses the hh:mm a format in the device's default
            // zone.
            viewHolder.timeText.setText(GlobalFunctions.formatDateUTCDefault(message.getDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "hh:mm a"));
            // Returning true consumes the long press so the tap listener does not also fire and
            // open an image.
            viewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        int index = (int) v.getTag();
                        confirmDelete(messages.get(index).getMessageId());
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                    return true;
                }
            });
        } else if (holder instanceof MineMessageViewHolder) {
            // Same binding as the branch above, applied to the own-message layout's views.
            MineMessageViewHolder viewHolder = ((MineMessageViewHolder) holder);
            viewHolder.messageImage.getLayoutParams().width = imageSize;
            viewHolder.messageImage.getLayoutParams().height = imageSize;
            viewHolder.messageImage.setVisibility(isImage ? View.VISIBLE : View.GONE);
            viewHolder.messageText.setVisibility(isImage ? View.GONE : View.VISIBLE);
            viewHolder.container.setTag(position);
            if (isImage) {
                Bitmap image = GlobalFunctions.decodeBase64Image(msg);
                if (image != null)
                    viewHolder.messageImage.setImageBitmap(image);
                else
                    viewHolder.messageImage.setImageResource(R.drawable.default_picture);
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int index = (int) v.getTag();
                            String messageId = messages.get(index).getMessageId();
                            Intent intent = new Intent(activity, PhotoDisplayerActivity.class);
                            intent.putExtra("message_id_bundle", messageId);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            GlobalFunctions.printException(e);
                        }
                    }
                });
            } else {
                viewHolder.messageText.setText(msg);
                // A holder last bound to a picture no longer opens the viewer.
                viewHolder.container.setOnClickListener(null);
            }
            viewHolder.timeText.setText(GlobalFunctions.formatDateUTCDefault(message.getDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "hh:mm a"));
            viewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        int index = (int) v.getTag();
                        confirmDelete(messages.get(index).getMessageId());
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Any type other than the three constants returns null; getItemViewType produces only
        // those three.
        if (type == TYPE_HEADER) {
            View header = inflater.inflate(R.layout.chat_header_item, parent, false);
            return new HeaderViewHolder(header);
        } else if (type == TYPE_MESSAGE) {
            View messageView = inflater.inflate(R.layout.chat_message_item, parent, false);
            return new MessageViewHolder(messageView);
        } else if (type == TYPE_MY_MESSAGE) {
            View messageView = inflater.inflate(R.layout.mine_message_item, parent, false);
            return new MineMessageViewHolder(messageView);
        }
        return null;
    }

    /**
     * Appends to the held list in place; the caller must notify the RecyclerView.
     */
    public void addMessages(ArrayList<ChatMessage> messages) {
        this.messages.addAll(messages);
    }

    public void addMessage(ChatMessage message) {
        this.messages.add(message);
    }

    /**
     * An out-of-range index is caught and logged, leaving the list unchanged.
     */
    public void removeMessage(int index) {
        try {
            messages.remove(index);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * Returns the held list itself, so changes made through it show up in this adapter.
     */
    public List<ChatMessage> getMessages() {
        return messages;
    }

    /**
     * Yes deletes the message from ChatDatabase, asks the host, which must be a ChatActivity, to
     * reload messages, then broadcasts update_chats_broadcast for any receiver of that action.
     * Deleting first means the reload no longer contains the message, and a failure at any step is
     * caught and logged, skipping the steps after it.
     */
    private void confirmDelete(final String messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.are_you_sure_delete_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    ChatDatabase.deleteMessage(messageId);
                    ((ChatActivity) activity).loadMessages(true, false, false);
                    activity.sendBroadcast(new Intent("update_chats_broadcast"));
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog appears only while the activity is not finishing; styling with the fonts/
        // path named by regular_font runs after it is shown, so if styling fails the dialog stays
        // up unstyled.
        if (!activity.isFinishing()) {
            confirmDialog = builder.show();
            try {
                String fontPath = "fonts/" + activity.getString(R.string.regular_font);
                AppUtils.styleDialog(activity, confirmDialog, fontPath);
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }
    }

    /**
     * Holder for date header rows, bound only to the date text.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        CustomTextView dateText;

        HeaderViewHolder(View view) {
            super(view);
            dateText = ((CustomTextView) view.findViewById(R.id.tvMsgDateHead));
        }
    }

    /**
     * Holder for the other person's messages, resolving views by the chat_message_item ids.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        ImageView messageImage;
        FrameLayout container;
        CustomTextView messageText;
        CustomTextView timeText;

        MessageViewHolder(View view) {
            super(view);
            messageText = ((CustomTextView) view.findViewById(R.id.tvUserMsg));
            timeText = ((CustomTextView) view.findViewById(R.id.tvUserMsgTime));
            messageImage = ((ImageView) view.findViewById(R.id.ivUserMsg));
            container = ((FrameLayout) view.findViewById(R.id.flUserMsg));
        }
    }

    /**
     * Holder for the user's own messages; its fields mirror MessageViewHolder but use the
     * mine_message_item view ids.
     */
    private static class MineMessageViewHolder extends RecyclerView.ViewHolder {
        ImageView messageImage;
        FrameLayout container;
        CustomTextView messageText;
        CustomTextView timeText;

        MineMessageViewHolder(View view) {
            super(view);
            messageText = ((CustomTextView) view.findViewById(R.id.tvMyMsg));
            timeText = ((CustomTextView) view.findViewById(R.id.tvMyTime));
            messageImage = ((ImageView) view.findViewById(R.id.ivMyMsg));
            container = ((FrameLayout) view.findViewById(R.id.flMyMsg));
        }
    }
}

/*
 * Backs a swipeable list of chat rooms, turning each ChatRoomSummary into a row with avatar, name,
 * last message preview, date and unread badge. Each bind rebuilds the row's view references,
 * resets its swipe state and wires click handlers. Those handlers find their room again through
 * the position stored in each view's tag. Swiping reveals mark-read, report and unmatch actions,
 * and both mark-read and tapping the row clear the unread count in ChatDatabase and in memory.
 * Tapping also opens the chat screen, while report and unmatch show a reason dialog, going first
 * through the host's loader when the reasons are not yet cached.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.ChatActivity;
import com.obnozo.wanasa.activities.LoadingActivity;
import com.obnozo.wanasa.activities.MainActivity;
import com.obnozo.wanasa.customs.CustomTextView;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.eurisko.corelib.customs.CircleImageView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.chat.store.ChatDatabase;
import app.common.ImageLoaderHelper;
import app.dialog.ReportUserDialog;
import app.model.ChatRoomSummary;

import java.util.List;

public class ChatroomAdapter extends BaseSwipeAdapter {
    /**
     * Shared with the caller; rows read it at bind and click time, and mark-read changes unread
     * counts in these same summary objects.
     */
    List<ChatRoomSummary> chatRooms;
    ImageLoader imageLoader;
    DisplayImageOptions imageOptions;
    Activity activity;
    LayoutInflater inflater;
    String yesterdayLabel;
    RelativeLayout progressBar;
    int colorPrimary;
    int greyColor;

    @SuppressWarnings("deprecation")
    public ChatroomAdapter(Activity activity, List<ChatRoomSummary> chatRooms) {
        this.activity = activity;
        progressBar = (RelativeLayout) activity.findViewById(R.id.progressBar);
        this.chatRooms = chatRooms;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoaderHelper.getImageLoader(activity);
        imageOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.default_picture);
        // Resolved and upper-cased once, so every bind of a day-old message reuses the same label.
        yesterdayLabel = activity.getString(R.string.yesterday).toUpperCase();
        // The theme-aware getColor overload exists only from API 23; older devices use the
        // deprecated single-argument form, which is why the constructor suppresses deprecation
        // warnings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorPrimary = activity.getResources().getColor(com.eurisko.corelib.R.color.colorPrimary, activity.getTheme());
            greyColor = activity.getResources().getColor(R.color.greyColor, activity.getTheme());
        } else {
            colorPrimary = activity.getResources().getColor(com.eurisko.corelib.R.color.colorPrimary);
            greyColor = activity.getResources().getColor(R.color.greyColor);
        }
    }

    /**
     * Runs for every row shown, including recycled ones, so every visible field, tag and listener
     * is set here again rather than kept from an earlier row.
     */
    @Override
    public void fillValues(int position, View convertView) {
        ChatroomViewHolder holder = new ChatroomViewHolder();
        holder.avatar = (CircleImageView) convertView.findViewById(R.id.ciChatroom);
        holder.photo = (ImageView) convertView.findViewById(R.id.ivPhoto);
        holder.titleText = (CustomTextView) convertView.findViewById(R.id.tvChatroomTitle);
        holder.bodyText = (CustomTextView) convertView.findViewById(R.id.tvChatroomBody);
        holder.unreadCountText = (CustomTextView) convertView.findViewById(R.id.tvUnreadCount);
        holder.dateText = (CustomTextView) convertView.findViewById(R.id.tvDate);
        holder.unreadLayout = (RelativeLayout) convertView.findViewById(R.id.rlUnreadMsgs);
        holder.unmatchLayout = (RelativeLayout) convertView.findViewById(R.id.rlUnMatch);
        holder.reportLayout = (RelativeLayout) convertView.findViewById(R.id.rlReport);
        holder.readLayout = (RelativeLayout) convertView.findViewById(R.id.rlRead);
        holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.rlChatroomContent);
        holder.leftWrapper = (LinearLayout) convertView.findViewById(R.id.bottom_wrapper_left);
        holder.rightWrapper = (LinearLayout) convertView.findViewById(R.id.bottom_wrapper_right);
        ChatRoomSummary roomSummary = chatRooms.get(position);
        // When the last message is an image, a photo icon and the text of the photo string stand
        // in for the message body.
        holder.photo.setVisibility(roomSummary.getMessageType().equals("image") ? View.VISIBLE : View.GONE);
        holder.titleText.setText(roomSummary.getProfile().getFirstName());
        holder.bodyText.setText(roomSummary.getMessageType().equals("image") ? activity.getString(R.string.photo) : roomSummary.getMessage());
        String date;
        int color = greyColor;
        // diff is the day distance of the last message from now: 0 shows its time as hh:mm a and 1
        // shows the yesterday label, both in the primary color; anything else, such as 2, shows an
        // MM/dd/yyyy date in grey.
        int diff = GlobalFunctions.getDateDiffDays(GlobalFunctions.convertStringToDate(roomSummary.getMessageDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        if (diff == 0) {
            date = GlobalFunctions.formatDateUTCDefault(roomSummary.getMessageDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "hh:mm a");
            color = colorPrimary;
        } else if (diff == 1) {
            date = yesterdayLabel;
            color = colorPrimary;
        } else
            date = GlobalFunctions.formatDateUTCDefault(roomSummary.getMessageDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MM/dd/yyyy");
        holder.dateText.setTextColor(color);
        holder.dateText.setText(date);
        // The ternary mixes a String and an int, so String.valueOf receives an Object: 1500
        // becomes 999+, 42 becomes 42, and a count of 0 still gets text, though the next line
        // hides the badge.
        holder.unreadCountText.setText(String.valueOf(roomSummary.getUnreadCount() > 999 ? "999+" : roomSummary.getUnreadCount()));
        holder.unreadLayout.setVisibility(roomSummary.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        imageLoader.displayImage(chatRooms.get(position).getProfile().getProfile(), holder.avatar, imageOptions);
        // Each action view carries its row position as a tag so its listener resolves the room
        // when clicked; any failure, such as a position no longer in the list, is caught and
        // logged.
        holder.unmatchLayout.setTag(position);
        holder.unmatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int pos = (int) v.getTag();
                    checkAndShowReason(chatRooms.get(pos), false);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        holder.reportLayout.setTag(position);
        holder.reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int pos = (int) v.getTag();
                    checkAndShowReason(chatRooms.get(pos), true);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        holder.readLayout.setTag(position);
        holder.readLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int pos = (int) v.getTag();
                    // Persists the read state first, then zeroes the in-memory count and refreshes
                    // so the badge disappears without reloading the rooms.
                    ChatDatabase.markChatroomRead(chatRooms.get(pos).getRoomName());
                    chatRooms.get(pos).setUnreadCount(0);
                    notifyDataSetChanged();
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });

        // The row root must be the SwipeLayout; closing it without animation keeps a recycled row
        // from appearing swiped open, and both drag edges are tied to their action wrappers.
        SwipeLayout swipeLayout = (SwipeLayout) convertView;
        swipeLayout.close(false);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.rightWrapper);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.leftWrapper);
        holder.contentLayout.setTag(position);
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int pos = (int) v.getTag();
                    ChatRoomSummary chatroom = chatRooms.get(pos);
                    // Marks the room read before leaving so the list shows no badge on return; the
                    // extras give the chat screen the profile, room name and whether images are
                    // allowed.
                    ChatDatabase.markChatroomRead(chatroom.getRoomName());
                    chatroom.setUnreadCount(0);
                    notifyDataSetChanged();
                    Intent intent = new Intent(activity, ChatActivity.class);
                    intent.putExtra("user_bundle", chatroom.getProfile());
                    intent.putExtra("room_name_bundle", chatroom.getRoomName());
                    intent.putExtra("allow_images_bundle", chatroom.isAllowImage());
                    activity.startActivity(intent);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return inflater.inflate(R.layout.chatroom_item, parent, false);
    }

    @Override
    public int getCount() {
        return chatRooms.size();
    }

    @Override
    public Object getItem(int position) {
        return chatRooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when rooms are added or removed.
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row returns the same SwipeLayout id because all rows inflate chatroom_item.
        return R.id.swipeChatroom;
    }

    /**
     * Does nothing once detach has cleared the activity or while it is finishing; isReport true
     * picks the report reasons and dialog mode, false picks unmatch.
     */
    private void checkAndShowReason(final ChatRoomSummary room, final boolean isReport) {
        if (activity != null && !activity.isFinishing())
            if (isReport) {
                // Reporting depends on cachedReportReasons and unmatching on cachedUnmatchReasons.
                // When the relevant cache is empty, the dialog goes through runWithLoader, which
                // requires a LoadingActivity host. Otherwise it shows at once.
                if (LoadingActivity.cachedReportReasons.isEmpty())
                    ((LoadingActivity) activity).runWithLoader(new Runnable() {
                        @Override
                        public void run() {
                            showReasonDialog(room, true);
                        }
                    });
                else
                    showReasonDialog(room, true);
            } else if (LoadingActivity.cachedUnmatchReasons.isEmpty())
                ((LoadingActivity) activity).runWithLoader(new Runnable() {
                    @Override
                    public void run() {
                        showReasonDialog(room, false);
                    }
                });
            else
                showReasonDialog(room, false);
    }

    /**
     * The dialog goes through MainActivity's support fragment manager under the reason_frag tag,
     * so the host must also be a MainActivity; any failure is caught and logged, and no dialog
     * appears.
     */
    private void showReasonDialog(ChatRoomSummary roomSummary, boolean isReport) {
        try {
            ReportUserDialog.newInstance(roomSummary.getRoomName(), roomSummary.getProfile().getId(), roomSummary.getProfile().getFirstName(), isReport).show(((MainActivity) activity).getSupportFragmentManager(), "reason_frag");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * After this call, report and unmatch taps stop showing dialogs because checkAndShowReason
     * checks for a null activity.
     */
    public void detach() {
        activity = null;
    }

    /**
     * Plain holder of looked-up views; fillValues builds a new one on every bind instead of
     * storing it on the row.
     */
    class ChatroomViewHolder {
        RelativeLayout contentLayout;
        // WRAPPERS
        LinearLayout leftWrapper;
        LinearLayout rightWrapper;
        // BOTTOM
        RelativeLayout readLayout;
        RelativeLayout reportLayout;
        RelativeLayout unmatchLayout;
        // BODY
        CircleImageView avatar;
        ImageView photo;
        RelativeLayout unreadLayout;
        CustomTextView titleText;
        CustomTextView bodyText;
        CustomTextView unreadCountText;
        CustomTextView dateText;
    }
}

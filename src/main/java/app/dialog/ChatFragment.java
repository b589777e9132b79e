/*
 * Shows the chat screen: a row of new matches above a list of chat rooms, merged from server rooms
 * and rooms stored in the local chat database. Loading runs as a chain. The rooms loader fills
 * chatRooms, and its callback starts the matches loader to fill matches. That callback then runs a
 * background task that builds roomsWithUsers and newMatchUsers and binds them on the main thread.
 * Both loader callbacks share authRetried, so an unauthorized reply gets one token refresh and
 * retry before the session-expired screen is shown. Building rooms also purges stored rooms the
 * server no longer returns.
 */
package app.dialog;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.store.ChatDatabase;
import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.ChatRoom;
import app.model.ChatRoomSummary;
import app.model.User;
import app.net.task.LoadChatRoomsTask;
import app.net.task.MatchesTask;
import app.ui.adapter.ChatroomAdapter;
import app.ui.adapter.NewMatchAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.ChatActivity;
import com.obnozo.wanasa.activities.MainActivity;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class ChatFragment extends BaseFragment {

    /**
     * progressBar is looked up in the host activity's layout rather than rootView, so it must be
     * hidden explicitly when this fragment's view goes away.
     */
    RelativeLayout progressBar, noChatroomsLayout;
    View rootView, newMatchView;
    CustomTextView newMatchesTitle, noChatroomsText;
    RecyclerView newMatchesList;
    ListView chatroomsList;
    SwipeRefreshLayout swipeRefresh;

    AppPreferences preferences;
    /**
     * roomsTask builds and shows the lists, while roomsLoader and matchesLoader fetch server data.
     * Each is replaced on every new load and cancelled in onDestroyView.
     */
    LoadRoomsTask roomsTask;
    LoadChatRoomsTask roomsLoader;
    MatchesTask matchesLoader;

    /**
     * An empty string means no chat is waiting to be opened. A nonempty value is passed to
     * openChatWithUser with resetBadge true.
     */
    public String pendingChatUserId = "";
    /**
     * Set true by a retry runnable and reset to false by any success or by a non-authorization
     * error. An unauthorized reply is therefore retried after one token refresh, and a second
     * consecutive unauthorized reply shows the session-expired screen.
     */
    boolean authRetried;

    /**
     * roomsWithUsers holds stored summaries paired with a server room and its other member, and
     * newMatchUsers holds matches with no such room. Both are rebuilt from chatRooms and matches,
     * so those must be set before a build.
     */
    ArrayList<ChatRoomSummary> roomsWithUsers;
    ArrayList<User> matches, newMatchUsers;
    ArrayList<ChatRoom> chatRooms;

    /**
     * Must run after rootView is inflated, since most views are looked up in it; progressBar and
     * newMatchView come from the host activity instead.
     */
    private void initViews() {
        preferences = AppPreferences.getInstance(hostActivity);

        progressBar = (RelativeLayout) hostActivity.findViewById(R.id.progressBar);
        newMatchView = hostActivity.findViewById(R.id.vNewMatch);
        newMatchesTitle = (CustomTextView) rootView.findViewById(R.id.tvNewMatches);
        noChatroomsLayout = (RelativeLayout) rootView.findViewById(R.id.rlNoChatrooms);
        noChatroomsText = (CustomTextView) rootView.findViewById(R.id.tvNoChatrooms);
        newMatchesList = (RecyclerView) rootView.findViewById(R.id.rvNewMatches);
        chatroomsList = (ListView) rootView.findViewById(R.id.lstChatrooms);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeChatrooms);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads from the server, not only from the local database.
                loadRoomsAndMatches(true);
            }
        });
    }

    /**
     * Called when a chain ends with matches loaded, with no rooms, or with a non-authorization
     * error.
     */
    final void hideRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        initViews();
        // The first load shows the full progress bar instead of relying on the swipe indicator.
        loadRoomsAndMatches(false);

        ((WanasahApp) hostActivity.getApplication()).trackScreen(getActivity(), "Android - Chat");

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling roomsTask means its onPostExecute will not run, so it does not bind adapters
        // to a destroyed view. The two loaders are cancelled and detached as well.
        super.onDestroyView();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (roomsTask != null) {
            roomsTask.cancel(true);
        }
        if (roomsLoader != null) {
            roomsLoader.cancel(true);
            roomsLoader.detachActivity();
        }
        if (matchesLoader != null) {
            matchesLoader.cancel(true);
            matchesLoader.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // newMatchView also belongs to the host activity's layout and is hidden each time this
        // screen resumes.
        newMatchView.setVisibility(View.GONE);
    }

    /**
     * Second step of the chain. It cancels any earlier matches request before replacing it.
     * refreshing is passed on as the callback's silent flag.
     */
    final void startMatchesLoad(boolean refreshing) {
        if (!refreshing) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (matchesLoader != null) {
            matchesLoader.cancel(true);
        }
        matchesLoader = new MatchesTask(hostActivity, new MatchesLoadCallback(this, refreshing));
        matchesLoader.execute();
    }

    /**
     * Runs buildRooms and buildNewMatches off the main thread, then showRooms and showNewMatches
     * on it. silent suppresses the full progress bar. loading stays true from onPreExecute until
     * post-execution or cancellation, and refreshRooms reads it to decide whether to cancel.
     */
    private class LoadRoomsTask extends AsyncTask<Void, Void, Void> {

        boolean silent = false;
        public boolean loading = false;

        public LoadRoomsTask(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (!isCancelled()) {
                    // Rooms must be built first because buildNewMatches excludes users already
                    // present in roomsWithUsers.
                    buildRooms();
                    buildNewMatches();
                }
            } catch (Exception e) {
                // A failure is only logged; onPostExecute still runs and binds whatever lists
                // exist.
                GlobalFunctions.printException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loading = false;
            try {
                if (!silent && progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // showRooms runs before showNewMatches because the latter's empty-state message
                // takes over when there are no rooms.
                showRooms();
                showNewMatches();
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            if (!silent) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onCancelled() {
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
     * Binds roomsWithUsers. With rooms, the banner is hidden. With no rooms and no new matches, it
     * asks for more swiping. With no rooms but some new matches, it leaves the banner for
     * showNewMatches to set.
     */
    private void showRooms() {
        ChatroomAdapter roomsAdapter = new ChatroomAdapter(hostActivity, roomsWithUsers);
        chatroomsList.setAdapter(roomsAdapter);
        if (roomsWithUsers.size() > 0) {
            setEmptyState(false, "");
        } else {
            if (newMatchUsers.size() == 0) {
                setEmptyState(true, getString(R.string.swipe_right_more));
            }
        }
    }

    /**
     * Tapping a match opens its chat, resetting the new badge only when that user is pending.
     * Example: no rooms and two new matches show the say-hi message; no rooms and no matches show
     * swipe-right-more.
     */
    private void showNewMatches() {
        NewMatchAdapter newMatchAdapter = new NewMatchAdapter(hostActivity, newMatchUsers);
        newMatchAdapter.setOnMatchClickListener(new NewMatchAdapter.MatchClickListener() {
            @Override
            public void onMatchClick(User user) {
                openChatWithUser(user.getId(), user.isPending(), user);
            }
        });
        newMatchesList.setAdapter(newMatchAdapter);
        if (newMatchUsers.size() > 0) {
            newMatchesList.setVisibility(View.VISIBLE);
            newMatchesTitle.setVisibility(View.VISIBLE);
            newMatchesList.scrollToPosition(0);
        } else {
            newMatchesList.setVisibility(View.GONE);
            newMatchesTitle.setVisibility(View.GONE);
        }

        if (roomsWithUsers.size() == 0) {
            setEmptyState(true, getString(newMatchUsers.size() == 0 ? R.string.swipe_right_more : R.string.say_hi_to_one_of_your_new_matches));
        }
    }

    /**
     * Only a task still loading is cancelled; a finished one is simply replaced. Called after
     * matches arrive, and silently after openChatWithUser clears a badge.
     */
    public void refreshRooms(boolean silent) {
        if (roomsTask != null) {
            if (roomsTask.loading) {
                roomsTask.cancel(true);
            }
        }
        roomsTask = new LoadRoomsTask(silent);
        roomsTask.execute();
    }

    /**
     * This first loads the chat rooms. Their success callback then loads matches, and that
     * callback builds and shows both lists through refreshRooms. With refreshing true, the swipe
     * indicator is the only progress shown.
     */
    public void loadRoomsAndMatches(boolean refreshing) {
        if (!refreshing) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (roomsLoader != null) {
            roomsLoader.cancel(true);
        }
        roomsLoader = new LoadChatRoomsTask(hostActivity, new RoomsLoadCallback(this, refreshing));
        roomsLoader.execute();
    }

    /**
     * Pairs each server room in chatRooms with the stored summary of the same name. It sets the
     * summary's profile to the other member and its image permission from the server, then deletes
     * stored rooms left unpaired. Runs on a background thread inside LoadRoomsTask.
     */
    private void buildRooms() {
        ArrayList<ChatRoomSummary> orphanRooms, allRooms;
        allRooms = ChatDatabase.getAllChatRooms();
        orphanRooms = new ArrayList<>(allRooms);

        roomsWithUsers = new ArrayList<>();
        for (ChatRoom room : chatRooms) {

            try {
                // Each server room is announced with a joinRoom event. This needs the host to be
                // MainActivity, and a failure is logged without stopping the loop.
                JSONObject joinParams = new JSONObject();
                joinParams.put("roomName", room.getRoomName());
                ((MainActivity) hostActivity).emitEvent("joinRoom", joinParams);
            } catch (Exception ex) {
                GlobalFunctions.printException(ex);
            }

            // A server room is paired with a stored entry when the room name equals that entry's
            // getRoomName(). Only the first equal entry is used.
            for (ChatRoomSummary storedRoom : allRooms) {
                if (room.getRoomName().equals(storedRoom.getRoomName())) {
                    // attach the first room member that is not the current user
                    for (User user : room.getUsers()) {
                        // The current user's id is stored encrypted in preferences and is
                        // decrypted for each comparison. If every member is the current user, the
                        // stored entry is not added and stays an orphan, so it is purged below.
                        if (!user.getId().equals(GlobalFunctions.decryptData(preferences.getUserId()))) {
                            storedRoom.setProfile(user);
                            storedRoom.setAllowImage(room.isAllowImage());
                            roomsWithUsers.add(storedRoom);
                            orphanRooms.remove(storedRoom);
                            break;
                        }
                    }
                    break;
                }
            }
        }

        // locally stored rooms the server no longer returns are purged
        for (ChatRoomSummary orphanRoom : orphanRooms) {
            // Removes both the room's messages and its profile user. Example: stored rooms r1 and
            // r2 with server room r1 leave r2 to be purged.
            ChatDatabase.deleteChatroomMessages(orphanRoom.getRoomName());
            ChatDatabase.deleteUser(orphanRoom.getProfile().getId());
        }

        // Sorted by getMessageDate() in descending string order. For example, "b" comes before
        // "a".
        Collections.sort(roomsWithUsers, new Comparator<ChatRoomSummary>() {
            @Override
            public int compare(ChatRoomSummary first, ChatRoomSummary second) {
                return second.getMessageDate().compareTo(first.getMessageDate());
            }
        });
    }

    /**
     * A match counts as new when no built room has that user as its profile. Example: matches A
     * and B with one room whose profile is A give newMatchUsers [B]. pending copies the database's
     * new flag for that user.
     */
    private void buildNewMatches() {
        newMatchUsers = new ArrayList<>();
        for (User user : matches) {
            boolean hasRoom = false;
            for (ChatRoomSummary resp : roomsWithUsers) {
                if (user.getId().equals(resp.getProfile().getId())) {
                    hasRoom = true;
                    break;
                }
            }

            if (!hasRoom) {
                user.setPending(ChatDatabase.isNewUser(user.getId()));
                newMatchUsers.add(user);
            }
        }
    }

    /**
     * Handles the rooms request. silent carries the refreshing flag of the load that created it
     * and is handed on to the matches load and to a retry.
     */
    class RoomsLoadCallback implements LoadChatRoomsTask.LoadChatRoomsListener {

        final ChatFragment fragment;
        final boolean silent;

        RoomsLoadCallback(ChatFragment fragment, boolean silent) {
            this.fragment = fragment;
            this.silent = silent;
        }

        @Override
        public void onSuccess(ArrayList<ChatRoom> rooms) {
            fragment.authRetried = false;
            fragment.progressBar.setVisibility(View.GONE);
            fragment.chatRooms = rooms;
            // Matches are fetched only when at least one room exists. With no rooms the chain
            // stops here and the empty banner is shown.
            if (fragment.chatRooms.size() > 0) {
                // pendingChatUserId holds a user id. It is only consumed once rooms exist to search.
                // If no rooms come back, it stays set for the next load.
                if (!fragment.pendingChatUserId.isEmpty()) {
                    fragment.openChatWithUser(fragment.pendingChatUserId, true, null);
                    fragment.pendingChatUserId = "";
                }
                fragment.startMatchesLoad(silent);
            } else {
                hideRefreshing();
                fragment.setEmptyState(true, getString(R.string.swipe_right_more));
            }
        }

        /**
         * UnAuthorized either refreshes the token and retries, or shows session expired if a retry
         * already happened. Otherwise an empty message broadcasts a generic error, no_internet
         * broadcasts nothing, and any other text is broadcast as is.
         */
        @Override
        public void onError(String message) {
            try {
                if (message.equals("UnAuthorized")) {
                    if (fragment.authRetried) {
                        fragment.progressBar.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(fragment.hostActivity);
                    } else {
                        AppUtils.refreshToken(fragment.hostActivity, new RetryRoomsLoadRunnable(this), new HideRoomsLoadingRunnable(this), true);
                    }
                } else {
                    fragment.authRetried = false;
                    fragment.progressBar.setVisibility(View.GONE);
                    hideRefreshing();
                    if (message.isEmpty()) {
                        fragment.hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", fragment.getString(R.string.message_error_occured)));
                    } else if (!message.equals("no_internet")) {
                        fragment.hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", message));
                    }
                    fragment.setEmptyState(true, getString(R.string.swipe_right_more));
                }
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }

        /**
         * Passed to the token refresh as its second runnable; it only hides the progress bar.
         */
        class HideRoomsLoadingRunnable implements Runnable {

            final RoomsLoadCallback callback;

            HideRoomsLoadingRunnable(RoomsLoadCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.fragment.progressBar.setVisibility(View.GONE);
            }
        }

        class RetryRoomsLoadRunnable implements Runnable {

            final RoomsLoadCallback callback;

            RetryRoomsLoadRunnable(RoomsLoadCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                // The retry is marked before reloading, so another UnAuthorized reply leads to the
                // session-expired screen instead of a second refresh.
                callback.fragment.authRetried = true;
                callback.fragment.loadRoomsAndMatches(callback.silent);
            }
        }
    }

    /**
     * Mirrors RoomsLoadCallback for the matches request. On success it stores matches and starts
     * refreshRooms with the same silent flag. Its retry repeats only the matches load, not the
     * rooms load.
     */
    class MatchesLoadCallback implements MatchesTask.ResultCallback {

        final ChatFragment fragment;
        final boolean silent;

        MatchesLoadCallback(ChatFragment fragment, boolean silent) {
            this.fragment = fragment;
            this.silent = silent;
        }

        @Override
        public void onSuccess(ArrayList<User> users) {
            fragment.authRetried = false;
            fragment.progressBar.setVisibility(View.GONE);
            hideRefreshing();
            fragment.matches = users;
            fragment.refreshRooms(silent);
        }

        @Override
        public void onFailure(String message) {
            try {
                if (message.equals("UnAuthorized")) {
                    if (fragment.authRetried) {
                        fragment.progressBar.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(fragment.hostActivity);
                    } else {
                        AppUtils.refreshToken(fragment.hostActivity, new RetryMatchesLoadRunnable(this), new HideMatchesLoadingRunnable(this), true);
                    }
                } else {
                    fragment.authRetried = false;
                    fragment.progressBar.setVisibility(View.GONE);
                    hideRefreshing();
                    if (message.isEmpty()) {
                        fragment.hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", fragment.getString(R.string.message_error_occured)));
                    } else if (!message.equals("no_internet")) {
                        fragment.hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", message));
                    }
                    fragment.setEmptyState(true, getString(R.string.swipe_right_more));
                }
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }

        class RetryMatchesLoadRunnable implements Runnable {

            final MatchesLoadCallback callback;

            RetryMatchesLoadRunnable(MatchesLoadCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.fragment.authRetried = true;
                callback.fragment.startMatchesLoad(callback.silent);
            }
        }

        class HideMatchesLoadingRunnable implements Runnable {

            final MatchesLoadCallback callback;

            HideMatchesLoadingRunnable(MatchesLoadCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.fragment.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The banner shows only when visible is true and the rooms list has no adapter or an empty
     * one; the text is set either way. Example: a failed reload after rooms were already shown
     * keeps the banner hidden.
     */
    private void setEmptyState(boolean visible, String message) {
        noChatroomsText.setText(message);
        noChatroomsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            if (chatroomsList.getAdapter() == null || chatroomsList.getAdapter().getCount() == 0) {
                noChatroomsLayout.setVisibility(View.VISIBLE);
            } else {
                noChatroomsLayout.setVisibility(View.GONE);
            }
        } else {
            noChatroomsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds and rebinds both lists from the current chatRooms, matches and local database
     * without a server request, on the calling thread.
     */
    public void refreshAll() {
        try {
            buildRooms();
            showRooms();
            buildNewMatches();
            showNewMatches();
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }

    /**
     * Drops the first room with this name and the first match with this id from the in-memory
     * lists only; the screen changes after a later rebuild such as refreshAll. Each loop breaks
     * right after remove, which avoids a ConcurrentModificationException from the for-each
     * iterator.
     */
    public void removeRoomAndUser(String roomName, String userId) {
        for (ChatRoom room : chatRooms) {
            if (room.getRoomName().equals(roomName)) {
                chatRooms.remove(room);
                break;
            }
        }

        for (User user : matches) {
            if (user.getId().equals(userId)) {
                matches.remove(user);
                break;
            }
        }
    }

    /**
     * Finds the first room with a member whose id is userId. It starts ChatActivity with that
     * member (or userModel when given), the room name and the image permission, then returns. An
     * empty id or no matching member does nothing. With resetBadge, the user's new flag is cleared
     * and the lists are rebuilt silently.
     */
    final void openChatWithUser(String userId, boolean resetBadge, User userModel) {
        try {
            if (!userId.isEmpty()) {
                for (ChatRoom room : chatRooms) {
                    for (User user : room.getUsers()) {
                        if (user.getId().equals(userId)) {
                            Intent chatIntent = new Intent(hostActivity, ChatActivity.class);
                            if (userModel == null) {
                                chatIntent.putExtra("user_bundle", user);
                            } else {
                                chatIntent.putExtra("user_bundle", userModel);
                            }
                            chatIntent.putExtra("room_name_bundle", room.getRoomName());
                            chatIntent.putExtra("allow_images_bundle", room.isAllowImage());
                            startActivity(chatIntent);
                            if (resetBadge) {
                                ChatDatabase.setUserNew(user.getId(), false);
                                refreshRooms(true);
                            }
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }
}

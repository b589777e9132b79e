/*
 * Helpers shared by the chat tests. A Peer is a member created through the backend's account API;
 * after connect() it is driven over its own socket.io socket, whose events fill its received and
 * sent lists. match() pairs two Peers by mutual likes and polls the first one's rooms until the
 * second one shows up. The static readers get counts, rows and texts from ChatFragment and
 * ChatActivity by asking the adapters to create and bind views directly, and loaded() reads the
 * fragment's AsyncTask fields by reflection. Each Peer adds itself to peers, and closePeers
 * disconnects them all after every test.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.obnozo.wanasa.AppTestBase;
import com.obnozo.wanasa.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import app.common.AppUtils;
import app.dialog.ChatFragment;
import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Helpers of the chat tests: members driven from the test over the backend's HTTP and socket.io
 * API (the other side of a conversation), matching two members, and reading the chat screens.
 */
public abstract class ChatTestBase extends AppTestBase {

    /**
     * The password every Peer account is created with, and the one the tests sign in with.
     */
    protected static final String PASSWORD = "Secret123";

    /**
     * Filled by the Peer constructor. JUnit makes a new test instance for each test, so this list
     * only holds that test's members.
     */
    protected final List<Peer> peers = new ArrayList<>();

    @After
    public void closePeers() {
        // close() does nothing for a Peer whose socket is already null.
        for (Peer p : peers) p.close();
    }

    /** A member the test drives over the backend's API. */
    protected class Peer {
        /**
         * The account JSON returned at creation. It holds the _id, access_token and socket_token
         * read by the constructor and by connect().
         */
        final JSONObject user;
        final String id, token, email, name;
        /**
         * Null until connect() succeeds and again after close(). match() uses this to tell whether
         * a member is connected.
         */
        Socket socket;
        /**
         * Payloads of newChat and newImage events. Copy-on-write lists are used because the
         * socket's callbacks add to them while the test thread reads.
         */
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        /**
         * Payloads of messageSent acknowledgements. say() waits for this list to grow.
         */
        final List<JSONObject> sent = new CopyOnWriteArrayList<>();

        Peer(String name, String gender) throws Exception {
            this.name = name;
            email = newEmail(name.toLowerCase());
            user = createAccount(email, PASSWORD, name, gender, "1995-05-05", "33.89,35.50");
            id = user.getString("_id");
            token = user.getString("access_token");
            peers.add(this);
        }

        Peer connect() throws Exception {
            // A first connection under load can fail: try again with a new socket.
            for (int attempt = 0; attempt < 3; attempt++) {
                IO.Options o = new IO.Options();
                o.forceNew = true;
                o.reconnection = false;
                // The socket authenticates with the account's socket_token in the query string,
                // not with the HTTP access token.
                o.query = "token=" + user.getString("socket_token");
                socket = IO.socket("https://api.chat-backend.example", o);
                // Handlers are registered before connect(), so no event that arrives right after
                // connecting is missed.
                socket.on("newChat", a -> received.add((JSONObject) a[0]));
                socket.on("newImage", a -> received.add((JSONObject) a[0]));
                socket.on("messageSent", a -> sent.add((JSONObject) a[0]));
                CountDownLatch up = new CountDownLatch(1);
                socket.on(Socket.EVENT_CONNECT, a -> up.countDown());
                socket.connect();
                if (up.await(10, TimeUnit.SECONDS)) return this;
                close();
            }
            fail(name + "'s socket did not connect");
            return this;
        }

        void close() {
            if (socket != null) {
                socket.disconnect();
                // off() removes every handler, so a dropped socket can no longer add to the
                // received and sent lists.
                socket.off();
                socket = null;
            }
        }

        void like(Peer other) throws Exception {
            // Needs a connected socket: socket is used directly and is null before connect().
            socket.emit("submitLike", new JSONObject().put("user", other.id));
        }

        /** Sends a text to the room as the app does: encrypted with the room's key. */
        String say(String room, Peer to, String text) throws Exception {
            // The id joins the room name and System.nanoTime(), so two calls in a row get
            // different ids.
            String messageId = room + "-" + System.nanoTime();
            int before = sent.size();
            socket.emit("sendChat", new JSONObject().put("roomName", room)
                    .put("message", GlobalFunctions.encryptData(text, AppUtils.padToEightChars(room)))
                    .put("messageID", messageId).put("target", to.id).put("sender", id));
            // Waits for any acknowledgement that arrives after the emit, measured against the size
            // taken before it. The room key is the room name passed through padToEightChars.
            waitReal("server acknowledges " + messageId, () -> sent.size() > before);
            return messageId;
        }

        JSONObject get(String path) throws Exception {
            JSONObject r = call("GET", path, token, null, false);
            // Any status other than 200 fails the test, with the path and the full response in the
            // message. rooms() and pending() parse the response's body string as a JSON array.
            assertEquals("GET " + path + ": " + r, 200, r.getInt("status"));
            return r;
        }

        JSONArray rooms() throws Exception {
            return new JSONArray(get("/user/chatRooms").getString("body"));
        }

        /** Messages the server still holds for this member (not acknowledged). */
        JSONArray pending() throws Exception {
            return new JSONArray(get("/user/messages").getString("body"));
        }

        /** Records a premium subscription as the backend's subscribe endpoint takes it. */
        void subscribePremium() throws Exception {
            // The purchase is written as a JSON string into receipt.data, together with a fixed
            // signature string, in the shape the subscribe call takes.
            JSONObject purchase = new JSONObject().put("productId", "wanasah.premium.1month")
                    .put("purchaseToken", "token-" + id).put("orderId", "order-" + id)
                    .put("purchaseTime", System.currentTimeMillis());
            JSONObject body = new JSONObject().put("duration", 1).put("packageID", "premium-1").put("type", "premium")
                    .put("receipt", new JSONObject().put("data", purchase.toString()).put("signature", "sig"));
            JSONObject r = call("PUT", "/user/subscribe/premium", token, body.toString(), false);
            assertEquals(r.toString(), 200, r.getInt("status"));
        }

        /** Puts a picture in the member's first image slot; returns its URL. */
        String addPicture() throws Exception {
            // Sends png() as Base64 with NO_WRAP into slot index 0, and returns the first entry of
            // the images array in the response body.
            JSONObject body = new JSONObject().put("action", "update").put("images", new JSONArray()
                    .put(new JSONObject().put("index", 0).put("data", android.util.Base64.encodeToString(png(), android.util.Base64.NO_WRAP))));
            JSONObject r = call("PUT", "/user/image", token, body.toString(), false);
            assertEquals(r.toString(), 200, r.getInt("status"));
            return new JSONObject(r.getString("body")).getJSONArray("images").getString(0);
        }
    }

    /** Matches the two members through the backend's socket.io (each likes the other); returns the room. */
    protected static String match(Peer a, Peer b) throws Exception {
        // Records which members were already connected, connects the others, and afterwards closes
        // only the sockets it opened. A test that connected a peer before calling match()
        // therefore keeps that socket.
        boolean aWasUp = a.socket != null, bWasUp = b.socket != null;
        if (!aWasUp) a.connect();
        if (!bWasUp) b.connect();
        a.like(b);
        b.like(a);
        String[] room = new String[1];
        // Polls the first member's rooms until one of them lists the second member's _id among its
        // users. If several do, the last one found is returned. Checked exceptions are wrapped,
        // because a BooleanSupplier cannot throw them.
        waitReal("room of " + a.name + " and " + b.name, () -> {
            try {
                JSONArray rooms = a.rooms();
                for (int i = 0; i < rooms.length(); i++) {
                    JSONArray users = rooms.getJSONObject(i).getJSONArray("users");
                    for (int k = 0; k < users.length(); k++)
                        if (users.getJSONObject(k).getString("_id").equals(b.id))
                            room[0] = rooms.getJSONObject(i).getString("roomName");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return room[0] != null;
        });
        if (!aWasUp) a.close();
        if (!bWasUp) b.close();
        return room[0];
    }

    /** Waits in real time (the main looper runs too). */
    protected static void waitReal(String what, java.util.function.BooleanSupplier c) {
        // Delegates unchanged to waitUntil.
        waitUntil(what, c);
    }

    protected static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 48; y++)
                img.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- the app's chat screens

    /** Signs in and opens the Chat tab; waits for its rooms and new matches to be built. */
    protected static ChatFragment openChatTab(MainActivity main) {
        // Clicks the tab, then polls the fragment manager until an added ChatFragment with a view
        // exists. If several qualify, the last one in the list is returned.
        click(main, R.id.rlChatTab);
        ChatFragment[] f = new ChatFragment[1];
        waitUntil("chat tab", () -> {
            for (androidx.fragment.app.Fragment x : main.getSupportFragmentManager().getFragments())
                if (x instanceof ChatFragment && x.isAdded() && x.getView() != null) f[0] = (ChatFragment) x;
            return f[0] != null;
        });
        return f[0];
    }

    /** True once none of the tab's loads (rooms, matches, the room list) is still running. */
    protected static boolean loaded(ChatFragment f) {
        try {
            // A null task field counts as idle, and any task not yet FINISHED makes the tab count
            // as still loading. If one of these fields is renamed, the lookup fails with an
            // AssertionError.
            for (String name : new String[]{"roomsLoader", "matchesLoader", "roomsTask"}) {
                Field field = ChatFragment.class.getDeclaredField(name);
                field.setAccessible(true);
                AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(f);
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) return false;
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static ListView roomList(ChatFragment f) {
        return (ListView) f.getView().findViewById(R.id.lstChatrooms);
    }

    protected static int roomCount(ChatFragment f) {
        ListView list = roomList(f);
        // Returns -1 while there is no adapter yet, so "not built" differs from an empty list. A
        // wait for a count of 1 keeps waiting through that state.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** The row the rooms list shows at the position (made by its adapter as the list does). */
    protected static View roomRow(ChatFragment f, int position) {
        ListView list = roomList(f);
        // A null convertView makes the adapter inflate a new, detached row on each call. Clicks on
        // it reach the adapter's listeners, and state set by a click is seen by calling roomRow
        // again.
        return list.getAdapter().getView(position, null, list);
    }

    protected static RecyclerView newMatches(ChatFragment f) {
        return (RecyclerView) f.getView().findViewById(R.id.rvNewMatches);
    }

    protected static int newMatchCount(ChatFragment f) {
        RecyclerView rv = newMatches(f);
        // Uses the same -1 for a missing adapter as roomCount.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** The names the new-matches strip shows. */
    protected static List<String> newMatchNames(ChatFragment f) {
        RecyclerView rv = newMatches(f);
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter a = rv.getAdapter();
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            // Creates and binds a holder for each position the way RecyclerView itself would, then
            // reads the name view from the bound row.
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            names.add(((TextView) h.itemView.findViewById(R.id.tvNewMatch)).getText().toString());
        }
        return names;
    }

    protected static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The texts the chat screen shows, in order (headers excluded). */
    protected static List<String> shownMessages(ChatActivity chat) {
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.rvChat);
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter a = rv.getAdapter();
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            // Checks both the own and the other side's bubble, keeping only the visible ones. A
            // row with neither bubble visible, such as a header, adds nothing. Left-to-right marks
            // and no-break spaces are stripped and the text is trimmed before comparing.
            for (int id : new int[]{R.id.tvMyMsg, R.id.tvUserMsg}) {
                View v = h.itemView.findViewById(id);
                if (v != null && v.getVisibility() == View.VISIBLE)
                    texts.add(((TextView) v).getText().toString().replace("\u200e", "").replace("\u00a0", "").trim());
            }
        }
        return texts;
    }

    /** A bound row of the chat screen: the holder for the item at the position. */
    protected static RecyclerView.ViewHolder messageRow(ChatActivity chat, int position) {
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.rvChat);
        RecyclerView.Adapter a = rv.getAdapter();
        // The screen's adapter must already be set. The holder is created for the position's view
        // type and then bound, the same way shownMessages does it.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h;
    }

    protected static int messageCount(ChatActivity chat) {
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.rvChat);
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** Hands the result the child activity finished with back to the one that started it. */
    protected static void answer(Activity parent, Activity child) {
        // The child's own start intent is passed as the request, along with its result code and
        // data. Idling the main looper then runs the parent's result handling before this returns.
        waitUntil(child.getClass().getSimpleName() + " to finish", child::isFinishing);
        Intent started = child.getIntent();
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    protected static View find(ViewGroup root, int id) {
        View v = root.findViewById(id);
        // Fails the test at once if the view is missing, instead of letting a null cause a failure
        // later.
        assertNotNull(v);
        return v;
    }

    /** Waits for the Chat tab's one room, once the tab has loaded, and opens it. */
    static ChatActivity openOnlyRoom(MainActivity main, ChatFragment chat) {
        waitUntil("the room", () -> roomCount(chat) == 1 && loaded(chat));
        // The row's content area is the part that opens the room. next() waits for the
        // ChatActivity that main starts.
        roomRow(chat, 0).findViewById(R.id.rlChatroomContent).performClick();
        return next(main, ChatActivity.class);
    }
}

package app.chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.ChatMessage;
import app.model.ChatRoomSummary;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is responsible for creating, maintaining the local database.
 */
public class ChatDatabase
{
    /**
     * Database version
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Database name, with no spaces and no special characters
     */
    public static final String DATABASE_NAME = "wanasah_db";

    // –––––––––––––––––––––––––––––––––––
    // ------ MESSAGES TABLE FIELDS -------
    // –––––––––––––––––––––––––––––––––––

    public static final String MESSAGE_ROW_ID = "id";

    public static final String MESSAGE_ID = "message_id";

    public static final String CHATROOM_NAME = "chatroom_name";

    public static final String MESSAGE_TYPE = "message_type";

    public static final String MESSAGE_BODY = "message_body";

    public static final String SENDER_ID = "sender_id";

    public static final String RECEIVER_ID = "receiver_id";

    public static final String DATE = "date";

    public static final String IS_MINE = "is_mine";

    public static final String IS_READ = "is_read";

    public static final String MESSAGES_TABLE = "messages";

    private static final String CREATE_MESSAGES_TABLE =
            "create table if not exists " + MESSAGES_TABLE + "("
                    + MESSAGE_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MESSAGE_ID + " text NOT NULL, "
                    + MESSAGE_TYPE + " text NOT NULL, "
                    + CHATROOM_NAME + " text NOT NULL, "
                    + MESSAGE_BODY + " text NOT NULL, "
                    + RECEIVER_ID + " text NOT NULL, "
                    + SENDER_ID + " text NOT NULL, "
                    + DATE + " LONG NOT NULL, "
                    + IS_MINE + " BOOL NOT NULL DEFAULT 0,"
                    + IS_READ + " BOOL NOT NULL DEFAULT 0"
                    + ");";

    // –––––––––––––––––––––––––––––––––––
    // ------ USERS TABLE FIELDS ----
    // –––––––––––––––––––––––––––––––––––

    public static final String USER_ROW_ID = "id";

    public static final String USER_ID = "user_id";

    public static final String IS_NEW = "is_new";

    public static final String USERS_TABLE = "users";

    private static final String CREATE_USERS_TABLE =
            "create table if not exists " + USERS_TABLE + "("
                    + USER_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + USER_ID + " text NOT NULL, "
                    + IS_NEW + " BOOL NOT NULL DEFAULT 0"
                    + ");";
    /**
     * Holder of the database
     */
    private static SQLiteDatabase sharedDatabase;

    /**
     * Database helper, which creates the database and all its tables
     */
  
    private static DbHelper dbHelper;

    static  Context appContext;

    protected ChatDatabase()
    {
    }

    /**
     * Opens the database with the given name, creating it if it does not exist.
     * A new helper is created when none exists yet, when the database name has
     * changed, or when forced.
     *
     * @param context        The context
     * @param databaseName   The fixed name of the database
     * @param forceOverWrite If set to true, a new helper is created even if the
     *                       database name has not changed.
     */
    public static void open(final Context context, final String databaseName,
                            final boolean forceOverWrite)
    {

        appContext = context;
        boolean overWriteDb = dbHelper == null;
        if (dbHelper != null) {
            // A different name means a different file, so the shared database has to be reopened
            // from the new helper.
            overWriteDb = !dbHelper.getDatabaseName()
                    .equals(databaseName);
        }

        // When forceOverWrite is true but the name is unchanged, a new helper is built while
        // overWriteDb stays false. obtainDatabase then keeps any database already open.
        if ((dbHelper == null) || overWriteDb || forceOverWrite) {
            // The previous account's database is closed before the new name's is opened.
            if (overWriteDb && dbHelper != null)
                dbHelper.close();
            dbHelper = new DbHelper(context, databaseName);
            obtainDatabase(overWriteDb);
        }
    }

    public static Boolean updateMessageDate(ChatMessage message) {
        SQLiteDatabase database = obtainDatabase(false);
        Boolean result = false;
        // If the string does not parse, the current time is stored instead. A UTC calendar gives
        // the same epoch milliseconds as any other zone.
        Date msgDate = GlobalFunctions.convertStringToDate(message.getDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        long msgDateMillis;
        if (msgDate != null) {
            msgDateMillis = msgDate.getTime();
        } else {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            msgDateMillis = calendar.getTimeInMillis();
        }

        ContentValues values = new ContentValues();
        values.put(DATE, msgDateMillis);
        try {
            // Only SQLiteConstraintException is caught. Any other SQLException reaches the caller.
            database.update(MESSAGES_TABLE, values, MESSAGE_ID + " = ?",
                    new String[] {
                            String.valueOf(message.getMessageId())
                    });
            // True even when no row has this message id, because the update count is ignored.
            result = true;
        } catch (SQLiteConstraintException e) {
            GlobalFunctions.printException(e);
        }

        return result;
    }

    /**
     * Deletes the user with the given id from the database.
     *
     * @param userId  The user id
     * @return <code>True</code> if no constraint error happened, else <code>false</code>.
     */
    public static Boolean deleteUser(String userId) {
        SQLiteDatabase database = obtainDatabase(false);
        Boolean result = false;
        try {
            database.delete(USERS_TABLE, USER_ID + " = ?",
                    new String[] {
                            String.valueOf(userId)
                    });
            // True even when no row matched, because the delete count is ignored.
            result = true;
        } catch (SQLiteConstraintException e) {
            GlobalFunctions.printException(e);
        }

        return result;
    }

    /**
     * Deletes the message with the given id from the database.
     *
     * @param messageId  The message id
     * @return <code>True</code> if no constraint error happened, else <code>false</code>.
     */
    public static Boolean deleteMessage(String messageId) {
        SQLiteDatabase database = obtainDatabase(false);
        Boolean result = false;
        try {
            database.delete(MESSAGES_TABLE, MESSAGE_ID + " = ?",
                    new String[] {
                            String.valueOf(messageId)
                    });
            // True even when no row matched, because the delete count is ignored.
            result = true;
        } catch (SQLiteConstraintException e) {
            GlobalFunctions.printException(e);
        }

        return result;
    }

    public static ArrayList<ChatMessage> getMessagesByChatroom(String chatroomName) {
        SQLiteDatabase database = obtainDatabase(false);
        ArrayList<ChatMessage> messages = new ArrayList<>();

        // Dates are stored as epoch milliseconds, so ascending order means oldest first.
        Cursor cursor = database.rawQuery("SELECT * FROM " + MESSAGES_TABLE + " WHERE " + CHATROOM_NAME + " = ? ORDER BY date ASC ;",
                new String[] {
                        String.valueOf(chatroomName)
                });
        if (cursor.moveToFirst()) {
            do {
                ChatMessage message = new ChatMessage();
                // Indexes follow the column order of CREATE_MESSAGES_TABLE: 0 id, 1 message_id, 2
                // message_type, 3 chatroom_name, 4 message_body, 5 receiver_id, 6 sender_id, 7
                // date, 8 is_mine, 9 is_read. Reordering the table columns breaks every reader
                // that uses these indexes.
                message.setMessageId(cursor.getString(1));
                message.setType(cursor.getString(2));
                message.setRoomName(cursor.getString(3));
                message.setMessage(cursor.getString(4));
                message.setTarget(cursor.getString(5));
                message.setSender(cursor.getString(6));
                Date date = new Date(cursor.getLong(7));
                message.setDate(GlobalFunctions.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                message.setMine(cursor.getInt(8) > 0);
                message.setRead(cursor.getInt(9) > 0 ? true : false);
                messages.add(message);

            } while (cursor.moveToNext());
        }
        // The cursor is closed on every path that returns normally, including when it is empty.
        cursor.close();
        return messages;
    }

    public static ChatRoomSummary getChatRoom(String chatroomName) {
        SQLiteDatabase database = obtainDatabase(false);
        ChatRoomSummary room = new ChatRoomSummary();

        // Same grouped query as getAllChatRooms, limited to one room. Only the first row is read.
        // If the room has no messages, it comes back with its defaults.
        Cursor cursor = database.rawQuery("SELECT *, (select count(*) FROM messages m where is_read = 0 AND m.chatroom_name = msg.chatroom_name) as unreadCount FROM " + MESSAGES_TABLE + " msg WHERE " + CHATROOM_NAME + "=? GROUP BY " + CHATROOM_NAME + " ORDER BY " + DATE + " DESC;",
                new String[] {
                        String.valueOf(chatroomName)
                });
        if (cursor.moveToFirst()) {
            room.setMessageType(cursor.getString(2));
            room.setRoomName(cursor.getString(3));
            room.setMessage(cursor.getString(4));
            Date date = new Date(cursor.getLong(7));
            room.setMessageDate(GlobalFunctions.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            room.setUnreadCount(cursor.getInt(10));
        }
        cursor.close();
        return room;
    }


    public static ChatMessage getMessage(String messageId) {
        SQLiteDatabase database = obtainDatabase(false);
        ChatMessage message = new ChatMessage();

        Cursor cursor = database.rawQuery("SELECT * FROM " + MESSAGES_TABLE + " WHERE " + MESSAGE_ID + " = ?",
                new String[] {
                        String.valueOf(messageId)
                });
        if (cursor.moveToFirst()) {
            message.setMessageId(cursor.getString(1));
            message.setType(cursor.getString(2));
            message.setRoomName(cursor.getString(3));
            message.setMessage(cursor.getString(4));
            message.setTarget(cursor.getString(5));
            message.setSender(cursor.getString(6));
            Date date = new Date(cursor.getLong(7));
            message.setDate(GlobalFunctions.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            message.setMine(cursor.getInt(8) > 0);
            message.setRead(cursor.getInt(9) > 0 ? true : false);
        }
        cursor.close();
        return message;
    }

    public static boolean isNewUser(String userId) {
        boolean isNew = false;
        SQLiteDatabase database = obtainDatabase(false);
        Cursor cursor = database.rawQuery("SELECT " + IS_NEW + " FROM " + USERS_TABLE + " WHERE " + USER_ID + " = ?",
                new String[] {
                        String.valueOf(userId)
                });
        if (cursor.moveToFirst()) {
            // Only the first matching row is read. An unknown user id gives false.
            isNew = cursor.getInt(0) > 0 ? true : false;

        }
        cursor.close();
        return isNew;
    }


    /**
     * Marks all messages of the given chatroom as read.
     *
     * @return <code>True</code> if no constraint error happened, else <code>false</code>.
     */
    public static Boolean markChatroomRead(String chatroomName) {
        SQLiteDatabase database = obtainDatabase(false);
        Boolean result = false;

        ContentValues values = new ContentValues();
        // Boolean true is stored as 1. Queries compare is_read against 0.
        values.put(IS_READ, true);
        try {
            database.update(MESSAGES_TABLE, values, CHATROOM_NAME + " = ?",
                    new String[] {
                            String.valueOf(chatroomName)
                    });
            result = true;
        } catch (SQLiteConstraintException e) {
            GlobalFunctions.printException(e);
        }

        return result;
    }


    /**
     * Escapes an SQL String
     *
     * @param input The SQL string
     * @return The escaped SQL string
     */
    private static String escapeSql(final String input)
    {
        String out = "";
        if (input != null) {
            out = DatabaseUtils.sqlEscapeString(input);
            out = out.substring(1, out.length() - 1);
        }

        return out;
    }

    /**
     * Returns the shared database
     *
     * @param forceOverWrite If true, the database is opened again even if
     *                       it is already open
     * @return The shared database
     */
    private static synchronized SQLiteDatabase obtainDatabase(final boolean forceOverWrite)
            throws SQLException
    {
        if ((sharedDatabase == null) || forceOverWrite) {
            // Open the database with intent to write
            sharedDatabase = dbHelper.getWritableDatabase();
        }

        return sharedDatabase;
    }


    /**
     * Inserts a message into the database, if no message with its id exists.
     * If the message exists in the database, no changes will be committed.
     *
     * @param message The message to insert
     * @return <code>True</code> if the message has been inserted, else <code>false</code>.
     */
    public static Boolean insertMessage(ChatMessage message) {
        SQLiteDatabase database = obtainDatabase(false);
        Boolean result = false;
        ChatMessage curMessage = getMessage(message.getMessageId());
        // An empty id on the returned message means no row matched. An existing id makes the
        // method return false and leaves the stored row untouched.
        if (curMessage.getMessageId().isEmpty()) {
            // ContentValues binds the value as given, so the body needs no escaping. A null body
            // turns into an empty string, which keeps the NOT NULL column satisfied.
            String messageBody = message.getMessage() == null ? "" : message.getMessage();
            Date msgDate = GlobalFunctions.convertStringToDate(message.getDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            long msgDateMillis;
            if (msgDate != null) {
                msgDateMillis = msgDate.getTime();
            } else {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                msgDateMillis = calendar.getTimeInMillis();
            }

            ContentValues values = new ContentValues();
            values.put(MESSAGE_BODY, messageBody);
            values.put(MESSAGE_TYPE, message.getType());
            values.put(CHATROOM_NAME, message.getRoomName());
            values.put(MESSAGE_ID, message.getMessageId());
            values.put(SENDER_ID, message.getSender());
            values.put(RECEIVER_ID, message.getTarget());
            values.put(DATE, msgDateMillis);
            // IS_MINE is written from isSeen and IS_READ from isLocal. The readers load index 8
            // into setSeen and index 9 into setLocal, so both sides must change together.
            values.put(IS_MINE, message.isMine());
            values.put(IS_READ, message.isRead());
            try {
                database.insertOrThrow(MESSAGES_TABLE, null, values);
                result = true;
            } catch (SQLiteConstraintException e) {
                GlobalFunctions.printException(e);
            }
        }
        return result;
    }


    /**
     * Deletes all messages of the given chatroom.
     *
     * @return <code>True</code> if no constraint error happened, else <code>false</code>.
     */
    public static Boolean deleteChatroomMessages(String chatroomName) {
        SQLiteDatabase database = obtainDatabase(false);
        Boolean result = false;

        try {
            database.delete(MESSAGES_TABLE, CHATROOM_NAME+ " = ?",
                    new String[] {
                            String.valueOf(chatroomName)
                    });
            // True even when the room had no messages, because the delete count is ignored.
            result = true;
        } catch (SQLiteConstraintException e) {
            GlobalFunctions.printException(e);
        }

        return result;
    }

    public static ArrayList<ChatRoomSummary> getAllChatRooms() {
        SQLiteDatabase database = obtainDatabase(false);
        ArrayList<ChatRoomSummary> chatrooms = new ArrayList<>();

        // SELECT * with GROUP BY returns one row per chatroom, and SQLite chooses which message
        // supplies the plain columns. Index 10 is unreadCount, which counts that room's rows with
        // is_read = 0. The groups are sorted by the date of the chosen row.
        Cursor cursor = database.rawQuery("SELECT *, (select count(*) FROM messages m where is_read = 0 AND m.chatroom_name = msg.chatroom_name) as unreadCount FROM " + MESSAGES_TABLE + " msg GROUP BY " + CHATROOM_NAME + " ORDER BY " + DATE + " DESC;", null);
        if (cursor.moveToFirst()) {
            do {
                ChatRoomSummary room = new ChatRoomSummary();
                room.setMessageType(cursor.getString(2));
                room.setRoomName(cursor.getString(3));
                room.setMessage(cursor.getString(4));
                Date date = new Date(cursor.getLong(7));
                room.setMessageDate(GlobalFunctions.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                room.setUnreadCount(cursor.getInt(10));
                chatrooms.add(room);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return chatrooms;
    }

    /**
     * Marks the user as new; if no such user exists, inserts it as new.
     *
     * @param userId  The user id
     * @return <code>True</code> if the user has been updated or inserted, else <code>false</code>.
     */
    public static Boolean addUser(String userId) {
        SQLiteDatabase database = obtainDatabase(false);
        Boolean result = false;

        // The update runs first. The insert happens only when no row with this user id exists.
        // user_id is not unique, so the update sets every matching row.
        result = setUserNew(userId, true);
        if (!result) {
            ContentValues values = new ContentValues();
            values.put(USER_ID, userId);
            values.put(IS_NEW, true);
            try {
                database.insertOrThrow(USERS_TABLE, null, values);
                result = true;
            } catch (SQLiteConstraintException e) {
                GlobalFunctions.printException(e);
            }
        }
        return result;
    }


    /**
     * Sets the "new" flag of the given user.
     *
     * @return <code>True</code> if at least one row has been updated, else <code>false</code>.
     */
    public static Boolean setUserNew(String userId, boolean isNew) {
        SQLiteDatabase database = obtainDatabase(false);
        Boolean result = false;

        ContentValues values = new ContentValues();
        values.put(IS_NEW, isNew);
        try {
            int updatedRows = database.update(USERS_TABLE, values, USER_ID + " = ?",
                    new String[] {
                            String.valueOf(userId)
                    });
            // Zero rows updated, including an unknown user id, gives false. addUser relies on this
            // to decide whether to insert.
            result = updatedRows > 0 ? true : false;
        } catch (SQLiteConstraintException e) {
            GlobalFunctions.printException(e);
        }

        return result;
    }

    /**
     * This method closes the database and its helper.
     */
    public static void close()
    {
        try {
            if (sharedDatabase != null) {
                sharedDatabase.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        // After close, open must be called again before any other method, because obtainDatabase
        // needs a helper.
        dbHelper = null;
        sharedDatabase = null;
    }

    /**
     * This class helps opening, creating, and managing database version
     * control
     */
    private static class DbHelper extends SQLiteOpenHelper
    {
        /**
         * The constructor
         *
         * @param context      The context
         * @param databaseName The name of the database
         */
        public DbHelper(Context context, String databaseName)
        {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        /**
         * Creates the required tables
         *
         * @param database The database object
         */
        @Override
        public void onCreate(SQLiteDatabase database)
        {
            // The messages table is created before the users table. Neither refers to the other,
            // so the order has no effect.
            database.execSQL(CREATE_MESSAGES_TABLE);
            database.execSQL(CREATE_USERS_TABLE);
        }

        /**
         * Drops and recreates the tables when the database version changes
         *
         * @param database   The database object
         * @param oldVersion Old Database Version
         * @param newVersion New Database Version
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion,
                              int newVersion)
        {
            // Every stored message and user is lost on a version change.
            database.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE);
            database.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
            onCreate(database);
        }
    }
}

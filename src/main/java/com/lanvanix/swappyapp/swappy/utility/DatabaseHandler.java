/*
 * Stores chat messages and item matches in a local SQLite database. It has two tables, which the
 * inner helper creates the first time the file is opened. Each public method gets a handle through
 * the shared helper and keeps it in the swappyDatabase field. It runs its statements and then
 * closes the handle, in a finally block or, for clearAllData, at the end of its branch. Chat rows
 * are inserted one at a time and read back newest first, a page at a time. Match rows are updated
 * or inserted by item id and read back filtered by the owning user item id. clearAllData empties
 * both tables and sends the user back to the splash screen.
 */
package com.lanvanix.swappyapp.swappy.utility;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanvanix.swappyapp.androidpushnotifications.ChatMessageList;
import com.lanvanix.swappyapp.swappy.SplashActivity;
import com.lanvanix.swappyapp.swappy.model.MatchesModel;

import java.util.ArrayList;

public class DatabaseHandler {

    private static String TAG = "DatabaseHandler";
    private static String DATABASE_NAME = "Swappy";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on the next open of
     * an existing file.
     */
    private static int DATABASE_VERSION = 1;

    /**
     * Column names for the chat table. KEY_ID is the autoincrement key, and getChatMessages sorts
     * by it to get newest-first order.
     */
    private static String CHAT_MESSAGE_TABLE = "chat_message_table";
    private static final String KEY_ID = "id";
    private static final String SENDER_ID = "sender_id";
    private static final String RECEIVER_ID = "receiver_id";
    private static final String CHAT_MESSAGE = "chat_message";
    private static final String USERNAME_DATA = "username";
    private static final String FACEBOOK_ID = "facebook_id";
    private static final String FLAG_FOR_SUCCESS = "message_success";
    private static final String MESSAGE_DATE = "message_date";

    /**
     * Column names for the match table. insertMatchList uses MATCHED_ITEM_ID to choose between
     * update and insert, and getMatchList filters rows on USER_ITEM_ID.
     */
    private static String MATCH_LIST_TABLE = "match_list_table";
    private static final String USER_ITEM_ID = "user_facebook_id";
    private static final String MATCHED_OWNER_ID = "owner_id";
    private static final String MATCHED_OWNER_PIC_URL = "owner_pic_url";
    private static final String MATCHED_OWNER_PIC_FILE_PATH = "owner_pic_file_path";
    private static final String MATCHED_OWNER_NAME = "owner_name";
    private static final String MATCHED_ITEM_ID = "item_id";
    private static final String MATCHED_ITEM_PIC_URL = "item_pic_url";
    private static final String MATCHED_ITEM_PIC_FILE_PATH = "item_pic_file_path";
    private static final String MATCHED_ITEM_NAME = "item_name";
    private static final String MATCHED_ITEM_STATUS = "item_status";


    /**
     * Each method replaces this handle when it starts and closes it before returning, so no handle
     * stays open between calls.
     */
    SQLiteDatabase swappyDatabase = null;
    DatabaseHelper mDBHelper = null;
    private Context mContext = null;

    /**
     * Builds only the helper. The database file is not opened or created until a method asks for a
     * readable or writable handle.
     */
    public DatabaseHandler(Context aContext) {
        this.mContext = aContext;
        if (mDBHelper == null) {
            mDBHelper = new DatabaseHelper(this.mContext);
        }


    }

    /**
     * SQLiteOpenHelper calls onCreate when the file has no tables yet, and onUpgrade when the
     * stored version is lower than DATABASE_VERSION.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context aContext) {
            super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {


            // Every column holds text. KEY_ID is the only key, so row ids grow in insert order,
            // which makes them usable as a time order for messages.
            db.execSQL("create table " + CHAT_MESSAGE_TABLE + " ( " + SENDER_ID + " VARCHAR,"
                    + RECEIVER_ID + " VARCHAR," + CHAT_MESSAGE
                    + " VARCHAR," + USERNAME_DATA
                    + " VARCHAR," + FACEBOOK_ID +
                    " VARCHAR," + FLAG_FOR_SUCCESS +
                    " VARCHAR," + MESSAGE_DATE +
                    " VARCHAR," + KEY_ID
                    + " integer primary key autoincrement" + ")");

            // This table has no key or unique constraint, so keeping one row per item id depends
            // on insertMatchList checking for the item before it writes.
            db.execSQL("create table " + MATCH_LIST_TABLE + " (" + USER_ITEM_ID + " VARCHAR,"
                    + MATCHED_OWNER_ID + " VARCHAR," + MATCHED_OWNER_PIC_URL
                    + " VARCHAR," + MATCHED_OWNER_PIC_FILE_PATH
                    + " VARCHAR," + MATCHED_OWNER_NAME +
                    " VARCHAR," + MATCHED_ITEM_ID +
                    " VARCHAR," + MATCHED_ITEM_PIC_URL +
                    " VARCHAR," + MATCHED_ITEM_PIC_FILE_PATH +
                    " VARCHAR," + MATCHED_ITEM_NAME +
                    " VARCHAR," + MATCHED_ITEM_STATUS +
                    " VARCHAR" + ")");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs the same create statements again and does not drop the existing tables first.
            onCreate(db);
        }

    }

    /**
     * Copies seven getters of the message into columns and inserts one row. It returns true on
     * success and false if anything throws, including a failed insert. The handle is closed in
     * finally, even on the early return.
     */
    public boolean insertChatMessage(ChatMessageList objMessageData) {
        boolean detailsStored = true;
        swappyDatabase = mDBHelper.getWritableDatabase();

        try {

            String senderFacebookId = objMessageData.getStrSenderFacebookId();
            AppLog.Log(TAG, "insertChatMessage str...." + senderFacebookId);

            AppLog.Log(TAG, "SenderID:--->" + objMessageData.getStrSenderId() + " Receiver ID::----::::>" + objMessageData.getStrReceiverId());

            ContentValues values = new ContentValues();
            values.put(FACEBOOK_ID, senderFacebookId);
            values.put(CHAT_MESSAGE, objMessageData.getStrMessage());
            values.put(MESSAGE_DATE, objMessageData.getStrDateTime());
            values.put(USERNAME_DATA, objMessageData.getStrSenderName());
            values.put(SENDER_ID, objMessageData.getStrSenderId());
            values.put(RECEIVER_ID, objMessageData.getStrReceiverId());
            values.put(FLAG_FOR_SUCCESS, objMessageData.getStrFlagForMessageSuccess());
            // insertOrThrow throws SQLException when the row cannot be written, and the catch
            // below turns that into a false result; count is the new row id.
            long count = swappyDatabase.insertOrThrow(CHAT_MESSAGE_TABLE, null, values);
            AppLog.Log(TAG, "Inserted trip details row id:......" + count);
        } catch (Exception e) {
            e.printStackTrace();
            detailsStored = false;
            return detailsStored;
        } finally {
            if (swappyDatabase != null) {
                swappyDatabase.close();
            }
        }
        return detailsStored;
    }

    /**
     * Returns messages where the friend id is either the sender or the receiver, newest first.
     * start is an offset and limit is a page size: start 20 and limit 10 give "limit 20,10", which
     * skips the 20 newest rows and returns the next 10. Only the facebook id, text, date and
     * sender name are read back into each object. The result is an empty list, never null, when
     * nothing matches or a database error is caught.
     */
    public ArrayList<ChatMessageList> getChatMessages(String strFriendFBId, int start, int limit) {

        Cursor cursor = null;
        ArrayList<ChatMessageList> listChatMessage = new ArrayList<>();
        try {
            swappyDatabase = mDBHelper.getReadableDatabase();

            // start and limit are joined into the SQL as numbers, while the friend id is bound
            // twice through the ? placeholders.
            String MY_QUERY = "SELECT * FROM " + CHAT_MESSAGE_TABLE + " cmt where cmt.sender_id=? or cmt.receiver_id=? order by " + KEY_ID + " desc limit " + start + "," + limit;

            cursor = swappyDatabase.rawQuery(MY_QUERY, new String[]{String.valueOf(strFriendFBId), String.valueOf(strFriendFBId)});

            // An empty result makes moveToFirst return false, so the else branch runs and the list
            // stays empty.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                do {

                    ChatMessageList ObjChatMessage = new ChatMessageList();
                    ObjChatMessage.setStrSenderFacebookId(cursor.getString(cursor.getColumnIndex(FACEBOOK_ID)));
                    ObjChatMessage.setStrMessage(cursor.getString(cursor.getColumnIndex(CHAT_MESSAGE)));
                    ObjChatMessage.setStrDateTime(cursor.getString(cursor.getColumnIndex(MESSAGE_DATE)));
                    ObjChatMessage.setStrSenderName(cursor.getString(cursor.getColumnIndex(USERNAME_DATA)));
                    listChatMessage.add(ObjChatMessage);
                } while (cursor.moveToNext());
            } else {
                System.out.println("Cursor is null or empty");
            }
        } catch (SQLiteException lSqlEx) {
            Log.e(TAG, "Could not open database");
            Log.e(TAG, "Exception:" + lSqlEx.getMessage());
            return listChatMessage;
        } catch (SQLException lEx) {
            Log.e(TAG, "Could not fetch trip data");
            Log.e(TAG, "Exception:" + lEx.getMessage());
            return listChatMessage;
        } finally {
            // The handle is closed before the cursor. Both happen in finally, so they also run
            // after the early returns in the catch blocks.
            if (swappyDatabase != null) {
                swappyDatabase.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return listChatMessage;
    }

    /**
     * For each model, checks whether a row with its item id already exists. If one does, it
     * updates every row with that id, including the user item id; otherwise it inserts a new row.
     * For example, with items A and B where only A is stored, A is updated and B inserted, and the
     * result is true. There is no transaction: the first write that reports no change returns
     * false, and earlier writes stay in place. An empty list returns true and writes nothing, and
     * any exception returns false.
     */
    public boolean insertMatchList(ArrayList<MatchesModel> matchList, String userItemId) {
        boolean detailsStored = true;
        AppLog.Log(TAG, "insertMatchList Running");
        swappyDatabase = mDBHelper.getWritableDatabase();
        try {
            for (int i = 0; i < matchList.size(); i++) {
                MatchesModel objMatchData = matchList.get(i);
                String itemId = objMatchData.getItemId();
                String selectQuery = "SELECT * FROM " + MATCH_LIST_TABLE + " WHERE " + MATCHED_ITEM_ID + "=? ";
                Cursor mCursor = swappyDatabase.rawQuery(selectQuery, new String[]{itemId});
                // The same list element as objMatchData; the values are read from it.
                MatchesModel matchedDataForListView = matchList.get(i);
                ContentValues values = new ContentValues();
                values.put(USER_ITEM_ID, userItemId);
                values.put(MATCHED_OWNER_ID, matchedDataForListView.getOwnerId());
                values.put(MATCHED_OWNER_PIC_URL, matchedDataForListView.getOwnerPic());
                values.put(MATCHED_OWNER_PIC_FILE_PATH, matchedDataForListView.getOwnerPicFilePath());
                values.put(MATCHED_OWNER_NAME, matchedDataForListView.getOwnerName());
                values.put(MATCHED_ITEM_ID, matchedDataForListView.getItemId());
                values.put(MATCHED_ITEM_PIC_URL, matchedDataForListView.getItemPic());
                values.put(MATCHED_ITEM_PIC_FILE_PATH, matchedDataForListView.getItemPicFilePath());
                values.put(MATCHED_ITEM_NAME, matchedDataForListView.getItemName());
                values.put(MATCHED_ITEM_STATUS, matchedDataForListView.getStatus());

                AppLog.Log(TAG, "insertMatchList VALUES: " + values);
                AppLog.Log(TAG, "insertMatchList mCursor Count: " + mCursor.getCount());
                long count;
                // Update the existing row for this item, otherwise insert a new one
                if (mCursor != null && mCursor.getCount() > 0) {
                    // Only the row count was needed, so the cursor is closed before writing in
                    // both branches.
                    mCursor.close();

                    String whereClause = MATCHED_ITEM_ID + " =?";
                    String[] whereArgs = {"" + itemId};
                    // The return value is the number of rows changed. Zero ends the whole batch
                    // with false.
                    count = swappyDatabase.update(MATCH_LIST_TABLE, values, whereClause, whereArgs);
                    if (count > 0) {
                        AppLog.Log(TAG, "insertMatchList count: " + count);
                    } else {
                        detailsStored = false;
                        return detailsStored;
                    }
                } else {
                    mCursor.close();
                    // Row ids start at 1, so a positive value means the row was added; a failed
                    // insert throws and lands in the catch block.
                    count = swappyDatabase.insertOrThrow(MATCH_LIST_TABLE, null, values);
                    if (count > 0) {
                        System.out.println("Inserted trip details row id:......" + count);
                        AppLog.Log(TAG, "insertMatchList  count " + count);
                    } else {
                        detailsStored = false;
                        return detailsStored;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            detailsStored = false;
            AppLog.Log(TAG, "insertMatchList  Exception " + e);
            return detailsStored;

        } finally {
            if (swappyDatabase != null) {
                swappyDatabase.close();
            }

        }
        return detailsStored;
    }

    /**
     * Reads the whole match table and keeps only the rows whose column 8 (USER_ITEM_ID) equals
     * userItemId. Column indexes follow the SELECT order: 0 owner id, 1 owner pic url, 2 owner pic
     * path, 3 owner name, 4 item id, 5 item pic url, 6 item pic path, 7 item name, 8 user item id,
     * 9 status. It returns null when the table is empty or a database error is caught, but an
     * empty list when rows exist and none match, so callers must handle both.
     */
    public ArrayList<MatchesModel> getMatchList(String userItemId) {

        Cursor cursor = null;
        ArrayList<MatchesModel> infoList = null;

        try {
            swappyDatabase = mDBHelper.getReadableDatabase();
            String MY_QUERY = "SELECT " + MATCHED_OWNER_ID + ", " + MATCHED_OWNER_PIC_URL + ", " + MATCHED_OWNER_PIC_FILE_PATH + ", " + MATCHED_OWNER_NAME + "," + MATCHED_ITEM_ID + ", " + MATCHED_ITEM_PIC_URL + ", " + MATCHED_ITEM_PIC_FILE_PATH + ", " + MATCHED_ITEM_NAME + ", " + USER_ITEM_ID + ", " + MATCHED_ITEM_STATUS + " FROM " + MATCH_LIST_TABLE;
            cursor = swappyDatabase.rawQuery(MY_QUERY, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                infoList = new ArrayList<>();
                do {
                    // Filtering happens here in Java, not in the SQL, so every row of the table is
                    // read even when few belong to this user item.
                    if (cursor.getString(8).equals(userItemId)) {
                        MatchesModel matchedDataForListView = new MatchesModel();
                        matchedDataForListView.setOwnerId(cursor.getString(0));
                        matchedDataForListView.setOwnerPic(cursor.getString(1));
                        matchedDataForListView.setOwnerPicFilePath(cursor.getString(2));
                        matchedDataForListView.setOwnerName(cursor.getString(3));
                        matchedDataForListView.setItemId(cursor.getString(4));
                        matchedDataForListView.setItemPic(cursor.getString(5));
                        matchedDataForListView.setItemPicFilePath(cursor.getString(6));
                        matchedDataForListView.setItemName(cursor.getString(7));
                        matchedDataForListView.setStatus(cursor.getString(9));
                        infoList.add(matchedDataForListView);
                    }

                } while (cursor.moveToNext());
            } else {
                AppLog.Log(TAG, "getMatchList  Cursor is null or empty");

            }
        } catch (SQLiteException lSqlEx) {
            AppLog.Log(TAG, "Could not open getCategoryName database");
            AppLog.Log(TAG, "Exception:" + lSqlEx.getMessage());
            AppLog.Log(TAG, "getMatchList  Exception:" + lSqlEx.getMessage());

            infoList = null;
        } catch (SQLException lEx) {
            AppLog.Log(TAG, "Could not getCategoryName data");
            AppLog.Log(TAG, "Exception:" + lEx.getMessage());
            AppLog.Log(TAG, "getMatchList  Exception:" + lEx.getMessage());
            infoList = null;

        } finally {
            if (swappyDatabase != null) {
                swappyDatabase.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return infoList;
    }

    /**
     * Looks up match rows by item id. If several rows share the id, each pass creates a new model,
     * so the one returned holds the last row the cursor read. The indexes follow this SELECT: 0
     * user item id, 2 and 3 owner pic url and path, 4 owner name, 5 and 6 item pic url and path, 7
     * item name. It returns null when no row matches or a database error is caught.
     */
    public MatchesModel getMatchDetails(String itemId) {

        Cursor cursor = null;
        MatchesModel matchedDataForListView = null;

        try {
            swappyDatabase = mDBHelper.getReadableDatabase();
            String MY_QUERY = "SELECT " + USER_ITEM_ID + ", " + MATCHED_OWNER_ID + ", " + MATCHED_OWNER_PIC_URL + ", " + MATCHED_OWNER_PIC_FILE_PATH + ", " + MATCHED_OWNER_NAME + ", " + MATCHED_ITEM_PIC_URL + ", " + MATCHED_ITEM_PIC_FILE_PATH + ", " + MATCHED_ITEM_NAME + " FROM " + MATCH_LIST_TABLE + " WHERE " + MATCHED_ITEM_ID + "=?";
            cursor = swappyDatabase.rawQuery(MY_QUERY, new String[]{String.valueOf(itemId)});
            // No matching row leads to the else branch, which returns null instead of an empty
            // model.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    matchedDataForListView = new MatchesModel();
                    matchedDataForListView.setUserItemId(cursor.getString(0));
                    matchedDataForListView.setOwnerPic(cursor.getString(2));
                    matchedDataForListView.setOwnerPicFilePath(cursor.getString(3));
                    matchedDataForListView.setOwnerName(cursor.getString(4));
                    matchedDataForListView.setItemPic(cursor.getString(5));
                    matchedDataForListView.setItemPicFilePath(cursor.getString(6));
                    matchedDataForListView.setItemName(cursor.getString(7));
                } while (cursor.moveToNext());
            } else {
                System.out.println("getCategoryName Cursor is null or empty");
                AppLog.Log(TAG, "getSenderDetail  getCategoryName Cursor is null or empty");
                matchedDataForListView = null;
            }
        } catch (SQLiteException lSqlEx) {
            Log.e(TAG, "Could not open getCategoryName database");
            Log.e(TAG, "Exception:" + lSqlEx.getMessage());
            AppLog.Log(TAG, "getSenderDetail  Exception:" + lSqlEx.getMessage());
            matchedDataForListView = null;
        } catch (SQLException lEx) {
            Log.e(TAG, "Could not getCategoryName data");
            Log.e(TAG, "Exception:" + lEx.getMessage());
            AppLog.Log(TAG, "getSenderDetail  Exception:" + lEx.getMessage());
            matchedDataForListView = null;
        } finally {
            if (swappyDatabase != null) {
                swappyDatabase.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return matchedDataForListView;
    }

    /**
     * delete with a null where clause removes every row but keeps both tables, so later inserts
     * need no re-creation. The splash screen is started only when a handle was obtained, and the
     * calling activity is not finished here.
     */
    public void clearAllData(Activity activity) {
        swappyDatabase = mDBHelper.getWritableDatabase();
        if (swappyDatabase != null) {
            swappyDatabase.delete(CHAT_MESSAGE_TABLE, null, null);
            swappyDatabase.delete(MATCH_LIST_TABLE, null, null);
            swappyDatabase.close();

            Intent mainIntent = new Intent(activity, SplashActivity.class);
            // CLEAR_TOP removes activities above an existing SplashActivity in the task, and
            // NEW_TASK lets the start run outside the caller's usual task handling.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(mainIntent);
        }
    }
}

package com.allevan.graava.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.allevan.graava.database.dbModel.MediaEntry;
import com.allevan.graava.database.dbModel.SyncState;

import java.util.ArrayList;
import java.util.List;

/**
 * DatabaseHelper- This class has all the real db methods to create and insert queries
 */
public class MediaReaderHelper extends SQLiteOpenHelper {

    private static final String TAG = MediaReaderHelper.class.getSimpleName();

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "MediaReader.db";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * fillMediaEntry looks up each of these columns by name, so every queried column must be
     * listed here.
     */
    private static final String[] COLUMNS = {MediaReaderContract.MediaEntryContract._ID,
            MediaReaderContract.MediaEntryContract.COLUMN_NAME,
            MediaReaderContract.MediaEntryContract.COLUMN_STATUS,
            MediaReaderContract.MediaEntryContract.COLUMN_HASH,
            MediaReaderContract.MediaEntryContract.COLUMN_AMAZON_TRANSFER_ID,
            MediaReaderContract.MediaEntryContract.COLUMN_GRAAVA_MEDIA,
            MediaReaderContract.MediaEntryContract.COLUMN_EXPORT_TO_WALL,
            MediaReaderContract.MediaEntryContract.COLUMN_LINK_ON_SERVER};

    private static MediaReaderHelper mInstance = null;

    // Creating table
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + MediaReaderContract.MediaEntryContract.TABLE_NAME + " (" +
                    MediaReaderContract.MediaEntryContract._ID + " INTEGER PRIMARY KEY," +
                    MediaReaderContract.MediaEntryContract.COLUMN_NAME + TEXT_TYPE + COMMA_SEP +
                    MediaReaderContract.MediaEntryContract.COLUMN_STATUS + TEXT_TYPE + COMMA_SEP +
                    MediaReaderContract.MediaEntryContract.COLUMN_HASH + TEXT_TYPE + COMMA_SEP +
                    MediaReaderContract.MediaEntryContract.COLUMN_AMAZON_TRANSFER_ID + TEXT_TYPE + COMMA_SEP +
                    MediaReaderContract.MediaEntryContract.COLUMN_GRAAVA_MEDIA + TEXT_TYPE + COMMA_SEP +
                    MediaReaderContract.MediaEntryContract.COLUMN_EXPORT_TO_WALL + TEXT_TYPE + COMMA_SEP +
                    MediaReaderContract.MediaEntryContract.COLUMN_LINK_ON_SERVER + TEXT_TYPE + " )";

    // Deleting table
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + MediaReaderContract.MediaEntryContract.TABLE_NAME;

    /**
     * The type "string" is not a SQLite type keyword, so the added column gets NUMERIC affinity,
     * while fresh databases declare it TEXT. Values such as "true" or "false" are not numeric and
     * still stay text.
     */
    private static final String DATABASE_ALTER =
            "ALTER TABLE " + MediaReaderContract.MediaEntryContract.TABLE_NAME + " ADD COLUMN " + MediaReaderContract.MediaEntryContract.COLUMN_EXPORT_TO_WALL + " string;";

    private static final String DATABASE_ALTER2 =
            "ALTER TABLE " + MediaReaderContract.MediaEntryContract.TABLE_NAME + " ADD COLUMN " + MediaReaderContract.MediaEntryContract.COLUMN_LINK_ON_SERVER + " string;";

    /**
     * Private constructor- This use to be a singleton because we can't have more than one instance of the database access open at a give time.
     *
     * @param context App context
     */
    private MediaReaderHelper(Context context) {
        // Opening a file at a lower version runs onUpgrade; a fresh file runs only onCreate.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Provide the instance of the singleton
     *
     * @param ctx App context
     * @return Returns itself as instance
     */
    public static MediaReaderHelper getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            // Only the first caller's context is used; later contexts are ignored.
            mInstance = new MediaReaderHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Create all the tables in the database.
     *
     * @param db - Database where tables should be created
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database is created with all eight columns. Version 2 then skips onUpgrade,
        // which would otherwise fail by adding existing columns again.
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Stores a new entry in the database
     *
     * @param item - It won't compare if the file already exists. - Need to use a different approach, only add the same data if it's match a different attribute
     */
    public void insertEntry(MediaEntry item) {

        SQLiteDatabase db = mInstance.getWritableDatabase();

        Log.d(TAG, "insertEntry() called with: item = [" + item + "]");
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(MediaReaderContract.MediaEntryContract.COLUMN_NAME, item.getFilePath());
        // The status is stored as text and read back through SyncState.valueOf, so it must be the
        // constant's name.
        values.put(MediaReaderContract.MediaEntryContract.COLUMN_STATUS, item.getSyncronizationState().toString());
        values.put(MediaReaderContract.MediaEntryContract.COLUMN_HASH, item.getHash());
        values.put(MediaReaderContract.MediaEntryContract.COLUMN_AMAZON_TRANSFER_ID, item.getAmazonTransferId());
        // Booleans are stored as the text "true" or "false".
        values.put(MediaReaderContract.MediaEntryContract.COLUMN_GRAAVA_MEDIA, String.valueOf(item.getEntryRecorderByGraava()));
        values.put(MediaReaderContract.MediaEntryContract.COLUMN_EXPORT_TO_WALL, String.valueOf(item.getExportedToWall()));
        // A null reference is stored as SQL NULL, and fillMediaEntry reads it back as null.
        values.put(MediaReaderContract.MediaEntryContract.COLUMN_LINK_ON_SERVER, item.getLinkOnServer() == null ? null : String.valueOf(item.getLinkOnServer()));

        // Insert the new row
        db.insert(MediaReaderContract.MediaEntryContract.TABLE_NAME, null, values);
    }

    /**
     * Retrieve a media entry from the database
     *
     * @param id - this function will return a media entry from an id, this id's represent the primary key of the database
     * @return - returns his media entry
     */
    public MediaEntry readMedia(int id) {

        SQLiteDatabase db = mInstance.getReadableDatabase();

        // Filter results WHERE _id = id
        String selection = String.format("%s = ?", MediaReaderContract.MediaEntryContract._ID);
        String[] selectionArgs = {String.valueOf(id)};

        Cursor cursor = db.query(
                MediaReaderContract.MediaEntryContract.TABLE_NAME,  // The table to query
                COLUMNS,                               // The array of columns to return (pass null to get all)
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null,                                     // The sort order
                null
         /* String limit*/
        );
        if(cursor == null){
            throw new Resources.NotFoundException(String.valueOf(id));
        } else if(cursor.getCount() == 0){
            cursor.close();
            throw new Resources.NotFoundException(String.valueOf(id));
        } else if(cursor.getCount() > 1){
            // With duplicates, only the first row is returned.
            Log.e(TAG, "Should not exist more than a item with a amazon_transfer_id");
        }
        cursor.moveToFirst();
        MediaEntry entry = fillMediaEntry(cursor);
        cursor.close();

        return entry;
    }

    /**
     * Retrieve a media entry from the db using its file path.
     *
     * @param filePath - the file path stored for the media
     * @return - a entry containing all the info for this media
     */
    public MediaEntry getMediaByFilePath(String filePath) throws Resources.NotFoundException {

        SQLiteDatabase db = mInstance.getReadableDatabase();

        // Filter results WHERE name = filePath
        String selection = String.format("%s = ?", MediaReaderContract.MediaEntryContract.COLUMN_NAME);
        String[] selectionArgs = {filePath};

        Cursor cursor = db.query(
                MediaReaderContract.MediaEntryContract.TABLE_NAME,  // The table to query
                COLUMNS,                               // The array of columns to return (pass null to get all)
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null,                                     // The sort order
                null
         /* String limit*/
        );
        if(cursor == null){
            throw new Resources.NotFoundException(filePath);
        }else if(cursor.getCount() == 0){
            cursor.close();
            throw new Resources.NotFoundException(String.valueOf(filePath));
        }
        else if(cursor.getCount() > 1){
            // The first duplicate is returned, and with no sort order which row comes first is not
            // fixed.
            Log.e(TAG, String.format("Should not exist more than a item with this filepath %s", filePath));
        }
        cursor.moveToFirst();
        MediaEntry entry = fillMediaEntry(cursor);
        cursor.close();

        return entry;
    }

    /**
     * Retrieve a media entry from the db using the amazon transfer id.
     *
     * @param amazon_transfer_id - this transfer id is returned by amazon after its been enqueue for upload
     * @return - a entry containing all the info for this aws media
     */
    public MediaEntry getMediaByTransferId(int amazon_transfer_id) {

        SQLiteDatabase db = mInstance.getReadableDatabase();

        // Filter results WHERE amazontransferid = amazon_transfer_id
        String selection = String.format("%s = ?", MediaReaderContract.MediaEntryContract.COLUMN_AMAZON_TRANSFER_ID);
        // The id is bound as text, e.g. 42 becomes "42", matching how it is stored in the TEXT
        // column.
        String[] selectionArgs = {String.valueOf(amazon_transfer_id)};

        Cursor cursor = db.query(
                MediaReaderContract.MediaEntryContract.TABLE_NAME,  // The table to query
                COLUMNS,                               // The array of columns to return (pass null to get all)
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null,                                     // The sort order
                null
         /* String limit*/
        );
        if(cursor == null){
            throw new Resources.NotFoundException(String.valueOf(amazon_transfer_id));
        }else if(cursor.getCount() == 0){
            cursor.close();
            throw new Resources.NotFoundException(String.valueOf(amazon_transfer_id));
        }
        else if(cursor.getCount() > 1){
            Log.e(TAG, String.format("Should not exist more than a item with a %d", amazon_transfer_id));
        }
        cursor.moveToFirst();
        MediaEntry entry = fillMediaEntry(cursor);
        cursor.close();

        return entry;
    }

    /**
     * Retrieve all media entries that match the associated status
     *
     * @param status Pass the any enum state to retrieve all the media entries related to it
     * @return A list of all media entries related with the state
     */
    public List<MediaEntry> getAllMediaOnStatus(SyncState status) {

        SQLiteDatabase db = mInstance.getReadableDatabase();

        List<MediaEntry> listOfEntries = new ArrayList<>();
        // Filter results WHERE status = status
        String selection = String.format("%s = ?", MediaReaderContract.MediaEntryContract.COLUMN_STATUS);
        // This uses the same toString form as insertEntry. A null status becomes "null", which
        // matches no row and returns an empty list.
        String[] selectionArgs = {String.valueOf(status)};

        Cursor cursor = db.query(
                MediaReaderContract.MediaEntryContract.TABLE_NAME,  // The table to query
                COLUMNS,                               // The array of columns to return (pass null to get all)
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null,                                     // The sort order
                null
         /* String limit*/
        );

        // On an empty result isAfterLast is already true, so the loop is skipped and an empty list
        // is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            listOfEntries.add(fillMediaEntry(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return listOfEntries;
    }

    /**
     * If exists a different version of the database it will upgrade the database.
     *
     * @param db self
     * @param oldVersion the previous version
     * @param newVersion the new version that we want go upgrade
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each future version needs its own block keyed on oldVersion, so that an upgrade from
        // version 1 still runs these two ALTERs first.
        if (oldVersion < 2) {
            //Add column to table
            db.execSQL(DATABASE_ALTER);
            db.execSQL(DATABASE_ALTER2);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Here oldVersion is above newVersion, so the oldVersion < 2 step never runs. A downgrade
        // leaves the schema as is instead of throwing, which is the SQLiteOpenHelper default.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * This a update method. The arguments we pass as null aren't updated.
     *
     * @param id              Search the row by the id
     * @param hash            Pass the new hash value to be updated. when null not updated
     * @param syncState       Pass the new status value to be updated. when null not updated
     * @param amazonTransferId Pass the new amazon transfer value to be updated. when null not updated
     */
    public void updateEntry(String id, String hash, SyncState syncState, Integer amazonTransferId) {
        // If hash, syncState and amazonTransferId are all null, values stays empty and
        // SQLiteDatabase.update throws IllegalArgumentException.
        ContentValues values = new ContentValues();

        if (hash != null) {
            values.put(MediaReaderContract.MediaEntryContract.COLUMN_HASH, hash);
        }

        if (syncState != null) {
            values.put(MediaReaderContract.MediaEntryContract.COLUMN_STATUS, syncState.toString());
        }

        if (amazonTransferId != null) {
            values.put(MediaReaderContract.MediaEntryContract.COLUMN_AMAZON_TRANSFER_ID, amazonTransferId);
        }
        SQLiteDatabase db = mInstance.getWritableDatabase();
        // Which row to update, based on the ID
        String selection = String.format("%s = ?", MediaReaderContract.MediaEntryContract._ID);
        String[] selectionArgs = {String.valueOf(id)};

        db.update(
                MediaReaderContract.MediaEntryContract.TABLE_NAME,
                values,
                selection,
                selectionArgs);
    }

    /**
     * Remove the entries with the given file path.
     */
    public void removeEntryByFileName(String filePath) {
        // Every row with this path is deleted, duplicates included.
        SQLiteDatabase db = mInstance.getWritableDatabase();
        // Define 'where' part of query.
        String selection = String.format("%s = ?", MediaReaderContract.MediaEntryContract.COLUMN_NAME);
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(filePath)};
        // Issue SQL statement.
        db.delete(MediaReaderContract.MediaEntryContract.TABLE_NAME, selection, selectionArgs);
    }


    /**
     * Deletes the row with this primary key. The text id is compared with the INTEGER key under
     * integer affinity, so "5" removes row 5.
     */
    public void removeEntryByID(String id) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        // Define 'where' part of query.
        String selection = String.format("%s = ?", MediaReaderContract.MediaEntryContract._ID);
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(id)};
        // Issue SQL statement.
        db.delete(MediaReaderContract.MediaEntryContract.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * given a cursor with a result from the database, fill med media entrance.
     * @param cursor cursor intialized
     * @return media entrance filled
     */
    private MediaEntry fillMediaEntry(Cursor cursor){
        // Reads the row the cursor currently points at, so the caller must position it first.
        MediaEntry mediaEntry = new MediaEntry();

        mediaEntry.setId(cursor.getString(cursor.getColumnIndex(MediaReaderContract.MediaEntryContract._ID)));
        // valueOf throws if the stored text is not a SyncState constant name, or if it is null.
        mediaEntry.setSyncronizationState(SyncState.valueOf(cursor.getString(cursor.getColumnIndex(MediaReaderContract.MediaEntryContract.COLUMN_STATUS))));
        mediaEntry.setFilePath(cursor.getString(cursor.getColumnIndex(MediaReaderContract.MediaEntryContract.COLUMN_NAME)));
        // Text that is not a number, or NULL, reads as 0.
        mediaEntry.setAmazonTransferId(cursor.getInt(cursor.getColumnIndex(MediaReaderContract.MediaEntryContract.COLUMN_AMAZON_TRANSFER_ID)));
        mediaEntry.setHash(cursor.getString(cursor.getColumnIndex(MediaReaderContract.MediaEntryContract.COLUMN_HASH)));
        // Only "true", ignoring case, gives true. NULL, as in rows from before the version 2
        // columns existed, gives false.
        mediaEntry.setEntryRecorderByGraava(Boolean.valueOf(cursor.getString(cursor.getColumnIndex(MediaReaderContract.MediaEntryContract.COLUMN_GRAAVA_MEDIA))));
        mediaEntry.setEntryExportedToWall(Boolean.valueOf(cursor.getString(cursor.getColumnIndex(MediaReaderContract.MediaEntryContract.COLUMN_EXPORT_TO_WALL))));
        mediaEntry.setLinkOnServer(cursor.getString(cursor.getColumnIndex(MediaReaderContract.MediaEntryContract.COLUMN_LINK_ON_SERVER)));

        return mediaEntry;
    }
}

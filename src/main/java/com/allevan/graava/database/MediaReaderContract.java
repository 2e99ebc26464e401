package com.allevan.graava.database;

import android.provider.BaseColumns;

/**
 * Contract- This class is the documentation about all the tables and columns that we are intended to create in the databse.
 */
class MediaReaderContract {

    //Empty because this class only holds constants
    public MediaReaderContract() {
    }

    /* Inner class that defines the table contents */
    abstract static class MediaEntryContract implements BaseColumns {
        /**
         * These strings are the stored column names. Renaming one breaks databases already on the
         * device unless a migration is added in onUpgrade.
         */
        public static final String TABLE_NAME = "files";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_HASH = "hash";
        public static final String COLUMN_AMAZON_TRANSFER_ID = "amazontransferid";
        public static final String COLUMN_GRAAVA_MEDIA = "graavaMedia";
        /**
         * This column and the next are only added to version-1 tables by onUpgrade.
         */
        public static final String COLUMN_EXPORT_TO_WALL = "exportedToWall";
        public static final String COLUMN_LINK_ON_SERVER = "linkOnServer";
    }
}

package com.elvizo.unofficial.gbvb.android.database;

import android.provider.BaseColumns;

public class GBVBContract
{
    //In case the class is accidentally instantiated, we've done our best to make sure that it will not work.
    private GBVBContract() {}

    /* Inner class that defines the table contents */
    public static abstract class ProgressEntry implements BaseColumns
    {
        /**
         * The table and its progress column share the name "progress". _ID comes from BaseColumns.
         */
        public static final String TABLE_NAME = "progress";
        public static final String COLUMN_NAME_VIDEO_ID = "videoId";
        public static final String COLUMN_NAME_PROGRESS = "progress";
    }
}

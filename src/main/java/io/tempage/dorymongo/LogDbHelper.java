/*
 * Creates and maintains a SQLite database file holding a single table of log entries, each row a
 * numeric date and a text line. Any schema version change, upward or downward, drops the table and
 * recreates it empty.
 */
package io.tempage.dorymongo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "MongoLog.db";
    public static final String TABLE_NAME = "MongoLog";
    public static final String COLUMN_NAME_DATE = "date";
    public static final String COLUMN_NAME_LOG = "log";

    /**
     * date is an INTEGER column and log a TEXT column; the table has no explicit key, so duplicate
     * rows are allowed.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_NAME_DATE + " INTEGER," +
                    COLUMN_NAME_LOG + " TEXT)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public LogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled the same way as an upgrade, so moving to a lower version also
        // wipes all stored log rows.
        onUpgrade(db, oldVersion, newVersion);
    }

}

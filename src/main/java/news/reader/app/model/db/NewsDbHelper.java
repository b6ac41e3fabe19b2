package news.reader.app.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
The newspaper database
 */
public class NewsDbHelper extends SQLiteOpenHelper {

    public NewsDbHelper(Context context) {
        // Version 1 is the schema of onCreate. onUpgrade runs only when this number rises above
        // the one stored in the file.
        super(context, "newspapers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A url is stored once: inserting it again fails, which the sync report counts on.
        db.execSQL("CREATE TABLE newspaper (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " url TEXT NOT NULL UNIQUE, country TEXT, favorite INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

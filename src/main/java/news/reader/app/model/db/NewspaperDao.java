/*
 * Stores and reads Newspaper rows in the newspaper table of NewsDbHelper's database. Every write
 * goes through execute, which compiles one statement, binds all arguments as strings and hands
 * database and statement to DatabaseUtils.closeStatementAndDb in a finally block. Reads go through
 * query, which maps each cursor row into a Newspaper, sorted by name ignoring case.
 */
package news.reader.app.model.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import app.util.DatabaseUtils;
import news.reader.app.model.Newspaper;

/*
Reads and writes the stored newspapers
 */
public class NewspaperDao {

    private final NewsDbHelper newsDbHelper;

    public NewspaperDao(Context context) {
        newsDbHelper = new NewsDbHelper(context);
    }

    public List<Newspaper> getFavorites() {
        return query("favorite = 1");
    }

    public List<Newspaper> getAllNewspapers() {
        return query(null);
    }

    // returns the new row id, or -1 when the url is already stored
    public long insertNewspaper(Newspaper newspaper) {
        // Favorite is bound as the text "1" or "0"; SQLite's INTEGER affinity stores it as a
        // number, which is what the favorite = 1 filter in getFavorites matches.
        return execute(true, "INSERT OR IGNORE INTO newspaper (name, url, country, favorite) VALUES (?, ?, ?, ?)",
                newspaper.getName(), newspaper.getUrl(), newspaper.getCountry(), newspaper.isFavorite() ? "1" : "0");
    }

    // deletes by url, so that a sync line without an id can delete; returns the rows deleted
    public int deleteNewspaper(Newspaper newspaper) {
        return (int) execute(false, "DELETE FROM newspaper WHERE url = ?", newspaper.getUrl());
    }

    public int update(Newspaper newspaper) {
        // Matched by id, so the object must carry its stored id; a Newspaper built by hand has id
        // 0 and changes no row, since AUTOINCREMENT ids start at 1.
        return (int) execute(false, "UPDATE newspaper SET name = ?, url = ? WHERE id = ?", newspaper.getName(), newspaper.getUrl(), String.valueOf(newspaper.getId()));
    }

    public int updateFavorite(Newspaper newspaper) {
        return (int) execute(false, "UPDATE newspaper SET favorite = ? WHERE id = ?", newspaper.isFavorite() ? "1" : "0", String.valueOf(newspaper.getId()));
    }

    // runs an insert (returning the new row id) or an update or delete (returning the rows changed)
    private long execute(boolean insert, String sql, String... args) {
        SQLiteDatabase db = DatabaseUtils.getWritableDb(newsDbHelper);
        SQLiteStatement statement = null;
        try {
            statement = db.compileStatement(sql);
            statement.bindAllArgsAsStrings(args);
            // executeInsert returns the new row id, or -1 when OR IGNORE skipped a duplicate url;
            // executeUpdateDelete returns the changed row count.
            return insert ? statement.executeInsert() : statement.executeUpdateDelete();
        } finally {
            DatabaseUtils.closeStatementAndDb(db, statement);
        }
    }

    private List<Newspaper> query(String selection) {
        List<Newspaper> newspapers = new ArrayList<>();
        SQLiteDatabase db = DatabaseUtils.getReadableDb(newsDbHelper);
        Cursor cursor = null;
        try {
            cursor = db.query("newspaper", new String[] {"id", "url", "country", "name", "favorite"}, selection, null, null, null, "name COLLATE NOCASE");
            while (cursor.moveToNext()) {
                // Column indexes follow the projection array: 0 id, 1 url, 2 country, 3 name, 4
                // favorite.
                Newspaper newspaper = new Newspaper(cursor.getString(1), cursor.getString(2), cursor.getString(3));
                newspaper.setId(cursor.getLong(0));
                newspaper.setFavorite(cursor.getInt(4) == 1);
                newspapers.add(newspaper);
            }
        } finally {
            DatabaseUtils.closeCursorAndDb(db, cursor);
        }
        return newspapers;
    }
}

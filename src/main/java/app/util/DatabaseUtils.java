/*
 * Database helpers for newspaper data: closing cursors, statements and databases, building the two
 * category lists shown in the app, and applying a remote sync file through NewspaperDao.
 * buildSyncReport reads the current newspapers once, then inserts or deletes per remote line. It
 * returns a readable report of only those changes that took effect, or a no-changes message.
 */
package app.util;

import news.reader.app.R;
import news.reader.app.model.db.NewsDbHelper;
import news.reader.app.model.Category;
import news.reader.app.model.CategoryTitle;
import news.reader.app.model.Newspaper;
import news.reader.app.model.db.NewspaperDao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.LinkedList;
import java.util.List;

/*
Database helper methods
 */
public class DatabaseUtils {

    /**
     * Either argument may be null, and the cursor is closed before the database it came from.
     */
    public static void closeCursorAndDb(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null)
            cursor.close();
        closeDb(db);
    }

    private static void closeDb(SQLiteDatabase db) {

        if (db != null) {
            if (db.isOpen()) {
                // An unfinished transaction is ended before closing. If setTransactionSuccessful
                // was never called, endTransaction rolls its changes back.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
        }
    }

    public static void closeStatementAndDb(SQLiteDatabase db, SQLiteStatement sqLiteStatement) {
        if (sqLiteStatement != null)
            sqLiteStatement.close();

        closeDb(db);
    }

    // create newspaper categories
    public static List<Category> getCategories(Context context) {
        // create categories
        List<Category> categories = new LinkedList<>();

        //favorites category
        NewspaperDao newspaperDao = new NewspaperDao(context);
        // Favorites come first and all newspapers second, each loaded through its own
        // NewspaperDao, and the returned list keeps that order.
        Category category = new Category();
        category.setTitle(new CategoryTitle(context.getString(R.string.category_favorites)));
        category.setNewspapers(newspaperDao.getFavorites());
        categories.add(category);

        //newspapers category
        newspaperDao = new NewspaperDao(context);
        category = new Category();
        category.setTitle(new CategoryTitle(context.getString(R.string.category_newspapers)));
        category.setNewspapers(newspaperDao.getAllNewspapers());
        categories.add(category);

        return categories;
    }

    public static SQLiteDatabase getReadableDb(NewsDbHelper newsDbHelper) {
        return newsDbHelper.getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDb(NewsDbHelper newsDbHelper) {
        return newsDbHelper.getWritableDatabase();
    }

    // build report for database sync
    public static String buildSyncReport(String remoteFile, Context context) {
        StringBuilder syncReport = new StringBuilder();

        //break remote lines
        remoteFile = remoteFile.replace("\uFEFF", "");
        // A leading byte order mark is stripped first; otherwise it would stick to the first
        // operation word, and that line's "insert" or "delete" would not match.
        String[] newspaperSplitted = remoteFile.trim().split("\n");

        //init database
        NewspaperDao newspaperDao = new NewspaperDao(context);

        //import new newspapers and delete outdated newspapers
        List<Newspaper> allNewspapers = newspaperDao.getAllNewspapers();
        String appCountry = context.getString(R.string.app_country);
        // A line must have exactly three comma parts, e.g. "insert,x,y". "insert,x" or a line with
        // a fourth part is skipped, and operations other than insert or delete are ignored.
        for (String remoteLine : newspaperSplitted) {
            //get newspaper parts
            String[] newspaperLine = remoteLine.trim().split(",");

            //must have operation and two newspaper values
            if (newspaperLine.length != 3) {
                continue;
            }

            //analyse lines
            String operation = newspaperLine[0];
            Newspaper newspaper = new Newspaper(newspaperLine[2], appCountry, newspaperLine[1]);
            if (operation.equals("insert")) {
                // insert newspaper, if not yet existing
                if (allNewspapers.contains(newspaper) || (newspaperDao.insertNewspaper(newspaper) <= 0)) {
                    continue;
                }

                syncReport.append(newspaper.getName()).append("-").append(context.getString(R.string.added_sync)).append("\n");
            } else if (operation.equals("delete")) {
                // delete newspaper if existing
                if (newspaperDao.deleteNewspaper(newspaper) <= 0) {
                    continue;
                }

                syncReport.append(newspaper.getName()).append("-").append(context.getString(R.string.deleted_sync)).append("\n");
            }
        }

        // no recent changes
        if (syncReport.length() == 0) {
            // An empty report means nothing was added or deleted, so the resource message is
            // returned instead of an empty string.
            syncReport.append(context.getString(R.string.no_changes_sync));
        }

        return syncReport.toString();
    }
}

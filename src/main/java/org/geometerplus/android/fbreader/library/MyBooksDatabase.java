/*
 * Keeps a local SQLite record of downloaded books in a private books.db. Single books and
 * compilations go in DownloadedBooks, and each compilation's member books go in
 * DownloadedSubBooks, linked to the parent row through parentId. One shared instance is created
 * from a Context by Instance(Context); the no-argument Instance() returns null until that has run.
 * Write and count statements are compiled on first use and reused, so each call rebinds its
 * arguments before executing. Lookups go by title, and the cursor methods select
 * _id,title,author,coverPath in that order, which LocalBooksAdapter's column indexes rely on.
 */
package org.geometerplus.android.fbreader.library;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.geometerplus.android.util.SQLiteUtil;

public class MyBooksDatabase {

    private static MyBooksDatabase ourInstance;
    private final SQLiteDatabase myDatabase;

    private MyBooksDatabase(Context context) {
        myDatabase = context.openOrCreateDatabase("books.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS leaves the existing tables and rows untouched when this runs again on a
        // later start.
        myDatabase.execSQL("CREATE TABLE IF NOT EXISTS DownloadedBooks("
                + "_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "author TEXT,"
                + "coverPath TEXT"
                + ")");
        myDatabase.execSQL("CREATE TABLE IF NOT EXISTS DownloadedSubBooks("
                + "_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "author TEXT,"
                + "coverPath TEXT,"
                + "parentId INTEGER"
                + ")");
    }

    public static MyBooksDatabase Instance(Context context) {
        // The context is used only on the first call; later calls return the existing instance
        // whatever context is passed.
        if (ourInstance == null) {
            ourInstance = new MyBooksDatabase(context);
        }
        return ourInstance;
    }

    public static MyBooksDatabase Instance() {
        return ourInstance;
    }

    private SQLiteStatement myCheckLibraryStatement;
    private SQLiteStatement myIsLibraryEmptyStatement;
    private SQLiteStatement myInsertBookInfoStatement;
    private SQLiteStatement myInsertSubBookInfoStatement;
    private SQLiteStatement myDeleteStatement;
    private SQLiteStatement myDeleteSubStatement;
    private SQLiteStatement mySearchStatement;

    public long insertBookInfo(String title, String authorStr, String coverPath) {
        if (null == myInsertBookInfoStatement) {
            String sql = "INSERT OR IGNORE INTO DownloadedBooks (title,author,coverPath) VALUES (?,?,?)";
            myInsertBookInfoStatement = myDatabase.compileStatement(sql);
        }
        SQLiteUtil.bindString(myInsertBookInfoStatement, 1, title);
        SQLiteUtil.bindString(myInsertBookInfoStatement, 2, authorStr);
        SQLiteUtil.bindString(myInsertBookInfoStatement, 3, coverPath);
        // executeInsert returns the new row id, or -1 when no row was inserted.
        return myInsertBookInfoStatement.executeInsert();
    }

    public long insertSubBookInfo(String title, String authors, String coverPath, int parentId) {
        if (null == myInsertSubBookInfoStatement) {
            String sql = "INSERT OR IGNORE INTO DownloadedSubBooks (title,author,coverPath,parentId) VALUES (?,?,?,?)";
            myInsertSubBookInfoStatement = myDatabase.compileStatement(sql);
        }
        SQLiteUtil.bindString(myInsertSubBookInfoStatement, 1, title);
        SQLiteUtil.bindString(myInsertSubBookInfoStatement, 2, authors);
        SQLiteUtil.bindString(myInsertSubBookInfoStatement, 3, coverPath);
        // parentId is bound as text; the column's INTEGER affinity stores it as an integer, so the
        // sub-queries comparing it to _id match.
        SQLiteUtil.bindString(myInsertSubBookInfoStatement, 4, String.valueOf(parentId));
        return myInsertSubBookInfoStatement.executeInsert();
    }

    public List<String> getAuthors(String title) {
        // Returned as null when no book has the title; only the first matching row is read.
        List<String> authorList = null;
        String authorString;

        Cursor cursor = myDatabase.rawQuery("SELECT author FROM DownloadedBooks WHERE title=?", new String[]{title});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return authorList;
        }

        authorString = cursor.getString(0);
        cursor.close();
        // Without the separator string the whole value is one author; otherwise the value is split
        // on it, so "A", separator, "B" gives [A, B].
        if (authorString.lastIndexOf("\ufffd\ufffd\ufffd") == -1) {
            authorList = new ArrayList<String>();
            authorList.add(authorString);
        } else {
            String[] authors = authorString.split("\ufffd\ufffd\ufffd");
            // Arrays.asList gives a fixed-size list, so unlike the single-author branch this
            // result can't be added to or shortened.
            authorList = Arrays.asList(authors);
        }

        return authorList;
    }

    public String getCoverPath(String title) {
        String coverPath;

        Cursor cursor = myDatabase.rawQuery("SELECT coverPath FROM DownloadedBooks WHERE title=?", new String[]{title});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        coverPath = cursor.getString(0);
        cursor.close();

        return coverPath;
    }

    public String getSubCoverPath(String title) {
        String coverPath;

        Cursor cursor = myDatabase.rawQuery("SELECT coverPath FROM DownloadedSubBooks WHERE title=?", new String[]{title});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        coverPath = cursor.getString(0);
        cursor.close();

        return coverPath;
    }

    public String getAuthorStr(String title) {
        String authorString;

        Cursor cursor = myDatabase.rawQuery("SELECT author FROM DownloadedBooks WHERE title=?", new String[]{title});
        if(!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        authorString = cursor.getString(0);
        cursor.close();
        return authorString;
    }

    public Cursor getBooksInfo() {
        // Newest rows come first, since each new row normally gets a larger _id; the caller owns
        // and must close the cursor.
        return myDatabase.rawQuery("SELECT _id,title,author,coverPath FROM DownloadedBooks ORDER BY _id DESC", null);
    }

    public Cursor getSubBooksInfo(String title) {
        // The scalar sub-query takes the first DownloadedBooks row with that title; with no match
        // it is NULL and the cursor is empty.
        return myDatabase.rawQuery("SELECT _id,title,author,coverPath FROM DownloadedSubBooks where parentId=(SELECT _id FROM DownloadedBooks where title=?)", new String[]{title});
    }

    public Cursor getSubBookTitles(String compilationTitle) {
        return myDatabase.rawQuery("SELECT title FROM DownloadedSubBooks where parentId=(SELECT _id FROM DownloadedBooks where title=?)", new String[]{compilationTitle});
    }

    public String getCompilationTitle(String subBookTitle) {
        // The reverse of getSubBookTitles: finds the compilation a sub-book belongs to, or null
        // when the sub-book or its parent row is absent.
        Cursor cursor = myDatabase.rawQuery("SELECT title FROM DownloadedBooks WHERE _id=(SELECT parentId FROM DownloadedSubBooks WHERE title=?)", new String[]{subBookTitle});
        String title = null;
        if (cursor.moveToFirst()) {
            title = cursor.getString(0);
        }
        cursor.close();
        return title;
    }

    public boolean checkLibrary(String title) {
        if (myCheckLibraryStatement == null) {
            myCheckLibraryStatement = myDatabase.compileStatement("SELECT COUNT(*) FROM DownloadedBooks WHERE title = ?");
        }
        myCheckLibraryStatement.bindString(1, title);
        // True when at least one row has exactly this title.
        return myCheckLibraryStatement.simpleQueryForLong() > 0;
    }

    public boolean isLibraryEmpty() {
        if (myIsLibraryEmptyStatement == null) {
            myIsLibraryEmptyStatement = myDatabase.compileStatement("SELECT COUNT(*) FROM DownloadedBooks");
        }
        return myIsLibraryEmptyStatement.simpleQueryForLong() == 0;
    }

    /**
     * Always reports true, whether or not a row matched; DownloadedSubBooks rows are not touched
     * here.
     */
    protected boolean delete(String title) {
        if (null == myDeleteStatement) {
            myDeleteStatement = myDatabase.compileStatement("DELETE FROM DownloadedBooks WHERE title = ?");
        }
        myDeleteStatement.bindString(1, title);
        myDeleteStatement.execute();
        return true;
    }

    protected boolean deleteSub(String subBookTitle) {
        if (null == myDeleteSubStatement) {
            myDeleteSubStatement = myDatabase.compileStatement("DELETE FROM DownloadedSubBooks WHERE title = ?");
        }
        myDeleteSubStatement.bindString(1, subBookTitle);
        myDeleteSubStatement.execute();
        return true;
    }

    public Cursor searchBooks(String key) {
        // The key is wrapped in % for a substring match on title or author, so a % or _ inside the
        // key also acts as a wildcard.
        Cursor cursor = myDatabase.rawQuery("SELECT _id,title,author,coverPath FROM DownloadedBooks WHERE title LIKE ? OR author LIKE ?", new String[]{"%" + key + "%", "%" + key + "%"});
        Cursor subCursor = myDatabase.rawQuery("SELECT _id,title,author,coverPath FROM DownloadedSubBooks WHERE title LIKE ? OR author LIKE ?", new String[]{"%" + key + "%", "%" + key + "%"});

        // Main-table rows come first, then sub-book rows; closing the merged cursor closes both.
        return new MergeCursor(new Cursor[]{cursor, subCursor});
    }
}

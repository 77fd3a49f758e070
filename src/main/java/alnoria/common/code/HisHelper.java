/*
 * Stores history and favourites in two tables of one SQLite database, both with the same columns.
 * Adding always deletes any matching row first and then inserts, so the autoincrement ID orders
 * rows by when they were last added. Reads walk that order backwards by position, one row per
 * query. Matching always uses both the word and the dictionary type.
 */
package alnoria.common.code;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * History and favourites: each row is a word and the dictionary type (0 or 1) it came from, listed
 * newest first.
 */
public class HisHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String HISTORY = "tbl_History";
    private static final String FAVORITE = "tbl_Favorite";

    public HisHelper(Context context) {
        super(context, "history.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps IDs from being reused, so a newly inserted row always has the
        // highest ID, even after deletes.
        db.execSQL("create table " + HISTORY + " (ID integer primary key autoincrement, Word text, DictType integer)");
        db.execSQL("create table " + FAVORITE + " (ID integer primary key autoincrement, Word text, DictType integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // A word looked up again is moved to the top instead of being listed twice.
    public void AddHistory(String sWord, int iDictType) {
        Add(HISTORY, sWord, iDictType);
    }

    public void AddFavorite(String sWord, int iDictType) {
        Add(FAVORITE, sWord, iDictType);
    }

    public void Removehistory(String sWord, int iDictType) {
        Remove(HISTORY, sWord, iDictType);
    }

    public void RemoveFavorite(String sWord, int iDictType) {
        Remove(FAVORITE, sWord, iDictType);
    }

    public void RemoveAllHistory() {
        // Deletes every row but leaves the autoincrement counter as it was, so later IDs keep
        // growing.
        getWritableDatabase().delete(HISTORY, null, null);
    }

    public void RemoveAllFavorite() {
        getWritableDatabase().delete(FAVORITE, null, null);
    }

    /**
     * The argument is a list position, not the ID column.
     */
    public WordInfo getHistoryFromID(int iPosition) {
        return GetFromPosition(HISTORY, iPosition);
    }

    public WordInfo getFavoriteFromID(int iPosition) {
        return GetFromPosition(FAVORITE, iPosition);
    }

    public int getHisCount() {
        return Count(HISTORY);
    }

    public int getFavCount() {
        return Count(FAVORITE);
    }

    public boolean isFavorite(String sWord, int iDictType) {
        // The same spelling saved from the other dictionary type counts as a different favourite.
        Cursor cursor = getReadableDatabase().rawQuery("select ID from " + FAVORITE + " where Word = ? and DictType = ?",
                new String[] { sWord, Integer.toString(iDictType) });
        boolean bFound = cursor.getCount() > 0;
        cursor.close();
        return bFound;
    }

    private void Add(String sTable, String sWord, int iDictType) {
        // Example: history holds water (ID 1) and دل (ID 2). Adding water again deletes ID 1 and
        // inserts ID 3, so the list reads water, دل.
        Remove(sTable, sWord, iDictType);
        getWritableDatabase().execSQL("insert into " + sTable + " (Word, DictType) values (?, ?)", new Object[] { sWord, iDictType });
    }

    private void Remove(String sTable, String sWord, int iDictType) {
        getWritableDatabase().delete(sTable, "Word = ? and DictType = ?", new String[] { sWord, Integer.toString(iDictType) });
    }

    // Positions are 0-based, newest first; null past the end.
    private WordInfo GetFromPosition(String sTable, int iPosition) {
        // Each call returns one row, so reading n entries costs n queries, each skipping iPosition
        // rows in descending ID order.
        Cursor cursor = getReadableDatabase().rawQuery("select Word, DictType from " + sTable + " order by ID desc limit 1 offset ?",
                new String[] { Integer.toString(iPosition) });
        WordInfo mWord = null;
        if (cursor.moveToFirst()) {
            mWord = new WordInfo();
            mWord.sWord = cursor.getString(0);
            mWord.iDictType = cursor.getInt(1);
        }
        cursor.close();
        return mWord;
    }

    private int Count(String sTable) {
        Cursor cursor = getReadableDatabase().rawQuery("select count(ID) from " + sTable, null);
        // count() always returns exactly one row, 0 for an empty table, so the first row is read
        // without checking moveToFirst.
        cursor.moveToFirst();
        int iCount = cursor.getInt(0);
        cursor.close();
        return iCount;
    }
}

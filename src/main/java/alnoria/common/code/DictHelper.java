/*
 * Reads a prebuilt SQLite dictionary from tbl_Word, tbl_Dict and tbl_Extension; onCreate and
 * onUpgrade are empty, so this helper creates no tables. The constructor opens the database for
 * reading, and each query method reopens it if CloseDataBase closed it. analyseDB sets two flags
 * that steer lookUpWord toward phonetic columns for ASCII input. lookUpWord tries looser and
 * looser matches and returns a word ID. getDetail builds HTML from decrypted tbl_Dict descriptions
 * of the word, its lowercase form and its extensions, and takes the phonetic text and decryption
 * from mBisObject.
 */
package alnoria.common.code;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

public class DictHelper extends SQLiteOpenHelper {
	BisObject mBisObject;
	SQLiteDatabase mDatabase;
	private static final int DATABASE_VERSION = 1;

	/**
	 * canEncode reports whether every character of the string maps to US-ASCII.
	 */
	static CharsetEncoder asciiEncoder = StandardCharsets.US_ASCII.newEncoder();

	public DictHelper(Context context, String name, BisObject a) {
		super(context, name, null, DATABASE_VERSION);
		mBisObject = a;
		mDatabase = getReadableDatabase();
	}

	public void CloseDataBase(){
		if (mDatabase != null && mDatabase.isOpen()){
			mDatabase.close();
			// Setting the field to null lets the next query reopen the database through
			// getReadableDatabase.
			mDatabase = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Fills the four word fields in column order from the row with this ID, or returns null when
	 * no row matches.
	 */
	public WordInfo getWordFromID(int iID){

		if (mDatabase == null || !mDatabase.isOpen())
			mDatabase = getReadableDatabase();

		SQLiteDatabase sqldb = mDatabase;
		WordInfo mWord = new WordInfo();
		Cursor cursor = sqldb.rawQuery("select Word, WordOrder, Phonetic, PhoneticOrder from tbl_Word where ID = ?",	new String[] { Integer.toString(iID) });
		cursor.moveToFirst();
		if (cursor.getCount() > 0){

			mWord.sWord = cursor.getString(0);
			mWord.sWordOrder = cursor.getString(1);
			mWord.sPhonetic = cursor.getString(2);
			mWord.sPhoneticOrder = cursor.getString(3);

		}
		else mWord = null;

		cursor.close();

		return mWord;

	}

	/**
	 * Returns the row count of tbl_Word, or -1 when the query throws, for example when the table
	 * is absent.
	 */
	public int checkDB(){
		int iCount = -1;
		if (mDatabase == null || !mDatabase.isOpen())
			mDatabase = getReadableDatabase();

		SQLiteDatabase sqldb = mDatabase;
		if(sqldb != null){
			try{
				Cursor cursor = sqldb.rawQuery("select COUNT(ID) from tbl_Word", null);
				cursor.moveToFirst();
				iCount = cursor.getInt(0);
				cursor.close();
			}
			catch (Exception e)  {
				Log.d("checkDB", "tbl_Word doesn't exist");
				iCount = -1;
			}
		}
		return iCount;
	}

	private boolean bHasPhonetic = false;
	private boolean bHasPhoneticOrder = false;

	/**
	 * Samples rows with ID below 100 and sets a flag only when more than 20 of them have a
	 * non-empty value: 25 rows set it, 20 do not. The flags are never reset, and they affect
	 * lookUpWord only if this runs first.
	 */
	public void analyseDB(){
		if (mDatabase == null || !mDatabase.isOpen())
			mDatabase = getReadableDatabase();

		SQLiteDatabase sqldb = mDatabase;
		if(sqldb != null){
			try{
				Cursor cursor = sqldb.rawQuery("select COUNT(ID) from tbl_Word WHERE Phonetic <> '' AND ID < 100 ", null);
				cursor.moveToFirst();
				int iCount = cursor.getInt(0);
				if (iCount > 20) bHasPhonetic = true;
				cursor.close();

				Cursor cursorPO = sqldb.rawQuery("select COUNT(ID) from tbl_Word WHERE PhoneticOrder <> '' AND ID < 100 ", null);
				cursorPO.moveToFirst();
				int iCountPO = cursorPO.getInt(0);
				if (iCountPO > 20) bHasPhoneticOrder = true;
				cursorPO.close();
			}
			catch (Exception e)  {
				Log.d("analyseDB", "tbl_Word doesn't exist");
			}
		}
	}	

	public static boolean isPureAscii(String v) {
		return asciiEncoder.canEncode(v);
	}

	public String GetOrderOfWord(String sWord){
		return sWord.toLowerCase();
	}

	/**
	 * Matching order: exact Word; then WordOrder; then a tbl_Extension entry resolved to its root
	 * by Word and then by WordOrder; then equality on PhoneticOrder, Phonetic or WordOrder;
	 * finally the first row whose column is at least the input. Each of the first four steps sets
	 * bIsExactFound[0]; the last one leaves it false. The result is 0 when nothing matches.
	 */
	public long lookUpWord(String sWord, boolean[] bIsExactFound){
		long iID = 0;
		String sOldWord = sWord;
		bIsExactFound[0] = false;
		if (mDatabase == null || !mDatabase.isOpen())
			mDatabase = getReadableDatabase();

		SQLiteDatabase sqldb = mDatabase;

		Cursor cursor = sqldb.rawQuery("select ID from tbl_Word where Word = ? LIMIT 1",	new String[] { sWord });
		cursor.moveToFirst();
		if (cursor.getCount() > 0){
			iID = cursor.getLong(0);
			Log.d("Lookup", "found Exact word: '" + sWord + "' at ID: " + iID);
			bIsExactFound[0] = true;
		}
		cursor.close();

		if(bIsExactFound[0] == false){
			Cursor cursorWO = sqldb.rawQuery("select ID from tbl_Word where WordOrder = ? LIMIT 1",	new String[] { sWord });
			cursorWO.moveToFirst();
			if (cursorWO.getCount() > 0){
				iID = cursorWO.getLong(0);
				Log.d("Lookup", "found Order: '" + sWord + "' at ID: " + iID);
				bIsExactFound[0] = true;
			}
			cursorWO.close();
		}

		if(bIsExactFound[0] == false){
			Cursor cursorExt = sqldb.rawQuery("select Extension from tbl_Extension where Word = ? LIMIT 1",	new String[] { sWord });
			cursorExt.moveToFirst();
			if (cursorExt.getCount() > 0){
				String sExt = cursorExt.getString(0);

				Cursor cursorExtRoot = sqldb.rawQuery("select ID from tbl_Word where Word = ? LIMIT 1",	new String[] { sExt });
				cursorExtRoot.moveToFirst();
				if (cursorExtRoot.getCount() > 0){
					iID = cursorExtRoot.getLong(0);
					Log.d("Lookup", "found Extention: '" + sExt + "' at ID: " + iID);
					bIsExactFound[0] = true;
				}
				else {
					Cursor cursorWOExtRoot = sqldb.rawQuery("select ID from tbl_Word where WordOrder = ? LIMIT 1",	new String[] { sExt });
					cursorWOExtRoot.moveToFirst();
					if (cursorWOExtRoot.getCount() > 0){
						iID = cursorWOExtRoot.getLong(0);
						Log.d("Lookup", "found Order: '" + sWord + "' at ID: " + iID);
						bIsExactFound[0] = true;
					}
					cursorWOExtRoot.close();
				}
				cursorExtRoot.close();
			}
			cursorExt.close();

		}

		if (bIsExactFound[0] == false){
			Cursor cursorPO = null;
			// Phonetic columns are tried only for pure-ASCII input when analyseDB found phonetics,
			// with PhoneticOrder preferred when it is populated.
			if(bHasPhonetic == true && isPureAscii(sWord)){
				if (bHasPhoneticOrder == true){
					cursorPO = sqldb.rawQuery("select ID from tbl_Word where PhoneticOrder = ?",	new String[] { sWord });
				}
				else{
					cursorPO = sqldb.rawQuery("select ID from tbl_Word where Phonetic = ?",	new String[] { sWord });						
				}
			}
			else{
				cursorPO = sqldb.rawQuery("select ID from tbl_Word where WordOrder = ?",	new String[] { sWord });						
			}
			cursorPO.moveToFirst();
			if (cursorPO.getCount() > 0){
				iID = cursorPO.getLong(0);
				Log.d("Lookup", "found Order: '" + sWord + "' at ID: " + iID);
				bIsExactFound[0] = true;						
			}
			cursorPO.close();
		}

		if (bIsExactFound[0] == false){
			Cursor cursorExactORPO = null;
			if(bHasPhonetic == true && isPureAscii(sOldWord)){
				if (bHasPhoneticOrder == true){
					cursorExactORPO = sqldb.rawQuery("select ID from tbl_Word where PhoneticOrder >= ? LIMIT 1",	new String[] { sOldWord });
				}
				else{
					cursorExactORPO = sqldb.rawQuery("select ID from tbl_Word where Phonetic >= ? LIMIT 1",	new String[] { sOldWord });					
				}
			}
			else{
				cursorExactORPO = sqldb.rawQuery("select ID from tbl_Word where WordOrder >= ? LIMIT 1",	new String[] { GetOrderOfWord(sOldWord) });
			}
			cursorExactORPO.moveToFirst();
			if (cursorExactORPO.getCount() > 0){
				iID = cursorExactORPO.getLong(0);
				Log.d("Lookup", "found Order: '" + sOldWord + "' at ID: " + iID);
			}
			cursorExactORPO.close();
		}

		return iID;
	}

	/**
	 * Phonetic text comes from mBisObject.mCurrentWord, not from sWord's row, so the current word
	 * must already be set.
	 */
	public String getWordInfo(String sWord){
		String sWordInfo = "<B><font size='+2'>" + sWord + "</font></B> ";

		String sPhonetic = mBisObject.mCurrentWord.sPhonetic;
		if (sPhonetic != null && sPhonetic.length() > 0){
			sWordInfo += "<br><I>" + sPhonetic + "</I>";
		}
		return sWordInfo;
	}

	/**
	 * Output order: the bold header and <hr>, the descriptions of sWord, those of its lowercase
	 * form, then one block per tbl_Extension row, each separated by <hr>.
	 */
	public String getDetail(String sWord, boolean bIsWordArabic, boolean bIsDetailArabic){
		String sWordInfo = getWordInfo(sWord);
		if(bIsWordArabic) sWordInfo = "<p lang='ar' dir='rtl'>" + sWordInfo + "</p>";

		sWordInfo += "<hr>";
		String sAllWords = sWordInfo;
		sAllWords += getDescription(sWord, bIsWordArabic, bIsDetailArabic);
		String sLowerWord = sWord.toLowerCase();
		if(sLowerWord != sWord){
			if(sAllWords.length() == 0) sAllWords += getDescription(sLowerWord, bIsWordArabic, bIsDetailArabic);
			else sAllWords += "<hr>" + getDescription(sLowerWord, bIsWordArabic, bIsDetailArabic);
		}

		if (mDatabase == null || !mDatabase.isOpen())
			mDatabase = getReadableDatabase();

		// Unlike lookUpWord, this reads every extension row for the word, not just the first.
		Cursor cursor = mDatabase.rawQuery("select Extension from tbl_Extension where Word = ? ",	new String[] { sWord });
		cursor.moveToFirst();
		if (cursor.getCount() > 0){
			String sDescription = "";
			while (cursor.isAfterLast() == false){
				sDescription = cursor.getString(0);
				sDescription = getDescription(sDescription, bIsWordArabic, bIsDetailArabic);
				if(sAllWords.length() == 0) sAllWords = sDescription;
				else sAllWords += "<hr>" + sDescription;
				cursor.moveToNext();
			}
		}
		cursor.close();

		return sAllWords;
	}

	/**
	 * Each tbl_Dict row yields a bold display word, which falls back to sWord when empty, followed
	 * by its decrypted translation. Rows are joined by <hr>, and the result is "" when the word
	 * has no rows.
	 */
	public String getDescription(String sWord, boolean bIsWordArabic, boolean bIsDetailArabic){

		if (mDatabase == null || !mDatabase.isOpen())
			mDatabase = getReadableDatabase();

		Cursor cursor = mDatabase.rawQuery("select Desc, WordDisplay from tbl_Dict where Word = ? ",	new String[] { sWord });
		cursor.moveToFirst();
		String sAllTranslation = "";
		if (cursor.getCount() > 0){

			String sTranslation = "";
			String sWordInfo = "";
			String sDescription = "";
			String sWordDisplay = "";

			while (cursor.isAfterLast() == false){

				sWordDisplay = cursor.getString(1);
				if (sWordDisplay == null || sWordDisplay.length() == 0){
					sWordDisplay = sWord;
				}

				sWordInfo = sWordDisplay;
				if(bIsWordArabic) sWordInfo = "<p lang='ar' dir='rtl'>" + sWordDisplay + "</p>";

				sDescription = cursor.getString(0);
				// The buffer is one byte longer than the encrypted string; decoding then trimming
				// removes trailing zero bytes, since trim strips characters at or below U+0020.
				byte[] cbDst = new byte[sDescription.length() + 1];
				mBisObject.AESDecrypt(sDescription, cbDst);
				sTranslation = "";
				try {
					sTranslation = new String(cbDst, "UTF-8");
					sTranslation = sTranslation.trim();
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if(bIsDetailArabic) sTranslation = "<p lang='ar' dir='rtl'>" + sTranslation + "</p>";

				if(sAllTranslation.length() == 0) sAllTranslation = "<B>" + sWordInfo + "</B><br>" + sTranslation;
				else sAllTranslation += "<hr><B>" + sWordInfo + "</B><br>" + sTranslation;

				cursor.moveToNext();
			}
		}
		cursor.close();

		return sAllTranslation;
	}

}

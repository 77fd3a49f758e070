/*
 * Fronts two dictionary databases and a history/favorites store, and routes every request by an
 * integer type: 0 and 1 pick a dictionary, 2 picks history and 3 picks favorites. Detail lookups
 * can record the word in history and bump a lookup counter, while UpListenCount bumps a listen
 * counter. On every fifteenth lookup or listen, a one-time rating prompt is opened. The counters
 * and flags are saved to SharedPreferences in onPause and reloaded in onResume. checkDB has to run
 * before GetItemCount reports dictionary sizes.
 */
package alnoria.common.code;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import en.ur.alnoria.R;

import java.io.File;

public class BisObject {
    static {
        // The native methods below are bound from this library, which is loaded once when the
        // class initializes; if it is absent, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("getData");
    }
    Activity         mParent;
    DictHelper       mDict1Helper;
    DictHelper       mDict2Helper;
    HisHelper        mHisHelper;
    public int       miLookupCount = 0;
    public int       miListenCount = 0;
    public boolean   mbRated = false;
    public boolean   mbShared = false;

    WordInfo         mCurrentWord;
    /**
     * Static, so every instance shares these; they stay 0 until checkDB assigns them.
     */
    static int       DICT1_COUNT;
    static int       DICT2_COUNT;

    /**
     * showSigner is native and runs during construction; the static block above guarantees its
     * library is already loaded.
     */
    public BisObject(Activity c)
    {
        mParent = c;
        mDict1Helper = new DictHelper(mParent,mParent.getFilesDir().getAbsolutePath() +"/en_ur.db", this);
        mDict2Helper = new DictHelper(mParent,mParent.getFilesDir().getAbsolutePath() +"/ur_en.db", this);
        mHisHelper = new HisHelper(mParent);
        showSigner();
    }
    public native void AESDecrypt(String str, byte[] data);
    public native String AESEncrypt(String str);
    public native String AESEncryptHex(String str);
    public native int  GetSound(String sWord, String sEscapedWord, String sLangCode, String sLocalPath);
    public native void showSigner();

    // Dict types: 0 = dictionary 1, 1 = dictionary 2, 2 = history, 3 = favorites
    public WordInfo getItemFromID(int iId, int iDictType) {
        // Dictionary results are stamped with the requested type, history and favorite entries
        // come back as the helper builds them, and any unknown type yields null.
        switch (iDictType) {
            case 0:
                WordInfo DictInfo1 = mDict1Helper.getWordFromID(iId);
                DictInfo1.iDictType = iDictType;
                return DictInfo1;
            case 1:
                WordInfo DictInfo2 = mDict2Helper.getWordFromID(iId);
                DictInfo2.iDictType = iDictType;
                return DictInfo2;
            case 2:
                return mHisHelper.getHistoryFromID(iId);
            case 3:
                return mHisHelper.getFavoriteFromID(iId);
            default:
                return null;
        }
    }

    /**
     * Only types 0 and 1 are searched; any other type returns 0 without passing bFound to a
     * helper.
     */
    public long lookUpWord(String sWord, int iDictType, boolean[] bFound) {
        switch (iDictType) {
            case 0:
                return mDict1Helper.lookUpWord(sWord, bFound);
            case 1:
                return mDict2Helper.lookUpWord(sWord, bFound);
            default:
                return 0;
        }
    }
    public String getDetail(String sWord, int iDictType) {
        return getDetail(sWord, iDictType, true);
    }
    /**
     * sDetail starts empty, so an unsupported type returns "" and is never added to history.
     * History is written only for a non-empty result when bAddHis is set.
     */
    public String getDetail(String sWord, int iDictType,boolean bAddHis) {
        String sDetail = "";
        switch (iDictType) {
            case 0:
                // The two dictionaries pass the boolean pair in opposite order: false,true here
                // and true,false below.
                sDetail = mDict1Helper.getDetail(sWord, false, true);
                break;
            case 1:
                sDetail = mDict2Helper.getDetail(sWord, true, false);
                break;
            default:
                break;
        }

        if (sDetail.length() > 0 && bAddHis) {
            mHisHelper.AddHistory(sWord, iDictType);
        }

        if (sDetail.length() > 0) {
            sDetail += "<br><br><br><br><br>";
        }

        // Counts every call, even one with an empty result, so calls 15, 30, 45 and so on reach
        // openRateDialog.
        miLookupCount++;
        if((miLookupCount % 15) == 0)
            openRateDialog();

        return sDetail;
    }
    /**
     * Caches the fetched item in mCurrentWord. For history rows, the detail is fetched under the
     * entry's stored dictionary type with bAddHis false, so viewing history does not re-record it.
     * Favorites are re-recorded under their stored type.
     */
    public String getDetailOfPosition(int iPostion, int iDictType) {
        WordInfo DictInfo = getItemFromID(iPostion, iDictType);
        mCurrentWord = DictInfo;

        switch (iDictType) {
            case 0:
            case 1:
                String sRet = getDetail(DictInfo.getWord(), iDictType);
                mCurrentWord.iDictType = iDictType;
                return sRet;
            case 2:
                return getDetail(DictInfo.getWord(), DictInfo.iDictType, false);
            default:
                return getDetail(DictInfo.getWord(), DictInfo.iDictType, true);
        }
    }
    public int GetItemCount(int iDictType) {
        switch (iDictType) {
            case 0:
                return DICT1_COUNT;
            case 1:
                return DICT2_COUNT;
            case 2:
                return mHisHelper.getHisCount();
            case 3:
                return mHisHelper.getFavCount();
            default:
                return 0;
        }
    }
    public boolean isFavorite(String sWord, int iDictType){
        return mHisHelper.isFavorite(sWord, iDictType);
    }
    /**
     * Dictionary rows get one of two icons by favorite status. History and favorite rows get an
     * icon chosen by the entry's own dictionary type, and 0 when it is neither 0 nor 1.
     */
    public int getItemIconResource(WordInfo info, int iDictType){
        switch(iDictType){
            case 0:case 1:
                return isFavorite(info.getWord(), iDictType)?Const.GetResource(R.animator.m3_extended_fab_state_list_animator):Const.GetResource(R.animator.mtrl_btn_state_list_anim);
            case 2:case 3:
                if(info.iDictType == 0) return Const.GetResource(R.animator.mtrl_extended_fab_change_size_expand_motion_spec);
                if(info.iDictType == 1) return Const.GetResource(R.animator.mtrl_extended_fab_hide_motion_spec);
            default:break;
        }
        return 0;
    }
    /**
     * Success needs both counts above 0 and all three temp directories present. For example, if
     * the first database reports 0 the result is false, yet the directories are still created and
     * both databases are closed.
     */
    public boolean  checkDB(){
        DICT1_COUNT = mDict1Helper.checkDB();
        DICT2_COUNT =  mDict2Helper.checkDB();
        boolean bSuccess = DICT1_COUNT > 0 && DICT2_COUNT > 0;

        // The temp directories are created even when a dictionary is empty
        String sParentPath = mParent.getFilesDir().getAbsolutePath() + "/Temp";
        File sParentDir = new File(sParentPath);
        // mkdirs is tried only when the path is not already a directory, and its failure clears
        // bSuccess.
        if ((!sParentDir.isDirectory() || !sParentDir.exists()) && !sParentDir.mkdirs())
            bSuccess = false;

        sParentDir = new File(sParentPath + "/en");
        if ((!sParentDir.isDirectory() || !sParentDir.exists()) && !sParentDir.mkdirs())
            bSuccess = false;

        sParentDir = new File(sParentPath + "/ur");
        if ((!sParentDir.isDirectory() || !sParentDir.exists()) && !sParentDir.mkdirs())
            bSuccess = false;

        CloseDB();
        return bSuccess;
    }
    public void CloseDB(){
        mDict1Helper.CloseDataBase();
        mDict2Helper.CloseDataBase();
    }
    public void AnalyseDB(){
        mDict1Helper.analyseDB();
        mDict2Helper.analyseDB();
    }
    public void onPause() {
        if(mParent !=null) {
            // Saved under preferences named after MainActivity's simple name; commit writes
            // synchronously before the databases are closed.
            SharedPreferences mPrefs = mParent.getSharedPreferences(MainActivity.class.getSimpleName(), Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt("TotalLookup", miLookupCount);
            editor.putInt("TotalListen", miListenCount);
            editor.putBoolean("Rated", mbRated);
            editor.putBoolean("Shared", mbShared);
            editor.commit();
            CloseDB();
        }
    }
    protected void onResume() {
        if(mParent != null) {
            // Reads the same keys onPause writes, defaulting to 0 and false on first run, so the
            // rated flag survives restarts.
            SharedPreferences mPrefs = mParent.getSharedPreferences(MainActivity.class.getSimpleName(), Activity.MODE_PRIVATE);
            miLookupCount = mPrefs.getInt("TotalLookup", 0);
            miListenCount = mPrefs.getInt("TotalListen", 0);
            mbRated = mPrefs.getBoolean("Rated",false);
            mbShared = mPrefs.getBoolean("Shared",false);
        }
    }

    /**
     * Only history (2) and favorites (3) can be cleared; any other type is ignored.
     */
    public void DeleteAll(int iDictType){
        if(iDictType == 2){
            mHisHelper.RemoveAllHistory();
        }else if(iDictType == 3){
            mHisHelper.RemoveAllFavorite();
        }
    }
    public void UpListenCount(){
        miListenCount++;
        Log.d("in-app review","miListenCount = " +miListenCount);
        if((miListenCount % 15) == 0)
            openRateDialog();
    }
    /**
     * mParent must be a MainActivity or the cast throws. Because mbRated is set after the first
     * prompt, later multiples of 15 open nothing.
     */
    private void openRateDialog() {
        if(!mbRated) {
            ((MainActivity) mParent).showRateApp();
            mbRated = true;
        }
    }
}

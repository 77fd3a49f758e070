/*
 * Fetches and plays a pronunciation sound for a dictionary word. startLoadSound builds a cache
 * path under the app's files directory from the encrypted word and uses a cached file if one
 * exists. Otherwise LoadSoundToLocal steps miDataStatus through numbered sources and finally falls
 * back to BisObject.GetSound. The MediaPlayer is prepared asynchronously. onPrepared shows the
 * detail view's sound button, and onError deletes the cached file and moves on to the next source.
 * The word, dictionary type, cache path and source state live in shared fields that each
 * startLoadSound replaces, and playSound must come after onPrepared.
 */
package alnoria.common.code;

import android.media.MediaPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

public class SoundPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener
{
    /**
     * Source states: 0 means finished, 1 to 5 are numbered download sources tried in order, and 6
     * is the GetSound fallback. During one load the state only increases.
     */
    final int SPstt_Finished = 0;
    final int SPstt_Data1Loading = 1;
    final int SPstt_Data2Loading = 2;
    final int SPstt_Data3Loading = 3;
    final int SPstt_Data4Loading = 4;
    final int SPstt_Data5Loading = 5;
    final int SPstt_GLoading = 6;

    MediaPlayer mp;
    DetailFragment mDetailView;
    /**
     * Set by startLoadSound, advanced by LoadSoundToLocal and onError, and reset to 0 by
     * onPrepared.
     */
    private int miDataStatus = SPstt_Finished;
    private String msLocalSource = "";
    private String msWord = "";
    private int miDictType = 0;
    public String msSoundUri;

    public SoundPlayer(DetailFragment mDetailView)
    {
        this.mDetailView = mDetailView;
        mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
        mp.setOnCompletionListener(this);
    }

    public String GetFileNameFromWord(String sWord)
    {
        // Lower-casing first means that different capitalisations of a word share one cache file,
        // named by the hex AES encryption of the key.
        String sKey = sWord.toLowerCase();
        return mDetailView.mDictActivity.mBisObject.AESEncryptHex(sKey);
    }

    /**
     * Tries sources from the current miDataStatus upward. Each failed source advances the state,
     * and the loop ends on success or on reaching SPstt_GLoading. Returns true only if a file was
     * written to msLocalSource.
     */
    public boolean LoadSoundToLocal()
    {
        String msFileName = GetFileNameFromWord(msWord);
        String localURL, testURL;

        boolean bRet = false;

        while(!bRet && (miDataStatus > SPstt_Finished) && (miDataStatus < SPstt_GLoading))
        {
            if (miDictType == 0)
            {
                localURL = "";
            }
            else if (miDictType == 1)
            {
                localURL = "";
            }
            else if (miDictType == 2)
            {
                localURL = "";
            }
            else if (miDictType == 3)
            {
                localURL = "";
            }
            else
            {
                localURL = "";
            }

            if (localURL.length() > 0)
            {
                testURL = "";
                if (testURL.length() == 0) {
                    testURL = localURL + msFileName + ".mp3";
                }
            }
            else
            {
                testURL = "";
            }

            if (testURL.length() > 0)
            {
                bRet = DownloadFile(testURL,msLocalSource);
            }


            if (!bRet)
            {
                miDataStatus++;
            }

        }

        // After the numbered sources, GetSound is asked to write the file itself. It receives the
        // word, its percent-escaped form and a language code, which is empty for dictionary types
        // other than 0 and 1. Any throwable counts as failure, and only a result of 1 counts as
        // success.
        if (!bRet) {

            String sLangCode = "";
            if (miDictType == 0) {
                sLangCode = "en";
            } else if (miDictType == 1) {
                sLangCode = "ur";
            }

            String sEscapedWord = stringByAddingPercentEscapesUsingEncoding(msWord);

            int iResult = 0;
            try {
                iResult = mDetailView.mBisObject.GetSound(msWord, sEscapedWord, sLangCode, msLocalSource);
            }
            catch (Throwable e) {

            }

            if (iResult==1)
            {
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Percent-encodes the string's bytes in the given charset. Bytes 33 to 126 are copied as they
     * are, except " % < > [ \ ] ^ ` { | }; all other bytes, including space and non-ASCII bytes,
     * become %XX. Example: "a b" gives "a%20b", and "é" in UTF-8 (C3 A9) gives "%C3%A9".
     */
    public static String stringByAddingPercentEscapesUsingEncoding(String input, String enc)
            throws UnsupportedEncodingException {
        byte[] bytes = input.getBytes(enc);
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i];
            // Java bytes are signed, so adding 256 maps -128..-1 to 128..255 for the range test
            // and the %02X output.
            if (c < 0) {
                c = c + 256;
            }
            if ((c > 32) && c < 127 && c != 34 && c != 37 && c != 60 && c != 62 && c != 32 && c != 91
                    && c != 92 && c != 93 && c != 94 && c != 96 && c != 123 && c != 124 && c != 125) {
                sb.append((char)c);
            } else
            {
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }
    public static String stringByAddingPercentEscapesUsingEncoding(String unescaped) {
        try {
            return stringByAddingPercentEscapesUsingEncoding(unescaped,"UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("Java platforms are required to support UTF-8");
            // doesn't happen
        }
    }


    /**
     * Copies the body of the URL to sLocalPath in 10 KB chunks. Returns false on any exception and
     * true once the whole body is written. The target directory must already exist, because
     * FileOutputStream does not create it.
     */
    public boolean DownloadFile(String sWebPath, String sLocalPath)
    {

        try {

            int count;
            URL url = new URL(sWebPath);
            URLConnection connection = url.openConnection();
            connection.connect();

            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(sLocalPath);

            byte data[] = new byte[10240];
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Replaces "/" with "_" and marks each upper-case ASCII letter by lower-casing it and
     * appending "_". Example: "AB/c" becomes "AB_c", then "a_B_c", then "a_b__c".
     */
    public  String RefineFileName(String InString)
    {
        String OutString = InString.replace("/", "_");

        OutString = OutString.replace("A", "a_");
        OutString = OutString.replace("B", "b_");
        OutString = OutString.replace("C", "c_");
        OutString = OutString.replace("D", "d_");
        OutString = OutString.replace("E", "e_");
        OutString = OutString.replace("F", "f_");
        OutString = OutString.replace("G", "g_");

        OutString = OutString.replace("H", "h_");
        OutString = OutString.replace("I", "i_");
        OutString = OutString.replace("J", "j_");
        OutString = OutString.replace("K", "k_");
        OutString = OutString.replace("L", "l_");
        OutString = OutString.replace("M", "m_");
        OutString = OutString.replace("N", "n_");

        OutString = OutString.replace("O", "o_");
        OutString = OutString.replace("P", "p_");
        OutString = OutString.replace("Q", "q_");
        OutString = OutString.replace("R", "r_");
        OutString = OutString.replace("S", "s_");
        OutString = OutString.replace("T", "t_");
        OutString = OutString.replace("U", "u_");

        OutString = OutString.replace("V", "v_");
        OutString = OutString.replace("W", "w_");
        OutString = OutString.replace("X", "x_");
        OutString = OutString.replace("Y", "y_");
        OutString = OutString.replace("Z", "z_");

        return OutString;
    }

    public void startLoadSound(String msWord, int miDictType)
    {
        // A null or empty word does nothing.
        if ((msWord == null) || (msWord.length() <= 0))
        {
            return;
        }

        String msFileName = GetFileNameFromWord(msWord);
        String tempfilename = mDetailView.mDictActivity.requireActivity().getFilesDir().getAbsolutePath() + "/Temp/";

        if (miDictType == 0) {
            tempfilename += "en/" + msFileName;
        }
        else if (miDictType==1)
        {
            tempfilename += "ur/" + msFileName;
        }

        File tempFile = new File(tempfilename);
        msLocalSource = tempfilename;
        this.msWord = msWord;
        this.miDictType = miDictType;

        boolean bRet = false;

        // A cached file skips downloading and goes straight to preparation, with the state set to
        // finished.
        if ((!tempFile.exists()))
        {
            miDataStatus = SPstt_Data1Loading;
            bRet = LoadSoundToLocal();
        }
        else
        {
            miDataStatus = SPstt_Finished;
            bRet = true;
        }

        if (bRet)
        {
            try {
                mp.reset();
                mp.setDataSource(msLocalSource);
                mp.prepareAsync();

            }
            catch (Exception e) {
                e.printStackTrace();
                // If preparation cannot start, the cached file is deleted and the state jumps to
                // SPstt_GLoading, so a later onError tries no further sources.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                miDataStatus = SPstt_GLoading;

            }
        }
    }


    public void playSound()
    {
        mp.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Once preparation completes, playback is possible, so the button is shown and loading is
        // marked finished.
        mDetailView.VisibleSoundButton();
        miDataStatus = SPstt_Finished;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // On a playback error, the cached file is removed and loading resumes from the next
        // source, then preparation is retried. A file from GetSound, the last source, is not
        // fetched again.
        File tempFile = new File(msLocalSource);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        boolean bRet = false;
        // The state is advanced first so that loading resumes after the failed source. Example: a
        // cached file that fails at state 0 moves to 1, then sources 1 to 5 are tried, then
        // GetSound.
        if (miDataStatus < SPstt_GLoading) {
            miDataStatus++;
            bRet = LoadSoundToLocal();
        }
        if (bRet)
        {
            try {
                mp.reset();
                mp.setDataSource(msLocalSource);
                mp.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returning false makes MediaPlayer also call onCompletion, which does nothing here.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {

    }
}

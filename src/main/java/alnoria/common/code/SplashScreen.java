/*
 * Runs once per launch. It stores any shared text, copies missing dictionaries from the assets and
 * checks them with BisObject. On a failed check it reinstalls and checks again, then either starts
 * MainActivity or shows a toast, finishing itself in both cases.
 */
package alnoria.common.code;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import en.ur.alnoria.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Launcher: installs the dictionaries from the assets when they are missing or fail the check,
 * then opens MainActivity. Text shared to the app is kept for MainActivity to look up.
 */
public class SplashScreen extends Activity {
    private static final String[] DICTIONARIES = { "en_ur.db", "ur_en.db" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String sShared = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (Intent.ACTION_SEND.equals(intent.getAction()) && sShared != null) {
            // The preferences file is named after MainActivity so that activity finds the word;
            // commit writes it before MainActivity is started below.
            getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE).edit()
                    .putString("Lookup_word", sShared.trim()).commit();
        }

        boolean bMissing = false;
        for (String sName : DICTIONARIES) {
            // One missing file is enough to copy both, overwriting the one that was present.
            if (!new File(getFilesDir(), sName).exists()) bMissing = true;
        }
        if (bMissing) InstallDictionaries();

        BisObject bisObject = new BisObject(this);
        boolean bSuccess = bisObject.checkDB();
        if (!bSuccess) {
            // A second failed check leaves bSuccess false, so MainActivity is not started.
            InstallDictionaries();
            bSuccess = bisObject.checkDB();
        }

        if (bSuccess) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            Toast.makeText(this, R.string.dictionary_failed, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private void InstallDictionaries() {
        byte[] buffer = new byte[10240];
        for (String sName : DICTIONARIES) {
            try (InputStream input = getAssets().open(sName);
                 OutputStream output = new FileOutputStream(new File(getFilesDir(), sName))) {
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // A copy error is only logged; the checkDB call that follows decides whether the
                // app starts.
                Log.d("SplashScreen", "cannot install " + sName, e);
            }
        }
    }
}

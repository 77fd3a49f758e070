/*
 * Runs the app under Robolectric from the launcher intent. SplashScreen is built first, and the
 * intent it started is then used to build MainActivity, as Android would. The run prints each tab
 * title and the visible rows of the first tab, and draws the window into a PNG. When a word is
 * given, it also searches that word and prints the definition as plain text.
 */
package alnoria.common.code;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import en.ur.alnoria.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric plays the Android host. It launches the manifest's launcher activity,
 * follows it into MainActivity, prints what the main screen shows and saves it as
 * target/main-screen.png; with -Dword=WORD it also searches the word in the first tab and prints
 * the definition. Not a test: run it with  mvn test -Dtest=AppStart [-Dword=WORD]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Every sound source is given a duration of 1000 ms so that the app's sound player can
        // prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Runs everything the launch posted to the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tabTitle)).getText());
        }
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which by
        // default is the position.
        DictActivity page = (DictActivity) main.getSupportFragmentManager().findFragmentByTag("f0");
        View list = page.mListFragment.getView();
        ListView listView = list.findViewById(R.id.list_view);
        // Only rows laid out on screen are children, so this prints just the visible part of the
        // list.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_word)).getText()
                    + " " + ((TextView) row.findViewById(R.id.row_phonetic)).getText());
        }

        View screen = main.getWindow().getDecorView();
        // NATIVE graphics mode makes draw fill real pixels, and the bitmap matches the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/main-screen.png");

        // Without -Dword the property is empty and the lookup is skipped.
        String word = System.getProperty("word", "");
        if (word.length() > 0) {
            EditText search = list.findViewById(R.id.search_text);
            search.setText(word);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            shadowOf(Looper.getMainLooper()).idle();
            WebView web = page.mDetailFragment.getView().findViewById(R.id.detail_web);
            // The detail page loads its HTML with loadDataWithBaseURL, and the shadow keeps the
            // last such call; Html.fromHtml drops the tags for printing.
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            System.out.println("Definition of " + word + ":\n" + Html.fromHtml(html).toString().trim());
        }
    }
}

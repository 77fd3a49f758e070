/*
 * Tests the app end to end through AppTestBase. Each test launches the app, acts as a user through
 * views, clicks, keys and intents, and then checks the screen, the stores behind it and the shared
 * preferences. The tests rely on the bundled dictionaries, 25 English and 27 Urdu entries, and on
 * list positions within them. Robolectric shadows supply what a device would: started intents,
 * toasts, log lines, media player state and WebView loads.
 */
package alnoria.common.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import en.ur.alnoria.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of the app, as a user meets it. */
public class JobsTest extends AppTestBase {

    @Test
    public void startInstallsTheDictionariesAndOpensTheMainScreen() {
        launch();
        // The bundled dictionaries hold 25 and 27 entries; later list positions in this class
        // refer to them.
        assertEquals(25, main.mBisObject.GetItemCount(0));
        assertEquals(27, main.mBisObject.GetItemCount(1));

        // A dictionary that fails the check is installed again on the next start.
        File english = new File(main.getFilesDir(), "en_ur.db");
        assertTrue(english.delete());
        // Same table but no rows: the file exists, so only the check can catch it.
        SQLiteDatabase empty = SQLiteDatabase.openOrCreateDatabase(english, null);
        empty.execSQL("create table tbl_Word (ID integer primary key, Word text, WordOrder text, Phonetic text, PhoneticOrder text)");
        empty.close();
        launch();
        assertEquals(25, main.mBisObject.GetItemCount(0));

        // Without counted dictionaries the main screen goes back to the splash.
        BisObject.DICT1_COUNT = 0;
        // With the count zeroed, the next resume finishes MainActivity and starts SplashScreen.
        controller.pause().resume();
        assertTrue(main.isFinishing());
        // Lets the activity's posted work run before the started intent is read.
        idle(400);
        assertEquals(SplashScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenHasFourTabsAndKeepsTheCurrentOne() {
        launch();
        TabLayout tabs = main.findViewById(R.id.tabs);
        String[] titles = { "English → Urdu", "Urdu → English", "History", "Favourites" };
        int[] icons = { R.drawable.dict_en, R.drawable.dict_ur, R.drawable.history, R.drawable.fav_on };
        for (int i = 0; i < 4; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            assertEquals(titles[i], ((TextView) tab.findViewById(R.id.tabTitle)).getText().toString());
            assertEquals(icons[i], resourceOf(((ImageView) tab.findViewById(R.id.tabIcon)).getDrawable()));
        }
        // The selected tab's icon is unfiltered, while the others are faded with a colour filter.
        assertNull(tabIcon(tabs, 0).getColorFilter());
        assertTrue(saturation(tabs, 1) < 1f);

        selectTab(2);
        assertTrue(saturation(tabs, 0) < 1f);
        assertEquals(1f, saturation(tabs, 2), 0.001f);
        // The tab is saved on pause and put back on resume, undoing the change made while paused.
        controller.pause();
        main.mViewPager.setCurrentItem(0);
        controller.resume();
        assertEquals(2, main.mViewPager.getCurrentItem());
    }

    private static ImageView tabIcon(TabLayout tabs, int tab) {
        return tabs.getTabAt(tab).getCustomView().findViewById(R.id.tabIcon);
    }

    // The red-to-red factor of a saturation matrix: 1 at full saturation, lower when faded.
    private static float saturation(TabLayout tabs, int tab) {
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) tabIcon(tabs, tab).getColorFilter()).getColorMatrix(matrix);
        // For setSaturation(s) this entry is 0.213 + 0.787 × s, which is 1 for s = 1 and 0.213 for
        // s = 0.
        return matrix.getArray()[0];
    }

    @Test
    public void typingScrollsTheListToTheNearestEntry() throws Exception {
        launch();
        type(0, "hea");
        ListView english = listView(0, R.id.list_view);
        // Position 12 is where the prefix lands in the sorted list, and the page stays on the list
        // because only typing happened.
        waitFor(() -> english.getSelectedItemPosition() == 12); // heart
        assertEquals(0, dictPage(0));

        // Latin letters find Urdu words by their phonetic; the Urdu box is right-aligned.
        type(1, "kitab");
        ListView urdu = listView(1, R.id.list_view);
        waitFor(() -> urdu.getSelectedItemPosition() == 23); // کتاب
        // Masking with RIGHT ignores the vertical gravity bits.
        assertEquals(Gravity.RIGHT, ((EditText) listView(1, R.id.search_text)).getGravity() & Gravity.RIGHT);
    }

    @Test
    public void searchOpensTheDefinitionOrReturnsToTheNearestEntry() throws Exception {
        launch();
        search(0, "Books"); // an inflected form opens its root
        assertEquals(1, dictPage(0));
        assertTrue(shownHtml(0).startsWith("<B><font size='+2'>book</font></B>"));
        // History position 0 is the newest entry, stored as the root word that was shown.
        assertEquals("book", main.mBisObject.getItemFromID(0, 2).getWord());

        search(0, "cx");
        // An unknown word shows the list page with the nearest entry selected, day at 6.
        assertEquals(0, dictPage(0));
        ListView list = listView(0, R.id.list_view);
        waitFor(() -> list.getSelectedItemPosition() == 6); // day
        // Only book is in history, because the failed lookup added nothing.
        assertEquals(1, main.mBisObject.GetItemCount(2));
    }

    @Test
    public void tappingARowOpensItsDetail() {
        launch();
        View child = row(0, 3);
        assertEquals("child", rowWord(0, 3));
        TextView phonetic = child.findViewById(R.id.row_phonetic);
        assertEquals(View.VISIBLE, phonetic.getVisibility());
        assertEquals("/tʃaɪld/", phonetic.getText().toString());
        // Row icons show fav_off for a word that is not a favourite.
        assertEquals(R.drawable.fav_off, resourceOf(((ImageView) child.findViewById(R.id.row_icon)).getDrawable()));

        clickRow(0, 3);
        assertEquals(1, dictPage(0));
        assertTrue(shownHtml(0).contains("بچہ"));
        // Opening a row also writes its word into the search box.
        assertEquals("child", ((EditText) listView(0, R.id.search_text)).getText().toString());

        selectTab(2);
        // History rows hide the phonetic line.
        assertEquals(View.GONE, row(2, 0).findViewById(R.id.row_phonetic).getVisibility());

        // A page whose view is made again, its fragment kept, hands the new pager its pages.
        DictActivity english = page(0);
        main.getSupportFragmentManager().beginTransaction().detach(english).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(english).commitNow();
        // The kept fragment's pager field points at the new view's pager, which again holds the
        // list and detail pages.
        assertEquals(english.getView().findViewById(R.id.dict_pager), english.mViewPager);
        assertEquals(2, english.mViewPager.getAdapter().getItemCount());
    }

    @Test
    public void detailPageTogglesFavouriteSharesGoesBackAndFollowsLinks() throws Exception {
        launch();
        search(0, "read");
        View favourite = detailView(0, R.id.favorite_button);
        favourite.performClick();
        idle(200);
        assertTrue(main.mBisObject.isFavorite("read", 0));
        // The button's background follows the favourite state.
        assertEquals(R.drawable.fav_on, resourceOf(favourite.getBackground()));
        selectTab(3);
        // The new favourite is the newest row of the favourites tab.
        assertEquals("read", rowWord(3, 0));
        selectTab(0);

        detailView(0, R.id.share_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing goes through a chooser whose extra intent carries plain text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared definition is text with its line breaks kept and no HTML tags.
        assertTrue(text.contains("پڑھنا") && text.contains("\n") && !text.contains("<"));

        View back = detailView(0, R.id.back_button);
        assertEquals(View.VISIBLE, back.getVisibility());
        back(0);
        assertEquals(0, dictPage(0));

        WebView english = detailView(0, R.id.detail_web);
        shadowOf(english).getWebViewClient().shouldOverrideUrlLoading(english, "entry://book");
        settle(0);
        assertTrue(shownHtml(0).contains(">book</font>"));
        shadowOf(english).getWebViewClient().shouldOverrideUrlLoading(english, "entry://100%"); // no escape: looked up as written, not found
        settle(0);
        assertEquals(0, dictPage(0));
        search(1, "رات");
        WebView urdu = detailView(1, R.id.detail_web);
        shadowOf(urdu).getWebViewClient().shouldOverrideUrlLoading(urdu, "bword://%D8%AF%D9%86");
        settle(1);
        assertTrue(shownHtml(1).contains(">دن</font>"));

        // The page script's bridge: the selection, else the clipboard, is looked up.
        Object bridge = shadowOf(english).getJavascriptInterface("cpjs");
        Method toLang1 = bridge.getClass().getDeclaredMethod("TranslateToLang1", String.class);
        Method toLang2 = bridge.getClass().getDeclaredMethod("TranslateToLang2", String.class);
        assertTrue(toLang1.isAnnotationPresent(JavascriptInterface.class));
        assertTrue(toLang2.isAnnotationPresent(JavascriptInterface.class));
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setText("water");
        selectTab(0);
        toLang1.setAccessible(true);
        // An empty selection falls back to the clipboard text set above.
        toLang1.invoke(bridge, "");
        settle(0);
        assertTrue(shownHtml(0).contains(">water</font>"));
        toLang2.setAccessible(true);
        // TranslateToLang2 moves the main pager to the Urdu tab before showing the word.
        toLang2.invoke(bridge, "دل");
        settle(1);
        assertEquals(1, main.mViewPager.getCurrentItem());
        assertTrue(shownHtml(1).contains(">دل</font>"));
    }

    @Test
    public void shownWordGetsItsSoundWhichPlaysAndCounts() throws Exception {
        launch();
        search(0, "apple");
        View english = readySoundButton(0, R.id.sound_en_button);
        SoundPlayer player = page(0).mDetailFragment.mSoundPlayer;
        // Before the button shows, the sound is fetched into Temp/en under a name made from the
        // word.
        assertTrue(new File(main.getFilesDir(), "Temp/en/" + player.GetFileNameFromWord("apple")).length() > 0);
        int listens = main.mBisObject.miListenCount;
        english.performClick();
        // A click starts the player and adds one to the listen counter.
        assertTrue(player.mp.isPlaying());
        assertEquals(listens + 1, main.mBisObject.miListenCount);

        search(1, "دل");
        readySoundButton(1, R.id.sound_ur_button);
        // Urdu sounds go to Temp/ur.
        assertTrue(new File(main.getFilesDir(), "Temp/ur/" + player.GetFileNameFromWord("دل")).length() > 0);

        // A sound that fails to play is dropped, not fetched again for ever.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        search(0, "bread");
        File bread = new File(main.getFilesDir(), "Temp/en/" + player.GetFileNameFromWord("bread"));
        // The file is on disk and the player is preparing it when the error is raised.
        waitFor(() -> bread.exists() && shadowOf(player.mp).getState() == ShadowMediaPlayer.State.PREPARING);
        shadowOf(player.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(bread.exists());
    }

    @Test
    public void historyListsNewestFirstOpensWithoutAddingAgainAndDeletes() {
        launch();
        search(0, "water");
        search(1, "دل");
        search(0, "water"); // looked up again: moved to the top, not listed twice
        selectTab(2);
        assertEquals(2, main.mBisObject.GetItemCount(2));
        assertEquals("water", rowWord(2, 0));
        assertEquals("دل", rowWord(2, 1));
        // Each row's icon shows which dictionary the entry came from.
        assertEquals(R.drawable.dict_en, resourceOf(((ImageView) row(2, 0).findViewById(R.id.row_icon)).getDrawable()));
        assertEquals(R.drawable.dict_ur, resourceOf(((ImageView) row(2, 1).findViewById(R.id.row_icon)).getDrawable()));

        clickRow(2, 1);
        assertTrue(shownHtml(2).contains(">دل</font>"));
        // Opening from history leaves the order unchanged, so water is still the newest.
        assertEquals("water", main.mBisObject.getItemFromID(0, 2).getWord());
        back(2);

        listView(2, R.id.edit_button).performClick();
        // Edit mode shows each row's delete control.
        View delete = row(2, 0).findViewById(R.id.row_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(1, main.mBisObject.GetItemCount(2));
        assertEquals("دل", rowWord(2, 0));

        // Delete-all takes a second press within a second; a later press starts over.
        View deleteAll = listView(2, R.id.delete_all_button);
        deleteAll.performClick();
        assertEquals("Press again to delete all", ShadowToast.getTextOfLatestToast());
        // More than a second passes, so the next press counts as a first press again.
        idle(1100);
        deleteAll.performClick();
        // That press only started a new count, and nothing was deleted.
        assertEquals(1, main.mBisObject.GetItemCount(2));
        deleteAll.performClick();
        assertEquals(0, main.mBisObject.GetItemCount(2));

        listView(2, R.id.cancel_edit_button).performClick();
        assertEquals(View.VISIBLE, listView(2, R.id.edit_button).getVisibility());
        // Cancelling edit mode brings back the edit button and hides delete-all.
        assertEquals(View.GONE, deleteAll.getVisibility());
    }

    @Test
    public void favouritesListOpensItsWordAndAddsItToHistory() {
        launch();
        search(1, "دل");
        detailView(1, R.id.favorite_button).performClick();
        idle(200);
        // A lookup not marked as a favourite does not appear in the favourites tab.
        search(1, "پانی");
        selectTab(3);
        assertEquals("دل", rowWord(3, 0));
        assertEquals(R.drawable.dict_ur, resourceOf(((ImageView) row(3, 0).findViewById(R.id.row_icon)).getDrawable()));
        clickRow(3, 0);
        assertTrue(shownHtml(3).contains(">دل</font>"));
        // The detail opened from favourites hides its favourite button.
        assertEquals(View.GONE, detailView(3, R.id.favorite_button).getVisibility());
        // Opening a favourite puts it at the top of history.
        assertEquals("دل", main.mBisObject.getItemFromID(0, 2).getWord());
    }

    @Test
    public void voiceSearchFillsTheBoxOrShowsTheError() throws Exception {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.recognizer";
        recognizer.activityInfo.name = "Recognizer";
        // A resolvable recognizer activity is what makes the mic button visible.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        launch();
        View mic = listView(0, R.id.mic_button);
        assertEquals(View.VISIBLE, mic.getVisibility());

        mic.performClick();
        // The mic starts speech recognition and waits for its result.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("water", "waiter")));
        // The result arrives as if the recognizer had returned it.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        idle(100);
        // Only the first recognition result is used.
        assertEquals("water", ((EditText) listView(0, R.id.search_text)).getText().toString());
        ListView list = listView(0, R.id.list_view);
        // Position 23 is water in the English list.
        waitFor(() -> list.getSelectedItemPosition() == 23);

        mic.performClick();
        asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, RecognizerIntent.RESULT_AUDIO_ERROR, null);
        // Error result codes are shown as a toast.
        assertEquals("Audio Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wordSharedToTheAppOpensInTheDictionaryThatHoldsIt() {
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "کتاب"));
        settle(1);
        // The shared Urdu word selects the Urdu tab and opens its detail.
        assertEquals(1, main.mViewPager.getCurrentItem());
        assertEquals(1, dictPage(1));
        assertTrue(shownHtml(1).contains(">کتاب</font>"));
        // The stored shared word is cleared to an empty string once used.
        assertEquals("", main.getSharedPreferences("MainActivity", 0).getString("Lookup_word", null));
    }

    @Test
    public void backTwiceWithinASecondExitsAndVolumeKeysDriveMusic() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a touch screen: no view holds the keys' focus
        launch();
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        idle(1100);
        press(KeyEvent.KEYCODE_BACK);
        // Two toasts show that the late second press warned again instead of exiting.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        // The activity passes volume keys to the music stream, one step per press.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void press(int keyCode) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // A full press is a down event followed by an up event.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(0);
    }

    @Test
    public void reviewIsRequestedOnTheFifteenthLookupAndOnlyOnce() {
        launch();
        // Fourteen lookups, one short of the review threshold.
        for (int i = 1; i < 15; i++) search(0, "water");
        assertEquals(0, reviewRequests());
        search(0, "water");
        assertEquals(1, reviewRequests());
        for (int i = 0; i < 15; i++) search(0, "water");
        // Fifteen more lookups ask for nothing more.
        assertEquals(1, reviewRequests());
    }

    @Test
    public void adsShowABannerInTheDetailAndTheInterstitialOnReturn() {
        launch();
        search(0, "water");
        FrameLayout ads = detailView(0, R.id.ad_container);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // The banner is an AdView added as the container's first child.
        assertTrue(ads.getChildAt(0) instanceof AdView);

        SharedPreferences prefs = main.getSharedPreferences("MainActivity", 0);
        controller.pause().stop();
        // A pause stamped 11 seconds back makes the return count as a long absence, and the
        // interstitial's time is stored.
        prefs.edit().putLong("Pause_time", System.currentTimeMillis() - 11000).commit();
        controller.restart().resume();
        long shown = prefs.getLong("Last_FullAd_Time", 0);
        assertTrue(shown > 0);

        // Within five minutes of the last one no interstitial is shown.
        controller.pause().stop();
        prefs.edit().putLong("Pause_time", System.currentTimeMillis() - 11000).commit();
        controller.restart().resume();
        assertEquals(shown, prefs.getLong("Last_FullAd_Time", 0));
    }

    @Test
    public void removeAdsPurchaseHidesTheAdAreaAndIsKept() {
        launch();
        search(0, "water");
        View ads = detailView(0, R.id.ad_container);
        View closeAd = detailView(0, R.id.close_ad_button);
        // Without a purchase answer the flow ends unbought and the ad area stays.
        closeAd.performClick();
        idle(0);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertFalse(Const.PAID_FOR_AD);

        // The next billing flow answers as purchased, which drives onPurchasesUpdated.
        BillingClient.answerNextFlowPurchased(true);
        closeAd.performClick();
        idle(0);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(View.GONE, closeAd.getVisibility());

        controller.pause();
        Const.PAID_FOR_AD = false; // as a new process starts
        controller.resume();
        // On resume the kept purchase sets the flags again.
        assertTrue(Const.PAID_FOR_AD);
        assertFalse(Const.SHOW_AD);
    }

    @Test
    public void stateIsSavedOnPauseAndRestoredOnTheNextStart() throws Exception {
        launch();
        search(0, "water");
        back(0);
        ListView list = listView(0, R.id.list_view);
        // Waits until the list has scrolled to the searched word.
        waitFor(() -> list.getFirstVisiblePosition() > 0);
        int firstVisible = list.getFirstVisiblePosition();
        selectTab(1);
        // The activity is destroyed, so the next launch starts from saved state only.
        controller.pause().stop().destroy();

        launch();
        // The tab, the search text, the list scroll and the detail word all come back after
        // relaunch.
        assertEquals(1, main.mViewPager.getCurrentItem());
        selectTab(0);
        assertEquals(0, dictPage(0));
        assertEquals("water", ((EditText) listView(0, R.id.search_text)).getText().toString());
        assertEquals(firstVisible, ((ListView) listView(0, R.id.list_view)).getFirstVisiblePosition());
        page(0).mViewPager.setCurrentItem(1); // swiped to the detail
        settle(0);
        assertTrue(shownHtml(0).contains(">water</font>"));
        // Restoring the shown word does not count as another lookup.
        assertEquals(1, main.mBisObject.miLookupCount);
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreensShowListAndDetailSideBySide() {
        launch();
        // The large qualifier picks the two-panel layout, which has no pager.
        assertTrue(page(0).bTwoPanel);
        assertNull(page(0).mViewPager);
        search(0, "water");
        assertTrue(shownHtml(0).contains(">water</font>"));
        assertTrue(listView(0, R.id.list_view).isShown());
        // With list and detail side by side, the detail needs no back button.
        assertEquals(View.GONE, detailView(0, R.id.back_button).getVisibility());
    }
}

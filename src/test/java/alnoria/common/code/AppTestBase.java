/*
 * Gives each test the app's real start path plus small user actions. setUpHost resets shared
 * state, and launch goes through SplashScreen to MainActivity. The helpers find a tab's page
 * fragment by its pager tag, then its list or detail view, in order to type, search, click and
 * read. Time moves only through the main looper's fake clock, so most helpers idle after acting,
 * and settle waits for a page's pager scroll to end.
 */
package alnoria.common.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import en.ur.alnoria.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Launches the app as Android does and acts on it as a user; Robolectric is the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Kept so tests can pause, stop, restart, resume or destroy MainActivity after launch.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void setUpHost() {
        // A new process starts with the flags' initial values; the host knows the sound files.
        Const.SHOW_AD = true;
        Const.PAID_FOR_AD = false;
        Const.JUST_DB = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    protected MainActivity launch(Intent intent) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        // SplashScreen must have finished and started MainActivity; the intent it started is then
        // used to build MainActivity.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        // Idling for zero millis runs what is already due without moving the clock.
        idle(0);
        return main;
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the app's worker threads (lookup, sound) and runs what they post. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 500 rounds. Each round sleeps 20 ms of real time for worker
        // threads and moves the fake clock 10 ms, about 10 s of real time in all, before the final
        // assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected DictActivity page(int tab) {
        // FragmentStateAdapter tags page fragments "f" plus the item id, which here is the tab
        // position.
        return (DictActivity) main.getSupportFragmentManager().findFragmentByTag("f" + tab);
    }

    protected <T extends View> T listView(int tab, int id) {
        return page(tab).mListFragment.getView().findViewById(id);
    }

    protected <T extends View> T detailView(int tab, int id) {
        return page(tab).mDetailFragment.getView().findViewById(id);
    }

    protected void selectTab(int tab) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        idle(0);
    }

    protected void type(int tab, String text) {
        selectTab(tab);
        // Two-panel pages have no pager, so the back step is taken only on a phone layout that is
        // showing the detail page.
        if (page(tab).mViewPager != null && dictPage(tab) == 1) back(tab); // the search box is on the list page
        EditText box = listView(tab, R.id.search_text);
        // Only the text is set and no search key is pressed, so the list just follows the typed
        // text.
        box.setText(text);
    }

    /** Types the word and presses the keyboard's search key. */
    protected void search(int tab, String word) {
        type(tab, word);
        ((EditText) listView(tab, R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(tab);
    }

    /** The detail page's back button. */
    protected void back(int tab) {
        detailView(tab, R.id.back_button).performClick();
        settle(tab);
    }

    /** Lets the dictionary page's pager finish its scroll and the page it shows resume. */
    protected void settle(int tab) {
        idle(200);
        ViewPager2 pager = page(tab).mViewPager;
        // Waits up to 100 steps of 50 ms fake time while the pager is still scrolling; with no
        // pager the loop is skipped.
        for (int i = 0; i < 100 && pager != null && pager.getScrollState() != ViewPager2.SCROLL_STATE_IDLE; i++) idle(50);
        idle(200);
    }

    protected String shownHtml(int tab) {
        WebView web = detailView(tab, R.id.detail_web);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    protected int dictPage(int tab) {
        return page(tab).mViewPager.getCurrentItem();
    }

    protected View row(int tab, int position) {
        ListView list = listView(tab, R.id.list_view);
        idle(20);
        // Children exist only for laid-out rows, so the index is relative to the first visible
        // position; a row off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected String rowWord(int tab, int position) {
        return ((TextView) row(tab, position).findViewById(R.id.row_word)).getText().toString();
    }

    protected void clickRow(int tab, int position) {
        ListView list = listView(tab, R.id.list_view);
        // The position also serves as the item id passed to the click listener.
        list.performItemClick(row(tab, position), position, position);
        settle(tab);
    }

    /** The detail page's sound button, once the shown word's sound is ready. */
    protected View readySoundButton(int tab, int id) throws InterruptedException {
        View button = detailView(tab, id);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        return button;
    }

    /** How often MainActivity.showRateApp has asked for the in-app review flow. */
    protected static long reviewRequests() {
        // The count comes from Robolectric's captured log, so it depends on the exact tag and
        // message MainActivity logs.
        return ShadowLog.getLogsForTag("in-app review").stream().filter(log -> log.msg.equals("Start show inapp review.")).count();
    }

    protected static int resourceOf(Drawable drawable) {
        // Returns the resource id a drawable was loaded from, so icons can be compared by
        // resource.
        return shadowOf(drawable).getCreatedFromResId();
    }
}

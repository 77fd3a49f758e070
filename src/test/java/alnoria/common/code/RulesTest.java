/*
 * Pins down dictionary and sound behaviours that the app's work relies on: how lookUpWord falls
 * back from an exact match to the nearest entry, how getDetail builds its HTML, how checkDB reacts
 * to an empty dictionary, when the review request fires, and how sound requests are
 * percent-escaped. Most tests start the app through the base class's launch() and use its
 * BisObject, while the checkDB test builds a bare Activity and writes its own database files.
 */
package alnoria.common.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import en.ur.alnoria.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the jobs rest on. */
public class RulesTest extends AppTestBase {

    /**
     * Checks both the id that lookUpWord returns and the exact-match flag it writes into found[0],
     * using the input as the assertion message so that a failure names the word.
     */
    private static void assertLookup(BisObject bis, int dictType, String input, long id, boolean exact) {
        // A one-element array serves as the out parameter for the match flag.
        boolean[] found = new boolean[1];
        assertEquals(input, id, bis.lookUpWord(input, dictType, found));
        assertEquals(input, exact, found[0]);
    }

    @Test
    public void lookUpTriesWordOrderExtensionPhoneticThenTheNearestEntry() {
        launch();
        BisObject bis = main.mBisObject;
        assertLookup(bis, 0, "water", 23, true);  // Word
        assertLookup(bis, 0, "friday", 8, true);  // WordOrder of "Friday"
        assertLookup(bis, 0, "ran", 19, true);    // extension, root by Word: run
        assertLookup(bis, 0, "fridays", 8, true); // extension, root by WordOrder
        assertLookup(bis, 1, "pani", 20, true);   // Urdu has phonetics: پانی
        assertLookup(bis, 0, "pani", 17, false);  // English has too few: nearest WordOrder, rain
        assertLookup(bis, 0, "cx", 6, false);     // nearest entry: day
        assertLookup(bis, 0, "zzz", 0, false);    // nothing after it
    }

    @Test
    public void detailJoinsTheWordItsLowerCaseFormAndItsExtensionRoots() {
        launch();
        BisObject bis = main.mBisObject;
        // The test sets mCurrentWord to the entry with the same id and dictionary before each
        // getDetail call.
        bis.mCurrentWord = bis.getItemFromID(8, 0);
        assertEquals("<B><font size='+2'>Friday</font></B> <br><I>/ˈfraɪdeɪ/</I><hr>"
                + "<B>Friday</B><br><p lang='ar' dir='rtl'><i>n.</i> جمعہ؛ see also <a href=\"bword://day\">day</a></p>"
                + "<hr><br><br><br><br><br>", bis.getDetail("Friday", 0, false));

        bis.mCurrentWord = bis.getItemFromID(1, 0);
        // For an inflected form the header shows "books", but the body is the root entry "book",
        // placed after a second hr.
        assertEquals("<B><font size='+2'>books</font></B> <br><I>/bʊk/</I><hr>"
                + "<hr><B>book</B><br><p lang='ar' dir='rtl'><i>n.</i> کتاب</p>"
                + "<br><br><br><br><br>", bis.getDetail("books", 0, false));

        bis.mCurrentWord = bis.getItemFromID(8, 1);
        // In dictionary 1 the headword and the phonetic sit inside a right-to-left paragraph, and
        // the English translation follows outside it.
        assertEquals("<p lang='ar' dir='rtl'><B><font size='+2'>دل</font></B> <br><I>dil</I></p><hr>"
                + "<B><p lang='ar' dir='rtl'>دل</p></B><br><i>n.</i> heart"
                + "<br><br><br><br><br>", bis.getDetail("دل", 1, false));
        // Dictionary type 2 holds no items.
        assertEquals(0, bis.GetItemCount(2));
    }

    @Test
    public void checkFailsWhenADictionaryIsEmptyButMakesTheSoundFolders() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An en_ur.db that has the tbl_Word columns but no rows makes dictionary 0 empty, while
        // ur_en.db is copied unchanged from the bundled asset.
        SQLiteDatabase empty = SQLiteDatabase.openOrCreateDatabase(new File(activity.getFilesDir(), "en_ur.db"), null);
        empty.execSQL("create table tbl_Word (ID integer primary key, Word text, WordOrder text, Phonetic text, PhoneticOrder text)");
        empty.close();
        try (InputStream urdu = activity.getAssets().open("ur_en.db")) {
            Files.copy(urdu, new File(activity.getFilesDir(), "ur_en.db").toPath());
        }
        BisObject bis = new BisObject(activity);
        // checkDB returns false because of the empty dictionary, yet the Temp/en and Temp/ur
        // folders are still created, as the asserts below show.
        assertFalse(bis.checkDB());
        assertEquals(0, bis.GetItemCount(0));
        // The bundled Urdu dictionary holds 27 items.
        assertEquals(27, bis.GetItemCount(1));
        assertTrue(new File(activity.getFilesDir(), "Temp/en").isDirectory());
        assertTrue(new File(activity.getFilesDir(), "Temp/ur").isDirectory());
    }

    @Test
    public void fifteenthListenAlsoRequestsTheReview() throws Exception {
        launch();
        search(0, "apple");
        View sound = readySoundButton(0, R.id.sound_en_button);
        // The loop runs for i = 1 to 14, which is fourteen clicks, so the click after it is the
        // fifteenth and brings exactly one review request.
        for (int i = 1; i < 15; i++) sound.performClick();
        assertEquals(0, reviewRequests());
        sound.performClick();
        assertEquals(1, reviewRequests());
    }

    @Test
    public void soundRequestEscapesAllButPlainAsciiAsUtf8() {
        // A space becomes %20 and a literal % becomes %25; each Urdu letter is escaped byte by
        // byte in UTF-8, so four two-byte letters give eight escapes.
        assertEquals("a%20b%25c", SoundPlayer.stringByAddingPercentEscapesUsingEncoding("a b%c"));
        assertEquals("%DA%A9%D8%AA%D8%A7%D8%A8", SoundPlayer.stringByAddingPercentEscapesUsingEncoding("کتاب"));
        // The quote, angle brackets, square brackets, backslash, caret, backtick, braces and bar
        // are all escaped.
        assertEquals("%22%3C%3E%5B%5C%5D%5E%60%7B%7C%7D", SoundPlayer.stringByAddingPercentEscapesUsingEncoding("\"<>[\\]^`{|}"));
        // Unreserved characters and URL delimiters such as / ? # & = pass through unchanged.
        assertEquals("it's-ok_now.~!*()/?#&=+$,;:@", SoundPlayer.stringByAddingPercentEscapesUsingEncoding("it's-ok_now.~!*()/?#&=+$,;:@"));
    }
}

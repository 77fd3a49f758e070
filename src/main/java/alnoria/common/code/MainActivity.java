/*
 * Hosts the dictionary's tabbed screen: a ViewPager2 with swiping turned off, fed by
 * DictPagerAdapter and bound to a TabLayout whose icons are desaturated unless their tab is
 * selected. Around the pager it manages interstitial ads (load with retries, mute while showing,
 * reload after dismissal), an in-app review request, the purchase hand-off to iapManager, and a
 * double-press back exit. The lifecycle methods share state through the "MainActivity"
 * preferences. onPause stores the current tab, an encrypted purchase flag and the pause time.
 * onResume reads them back to restore the tab and the purchase state, route a pending lookup word,
 * and decide whether an ad may be shown.
 */
package alnoria.common.code;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import en.ur.alnoria.R;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends FragmentActivity {
    protected DictPagerAdapter mAdapter;
    protected ViewPager2 mViewPager;
    protected TabLayout tabLayout;
    public AudioManager audio;
    private InterstitialAd interstitial;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * Guards initializeMobileAdsSdk so that only the first call goes on to initialise the SDK,
     * even when calls race on different threads.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    public BisObject mBisObject;
    /**
     * Becomes true once an interstitial has loaded, and is cleared just before a reload that
     * follows a dismissal.
     */
    private boolean bAdReady;
    /**
     * bStopbyPopup is set when an ad loads and is cleared in onStop or at the end of onResume;
     * while it is set, onResume shows no ad. bAdmobFail records that loading gave up after its
     * retries.
     */
    public boolean bStopbyPopup, bAdmobFail;
    /**
     * Counts consecutive load failures. It is reset by a successful load and on every resume, and
     * it caps the retries in onAdFailedToLoad.
     */
    private int iAdcount;
    /**
     * The word handed to TranslateToLang1 or TranslateToLang2, read later by their UI-thread
     * runnables.
     */
    private String msSelection;
    private ReviewManager reviewManager;
    private iapManager m_iapManager = new iapManager(this);
    /**
     * Set by the first back press and cleared again one second later; a second press inside that
     * window exits.
     */
    private boolean bExitConfirming = false;

    /**
     * Mutes or unmutes the music stream. ShowFullAd mutes it before an ad, and the dismissal
     * callback unmutes it.
     */
    private void _muteSound(boolean bMute)
    {
        AudioManager amanager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // see AudioManager.STREAM_* constants
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, bMute);
    }

    /**
     * Requests an interstitial. On success it stores the ad and installs callbacks that drop the
     * reference once the ad is dismissed or fails to show. On failure it retries.
     */
    public void loadAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {

                interstitial = interstitialAd;
                Log.i("InterstitialAd", "onAdLoaded");
                // A successful load resets the failure count, so any later run of failures gets a
                // fresh set of retries.
                iAdcount = 0;
                bAdReady = true;
                bStopbyPopup = true;
                interstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the ad reference to null so you don't show the ad a second time.
                        _muteSound(false);
                        interstitial = null;
                        Log.d("InterstitialAd", "The ad was dismissed.");
                        // A new ad is requested only while Const.SHOW_AD is still true; onResume
                        // clears it when the stored state is paid.
                        if (Const.SHOW_AD) {
                            bAdReady = false;
                            loadAd();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Set the ad reference to null so you don't show the ad a second time.
                        interstitial = null;
                        Log.d("InterstitialAd", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d("InterstitialAd", "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("InterstitialAd", loadAdError.getMessage());
                interstitial = null;
                // Example: over ten retries iAdcount goes from 0 to 10. The eleventh failure in a
                // row then finds 10, stops retrying and sets bAdmobFail.
                if (iAdcount < 10) {
                    iAdcount++;
                    loadAd();
                } else {
                    bAdmobFail = true;
                }
            }
        });

    }

    /**
     * Asks the Play review API for a ReviewInfo and launches the review flow only if that request
     * succeeds; a failed request is dropped. It relies on reviewManager, so it must run after
     * onCreate.
     */
    public void showRateApp()
    {
        Log.d("in-app review", "Start show inapp review.");

        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Log.d("in-app review", "launchReviewFlow");
                Task<Void> flow = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            }
        });
    }

    private void initializeMobileAdsSdk(){
        // getAndSet returns the previous value, so every call after the first returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {}
        });

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BisObject is built and its database analysed first, because onResume reads its item
        // count and uses it to decrypt the purchase flag and to look up words.
        mBisObject = new BisObject(this);

        mBisObject.AnalyseDB();

        audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        bStopbyPopup = false;
        bAdReady = false;
        iAdcount = 0;

        setContentView(Const.GetResource(R.attr.actionBarSplitStyle));

        MobileAds.initialize(this, initializationStatus -> {});

        m_iapManager.Init();

        reviewManager = ReviewManagerFactory.create(this);

        // Ads are set up only when Const.JUST_DB is false, and an ad is loaded only when ads are
        // enabled and not paid for.
        if (!Const.JUST_DB) {

            googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());

            if (Const.SHOW_AD && !Const.PAID_FOR_AD) {
                bAdmobFail = false;
                loadAd();
            }
        }

        mViewPager = findViewById(R.id.view_pager);
        mAdapter = new DictPagerAdapter(this);
        mViewPager.setAdapter(mAdapter);
        // With swiping turned off, pages change only through tab taps or setCurrentItem. With four
        // tabs, an offscreen limit of three keeps every page alive.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setUserInputEnabled(false);

        tabLayout = findViewById(R.id.tabs);

        new TabLayoutMediator(tabLayout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            // Title and icon ids are indexed by page position and hold four entries each, so the
            // adapter must not report more than four pages.
            private  int[] idTitles = {Const.GetResource(2130968586),Const.GetResource(2130968587),Const.GetResource(2130968588),Const.GetResource(2130968589)};

            private  int[] tabIcons = {Const.GetResource(R.animator.mtrl_extended_fab_change_size_expand_motion_spec),Const.GetResource(R.animator.mtrl_extended_fab_hide_motion_spec),Const.GetResource(R.animator.mtrl_btn_unelevated_state_list_anim),Const.GetResource(R.animator.m3_extended_fab_state_list_animator)};


            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setCustomView(R.layout.custom_tab_item);
                TextView title = tab.getCustomView().findViewById(R.id.tabTitle);
                title.setText(getResources().getString(idTitles[position]));
                ImageView imageView = tab.getCustomView().findViewById(R.id.tabIcon);
                imageView.setImageResource(tabIcons[position]);
                // Tab 0 starts selected, so only the other tabs get their icons desaturated to 0.2
                // here. The selection listener below then switches icons between 1.0 and 0.2.
                if (position > 0) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0.2f);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    imageView.setColorFilter(filter);
                }
            }
        }).attach();

        // Gives the newly selected tab's icon full saturation and returns the icon of the tab
        // losing selection to 0.2, matching the starting state set in onConfigureTab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ImageView imageView = tab.getCustomView().findViewById(R.id.tabIcon);
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(1f);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                imageView.setColorFilter(filter);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ImageView imageView = tab.getCustomView().findViewById(R.id.tabIcon);
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0.2f);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                imageView.setColorFilter(filter);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Stores the word as Search_Text in the DictActivitydt1 preferences and switches to page 0.
     * The work is posted to the UI thread so that this can be called from any thread.
     */
    public void TranslateToLang1(String select_item)
    {
        msSelection = select_item;
        runOnUiThread(new Runnable() {
            @SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
            @Override
            public void run() {
                SharedPreferences.Editor editR = getSharedPreferences("DictActivitydt1", Activity.MODE_PRIVATE).edit();
                editR.putString("Search_Text", msSelection);
                editR.apply();

                if (mViewPager != null) {
                    mViewPager.setCurrentItem(0);
                }
            }
        });

    }

    public void TranslateToLang2(String select_item)
    {
        msSelection = select_item;
        runOnUiThread(new Runnable() {
            @SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
            @Override
            public void run() {
                // Same steps as TranslateToLang1, but writes to the DictActivitydt2 preferences
                // and shows page 1.
                SharedPreferences.Editor editR = getSharedPreferences("DictActivitydt2", Activity.MODE_PRIVATE).edit();
                editR.putString("Search_Text", msSelection);
                editR.apply();

                if (mViewPager != null) {
                    mViewPager.setCurrentItem(1);
                }
            }
        });

    }

    @SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
    @Override
    public void onPause() {
        super.onPause();
        // Saves only after onCreate has set up the tabs. The values written here are the ones
        // onResume reads back.
        if (tabLayout != null) {

            SharedPreferences.Editor editR = getSharedPreferences("MainActivity", Activity.MODE_PRIVATE).edit();
            editR.putInt("Current_Tab", mViewPager != null ? mViewPager.getCurrentItem() : 0);
            String sIAP;
            if (Const.PAID_FOR_AD) {
                sIAP = "enurpaid";
            }
            else {
                sIAP = "enurnot paid";
            }
            // The purchase flag is stored encrypted through BisObject. onResume decrypts it and
            // accepts only "enurpaid", ignoring case and surrounding whitespace.
            sIAP = mBisObject.AESEncrypt(sIAP);
            editR.putString("IAP", sIAP);
            // Pause_time lets onResume skip an ad when the app comes back within ten seconds.
            editR.putLong("Pause_time", System.currentTimeMillis());

            editR.apply();
        }
        if (mBisObject != null) {
            mBisObject.onPause();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (bStopbyPopup) {
            bStopbyPopup = false;
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onResume() {
        // With no BisObject, or no items in list 0, the activity finishes and starts SplashScreen
        // again after 400 ms.
        if ((mBisObject == null) || ((mBisObject.GetItemCount(0) < 1))) {
            finish();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mainIntent = new Intent(MainActivity.this, SplashScreen.class);
                    startActivity(mainIntent);
                }
            }, 400);
        }
        SharedPreferences ConfigR = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        int iCurrentTab = ConfigR.getInt("Current_Tab", 0);

        String sIAP = ConfigR.getString("IAP", "");
        // The buffer is one byte longer than the stored text. Any bytes that AESDecrypt leaves at
        // zero become NUL characters, and String.trim removes those along with whitespace.
        byte[] palinTextByte = new byte[sIAP.length() + 1];
        mBisObject.AESDecrypt(sIAP, palinTextByte);
        sIAP = "";
        try {
            sIAP = new String(palinTextByte, "UTF-8");
            sIAP = sIAP.trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A paid flag turns ads off by setting the static Const flags. Any other result leaves the
        // flags as they are.
        if (sIAP.equalsIgnoreCase("enurpaid")) {
            Const.SHOW_AD = false;
            Const.PAID_FOR_AD = true;
        }

        Log.d("Resume checking", "MainActivity Start");
        super.onResume();
        Log.d("Resume checking", "MainActivity End");

        // Each resume gives loadAd a fresh retry budget.
        iAdcount = 0;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(iCurrentTab);
        }
        if (mBisObject != null) {
            mBisObject.onResume();
        }

        // A pending Lookup_word is used only once: it is cleared with commit, a synchronous write,
        // before routing. bFound is a one-element array so that lookUpWord can report a hit. A
        // word found in neither direction still opens on the first page.
        String sWord = ConfigR.getString("Lookup_word", "");

        if ((sWord != null) && (sWord.length() > 0)) {
            SharedPreferences.Editor editR = ConfigR.edit();
            editR.putString("Lookup_word", "");
            editR.commit();
            boolean[] bFound = new boolean[1];
            mBisObject.lookUpWord(sWord, 0, bFound);  // English -> Urdu
            if (bFound[0]) {
                TranslateToLang1(sWord);
            } else {
                mBisObject.lookUpWord(sWord, 1, bFound);  // Urdu -> English
                if (bFound[0]) {
                    TranslateToLang2(sWord);
                } else {
                    TranslateToLang1(sWord);
                }

            }
        }

        long iPause_time = ConfigR.getLong("Pause_time", 0);
        long iAd_time = ConfigR.getLong("Last_FullAd_Time",0);
        long iOpenAd_time = ConfigR.getLong("Last_OpenAd_Time",0);
        long currentTime = System.currentTimeMillis();
        Date dtNow = new Date();
        long currentDate = dtNow.getTime();

        long iAd_Inteval_time = currentTime - iAd_time;
        long iOpenAd_Inteval_time = currentDate - iOpenAd_time;

        Log.d("InterstitialAd", "OpenAdInteval = " + iOpenAd_Inteval_time/1000 + " Ad_Inteval_time = " + iAd_Inteval_time/1000);

        // Example: an ad shows only when no popup stop is pending, the pause ended more than 10 s
        // ago, the last interstitial was more than 300 s ago and the last open ad more than 180 s
        // ago. With no stored times, each interval equals the current time in milliseconds, so all
        // three time checks pass.
        if (!bStopbyPopup && ((currentTime - iPause_time) > 10000) && ((iAd_Inteval_time) > 300000) && ((iOpenAd_Inteval_time) > 180000)) {
            ShowFullAd();
        }

        // Cleared here so that only the one resume right after the flag was set is exempted.
        if (bStopbyPopup) {
            bStopbyPopup=false;
        }

    }

    /**
     * Shows the loaded interstitial only while ads are enabled and not paid for. It mutes music
     * first and records Last_FullAd_Time, which onResume uses to keep at least five minutes
     * between ads.
     */
    public void ShowFullAd() {
        if (interstitial != null && Const.SHOW_AD && !Const.PAID_FOR_AD) {
            _muteSound(true);
            interstitial.show(this);
            getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putLong("Last_FullAd_Time", System.currentTimeMillis()).apply();
        }
    }


    public void CloseAdClicked(DetailFragment df){
        // Passes the calling fragment to iapManager, which was initialised in onCreate, to start
        // the purchase.
        m_iapManager.Start(df);
    }

    /**
     * Sets only PAID_FOR_AD; Const.SHOW_AD is left unchanged. ShowFullAd and the load in onCreate
     * both check PAID_FOR_AD, and the next onPause stores the paid flag in encrypted form.
     */
    public void iapCloseAdComplete(){
        Log.d("billingClient", "set flag to close ad");
        Const.PAID_FOR_AD = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the iapManager that onCreate initialised, after the base teardown.
        m_iapManager.Destroy();
    }

    /**
     * Back first shows a toast and arms bExitConfirming for one second. Example: presses at 0 s
     * and 0.6 s exit, but a second press at 1.2 s only shows the toast again. Volume keys adjust
     * the music stream with the system volume UI. Every key reports as handled.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (!bExitConfirming) {
                Toast.makeText(MainActivity.this, getResources().getString(Const.GetResource(2130968583)), Toast.LENGTH_SHORT).show();
                bExitConfirming = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bExitConfirming = false;
                    }
                }, 1000);
            } else {
                super.onKeyDown(keyCode, event);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        } else {
            super.onKeyDown(keyCode, event);
        }
        return true;
    }


}

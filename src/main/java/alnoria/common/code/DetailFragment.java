/*
 * Shows one dictionary entry as HTML in a WebView and wires the detail screen's buttons for sound,
 * favorite, share, back and closing the ad. SetupDetailFragment stores the host DictActivity and
 * its BisObject and then calls SettingControl, which onResume runs again. ShowDetail works in one
 * of two ways: once onCreateView has run, it renders the entry, loads its sound on a worker thread
 * and refreshes the favorite icon and the banner; before that, it only writes the entry to shared
 * preferences. onPause saves the entry under the same "DetailFrag" plus type-prefix keys, and
 * onResume reloads it while m_bDataChanged is false. Links in the page and calls from page
 * JavaScript through "cpjs" send words back to the activity for search or translation.
 */
package alnoria.common.code;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import en.ur.alnoria.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class DetailFragment extends Fragment {

    private static final String TAG = "Detail Fragment";
    public DictActivity mDictActivity;
    /**
     * HTML of the shown entry, null until ShowDetail runs; ShareContent and onPause skip their
     * work while it is null.
     */
    public String msDetail;
    public String msCurrentWord;
    /**
     * 0 or 1 chooses TranslateToLang1 or TranslateToLang2 when a link is followed; it is -1 when
     * restored from preferences that lack the key.
     */
    public int miCurrentWordType;
    private ClipboardManager clipboard;
    public BisObject mBisObject;
    public View RootView;
    private String msSelection;
    public SoundPlayer mSoundPlayer;
    public boolean bIsFavorite;
    // Google Mobile Ads
    private FrameLayout adContainerView;
    private AdView adView;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * Set to true once ShowDetail has rendered an entry and back to false after the entry is
     * saved; onResume restores from preferences only while it is false.
     */
    public boolean m_bDataChanged;
    /**
     * getAndSet lets MobileAds.initialize run at most once for each fragment instance.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    // Determine if the initial layout has completed.
    private AtomicBoolean initialLayoutComplete = new AtomicBoolean(false);
    /**
     * Time in epoch milliseconds of the last banner creation; starting at 0 makes the first
     * loadBanner call always pass the 180 second check.
     */
    private long m_lastBanerRefresh = 0;
    /**
     * Set in onCreateView; ShowDetail uses it to choose between rendering the entry and only
     * saving it.
     */
    private boolean m_bWindowCreated = false;

    public void SettingControl() {
        // Without the host activity or an inflated view there is nothing to wire. The method runs
        // again on each resume, and each setOnClickListener call replaces the earlier listener.
        if (mDictActivity == null || getView() == null)
            return;

        // The JavaScript handler reads this clipboard when the page passes an empty selection.
        clipboard = (ClipboardManager) mDictActivity.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        WebView contentview = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_end_material));

        if (contentview!=null){
            WebSettings webSettings = contentview.getSettings();
            // JavaScript must be enabled for the page to call the "cpjs" interface added below.
            webSettings.setJavaScriptEnabled(true);
            registerForContextMenu(contentview);

            contentview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String clComponent = "";
                    if (url.startsWith("entry://")){
                        clComponent = url.substring(8);
                    }
                    if (url.startsWith("bword://")){
                        clComponent = url.substring(8);
                    }
                    try {
                        clComponent= URLDecoder.decode(clComponent,"UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    if (clComponent.length()>0){
                        MainActivity act;
                        // Dictionary types 0 and 1 search inside this activity. Other types
                        // translate through MainActivity, by word type; a word type other than 0
                        // or 1 does nothing.
                        if (mDictActivity.mDictType == 0 || mDictActivity.mDictType == 1){
                            mDictActivity.SearchText(clComponent);
                        }
                        else {
                            act = (MainActivity) mDictActivity.getActivity();
                            if (act != null) {
                                if (miCurrentWordType == 0)
                                    act.TranslateToLang1(clComponent);
                                else if (miCurrentWordType == 1)
                                    act.TranslateToLang2(clComponent);
                            }
                        }
                    }

                    // Returning true for every URL keeps the WebView from navigating away from the
                    // entry.
                    return true;
                }
            });
            // Page scripts reach TranslateToLang1 and TranslateToLang2 under the name "cpjs".
            contentview.addJavascriptInterface(new IJavascriptHandler((MainActivity)mDictActivity.getActivity()),"cpjs");
        }

        Log.d(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersion());
        // The ad container may be missing from the layout, so loadBanner and UpdateAfterCloseAd
        // check it for null.
        adContainerView = getView().findViewById(Const.GetResource(R.dimen.abc_dialog_list_padding_bottom_no_buttons));

        if (adContainerView==null)
        {
            Log.d(TAG, "Not found ad Container ");
        }
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(mDictActivity.getActivity().getApplicationContext());

        // This button, favCB and shareCB are used without a null check, so the layout must contain
        // them; only the sound and back buttons are checked.
        Button DefAdCloseBtn = getView().findViewById(Const.GetResource(R.id.accessibility_custom_action_14));
        DefAdCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloseAdPressed(view);
            }
        });

        // Hides the ad area at once when ads are turned off or paid for.
        UpdateAfterCloseAd();

        Button b;
        // Dictionary type 1 uses a different sound button than the other types; ShowDetail and
        // VisibleSoundButton make the same choice.
        if (mDictActivity.mDictType == 1) {
            b = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_stacked_max_height));
        }
        else{
            b = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_start_material));
        }
        if (b !=null)
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSoundClick(view);
            }
        });

        ImageButton backCB = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_default_height_material));
        ImageButton favCB = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_default_padding_start_material));
        ImageButton shareCB = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_icon_vertical_padding_material));
        favCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFavoriteClick(view);
            }
        });

        // Dictionary type 3 has no favorites, so its favorite button is removed from the layout.
        if (mDictActivity.mDictType == 3){
            favCB.setVisibility(View.GONE);
        }

        // The back button is shown only in the single-panel layout.
        if (mDictActivity !=null && mDictActivity.bTwoPanel==false && backCB!=null) {
            backCB.setVisibility(View.VISIBLE);
            backCB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDictActivity.OnBackClik();
                }
            });
        }

        shareCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareContent();
            }
        });


    }

    /**
     * Must be called before ShowDetail and the click handlers, which use mDictActivity and
     * mBisObject without null checks.
     */
    public void SetupDetailFragment(DictActivity activity){
        mDictActivity = activity;
        mBisObject = mDictActivity.mBisObject;
        SettingControl();
    }

    private void loadBanner() {

        if (adContainerView == null)
            return;

        Date now = new Date();
        // On the first call m_lastBanerRefresh is 0, so diff is the whole epoch time and a banner
        // always loads.
        long diff = now.getTime()-m_lastBanerRefresh;
        // Refresh the banner at most every 180 seconds.
        if ((diff / 1000) > 180){
            m_lastBanerRefresh = now.getTime();
            // Each refresh builds a new AdView and replaces whatever the container held before.
            adView = new AdView(mDictActivity.getActivity());
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(getAdSize());

            adContainerView.removeAllViews();
            adContainerView.addView(adView);

            // Consent is gathered asynchronously and an error is only logged; the ad request below
            // is sent without waiting for the result.
            googleMobileAdsConsentManager.gatherConsent(mDictActivity.getActivity(), consentError -> {
                if (consentError != null) {
                    // Consent not obtained in current session.
                    Log.w(TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                }
            });

            Log.d("Ad banner", "Start send banner request");
            // Create an ad request.
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            // Start loading the ad in the background.
            AdRequest adRequest = adRequestBuilder.build();
            adView.loadAd(adRequest);
        }
    }


    /**
     * Initialize the Mobile Ads SDK if another thread has not already started it.
     */
    private void initializeMobileAdsSdk() {
        // Only the first caller sees false; every later call returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(mDictActivity.getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    /**
     * Gives an anchored adaptive size that fits the container width, converted from pixels to
     * density-independent units. For example, 1080 px at density 2.75 gives 392.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = mDictActivity.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mDictActivity.getActivity(), adWidth);
    }


    /**
     * Resets the favorite flag and marks the window as created, so from then on ShowDetail renders
     * entries instead of only saving them.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        RootView = inflater.inflate(Const.GetResource(R.attr.actionBarDivider), container, false);
        bIsFavorite = false;
        m_bWindowCreated = true;
        return RootView;
    }

    /**
     * Falls back to the inflated RootView while the fragment has no attached view, so the lookups
     * in other methods still find their views.
     */
    @Override
    public View getView() {
        // If the fragment is currently associated with an activity, its view will be returned.
        // Otherwise the root view that was inflated in onCreateView will be returned.

        View v = super.getView();
        return v==null?RootView:v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDictActivity!=null){
            if (msDetail==null)
                return;
            SharedPreferences.Editor editor = mDictActivity.getActivity().getSharedPreferences("DetailFrag" + mDictActivity.getTypePrefix(), Context.MODE_PRIVATE).edit();
            editor.putString("Detail", msDetail);
            editor.putString("Word", msCurrentWord);
            editor.putInt("WordType", miCurrentWordType);
            editor.apply();
            m_bDataChanged = false;
        }
    }

    @Override
    public void onResume() {
        Log.d("Resume checking", "DetailFragment Start");
        super.onResume();
        Log.d("Resume checking", "DetailFragment End");
        // Re-wires the controls first, because ShowDetail below relies on them.
        SettingControl();
        if (m_bDataChanged==false) {
            if (mDictActivity!=null){
                SharedPreferences settings = mDictActivity.getActivity().getSharedPreferences("DetailFrag" + mDictActivity.getTypePrefix(), Context.MODE_PRIVATE);
                String sDetail = settings.getString("Detail", "");
                String sWord = settings.getString("Word", "");
                // -1 marks a missing word type; an empty saved detail skips the restore entirely.
                int iWordType = settings.getInt("WordType", -1);
                if (sDetail.length()>0)
                    ShowDetail(sDetail,sWord,iWordType);
            }

        }
    }

    /**
     * Shares the entry as plain text. <br> and <hr> are swapped for placeholders before
     * Html.fromHtml strips the tags, then turned into newlines; for example "a<br>b" becomes
     * "a@br@b" and then "a\nb". Only these exact lowercase tags are handled this way.
     */
    protected void ShareContent() {
        if (msDetail == null ||msDetail.isEmpty())
            return;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, msCurrentWord + ":");
        String strContent = msDetail.replace("<br>", "@br@");
        strContent = strContent.replace("<hr>", "@hr@");
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(strContent).toString().replace("@br@", "\n").replace("@hr@","\n"));
        ((MainActivity)mDictActivity.getActivity()).bStopbyPopup = true;
        startActivity(Intent.createChooser(sendIntent, mDictActivity.getResources().getString(Const.GetResource(androidx.work.R.bool.enable_system_job_service_default))));
    }

    /**
     * Toggles the local flag and swaps the icon at once. After 100 ms it saves the new state
     * through the history helper and asks the activity to refresh the favorite status.
     */
    public void onFavoriteClick(View view) {
        bIsFavorite = !bIsFavorite;
        ImageButton icon = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_default_padding_start_material));
        if (bIsFavorite == false) {
            icon.setBackgroundResource(Const.GetResource(R.animator.mtrl_btn_state_list_anim));
        } else {
            icon.setBackgroundResource(Const.GetResource(R.animator.m3_extended_fab_state_list_animator));
        }
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SetFavoriteInfo();
                mDictActivity.RefreshFavoriteStatus();
            }
        }, 100);
    }

    /**
     * Needs mSoundPlayer, which ShowDetail creates; ShowDetail hides the sound button and
     * VisibleSoundButton shows it again.
     */
    public void onSoundClick(View view) {

            mSoundPlayer.playSound();
            mBisObject.UpListenCount();

    }

    /**
     * Saves the flag for mBisObject.mCurrentWord, not for msCurrentWord: it removes the word when
     * the flag is false and adds it otherwise.
     */
    public void SetFavoriteInfo() {
        if (mBisObject==null || mBisObject.mCurrentWord == null)
            return;

        if (bIsFavorite==false) {
            mBisObject.mHisHelper.RemoveFavorite(mBisObject.mCurrentWord.getWord(), mBisObject.mCurrentWord.iDictType);
            return;
        }
        mBisObject.mHisHelper.AddFavorite(mBisObject.mCurrentWord.getWord(), mBisObject.mCurrentWord.iDictType);
    }

    /**
     * Reads the saved favorite state of the current word and sets both the icon and bIsFavorite to
     * match, so later toggles start from the saved value.
     */
    public void RefreshFavoriteStatus() {

        if (mBisObject==null || mBisObject.mCurrentWord == null)
            return;
        ImageButton icon = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_default_padding_start_material));
        if (mBisObject.isFavorite(mBisObject.mCurrentWord.getWord(), mBisObject.mCurrentWord.iDictType)==false) {
            icon.setBackgroundResource(Const.GetResource(R.animator.mtrl_btn_state_list_anim));
            bIsFavorite = false;
        } else {
            icon.setBackgroundResource(Const.GetResource(R.animator.m3_extended_fab_state_list_animator));
            bIsFavorite = true;
        }

    }


    public void ShowDetail(String detail, String word, int wordType) {
        msDetail = detail;
        msCurrentWord = word;
        miCurrentWordType = wordType;
        // Before onCreateView has run, the else branch saves the entry for onResume to show later.
        if (m_bWindowCreated==true) {
            // Hides the soft keyboard so the entry is not covered by it.
            InputMethodManager imm =(InputMethodManager) mDictActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            WebView contentview = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_end_material));
            if (contentview!=null){
                contentview.loadDataWithBaseURL(null,msDetail, "text/html", "UTF-8",null);
                // Scrolls to the top so a new entry does not keep the previous scroll position.
                contentview.scrollTo(0,0);
            }
            m_bDataChanged = true;

            Button b;
            if (mDictActivity.mDictType == 1) {
                b = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_stacked_max_height));
            }
            else{
                b = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_start_material));
            }
            // The sound button stays hidden until VisibleSoundButton is called.
            if (b !=null)
                b.setVisibility(View.GONE);

            // After 100 ms, sound loading runs on a new thread so it does not block the UI thread;
            // the SoundPlayer is created once and reused. The favorite refresh stays on the UI
            // thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            if (mSoundPlayer == null)
                                mSoundPlayer = new SoundPlayer(DetailFragment.this);
                            if (mSoundPlayer != null) {
                                mSoundPlayer.startLoadSound(msCurrentWord, miCurrentWordType);
                            }
                        }
                    };
                    t.start();
                    RefreshFavoriteStatus();
                }
            }, 100);
            // May replace the banner, limited by the 180 second interval in loadBanner.
            ChangeAd();
        }
        else{
            SharedPreferences.Editor editor = mDictActivity.getActivity().getSharedPreferences("DetailFrag" + mDictActivity.getTypePrefix(), Context.MODE_PRIVATE).edit();
            editor.putString("Detail", msDetail);
            editor.putString("Word", msCurrentWord);
            editor.putInt("WordType", miCurrentWordType);
            editor.apply();
            m_bDataChanged = false;
        }

    }

    /**
     * Picks the sound button the same way SettingControl does and shows it if it exists.
     */
    public void VisibleSoundButton() {
        Button b;
        if (mDictActivity.mDictType == 1) {
            b = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_stacked_max_height));
        }
        else{
            b = getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_start_material));
        }
        if (b !=null)
            b.setVisibility(View.VISIBLE);
    }

    public void UpdateAfterCloseAd() {
        Button DefAdCloseBtn = getView().findViewById(Const.GetResource(R.id.accessibility_custom_action_14));
        // When ads are enabled and not paid for, nothing changes. Otherwise the ad area and its
        // close button are hidden, but only when the container exists.
        if (Const.SHOW_AD && Const.PAID_FOR_AD==false){
        } else{
            if (adContainerView != null){
                adContainerView.setVisibility(View.GONE);
                DefAdCloseBtn.setVisibility(View.GONE);
            }
        }
    }
    public void ChangeAd() {
        // A banner is requested only when ads are enabled, not paid for and JUST_DB is false.
        if (Const.SHOW_AD && Const.PAID_FOR_AD==false && Const.JUST_DB == false){
            loadBanner();
        }
    }


    public void CloseAdPressed(View view) {
        Log.e("Activity", "Pressed on Close Ad button");
        ((MainActivity)mDictActivity.getActivity()).CloseAdClicked(this);
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, so the local search is
     * posted to the UI thread.
     */
    final class IJavascriptHandler {
        MainActivity mMainActivity;

        IJavascriptHandler(MainActivity mainActivity) {
            mMainActivity = mainActivity;
        }

        @JavascriptInterface
        public void TranslateToLang1(String s) {
            // An empty selection falls back to the clipboard text; with no text there, the call
            // does nothing.
            if (s==null ||s.length()==0){
                s = clipboard.hasText() ? clipboard.getText().toString() : null;
            }

            Log.d("selection data", String.valueOf(s));
            if (s == null || s.isEmpty())
                return;

            if (mDictActivity.mDictType == 0){
                // The shared field carries the string to the runnable and is read when the
                // runnable runs, so a later call can overwrite it first.
                msSelection = s;
                mDictActivity.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mDictActivity.SearchText(msSelection);
                    }
                });
            }
            else
            {
                // Other dictionary types hand the text to the main activity when it is known.
                if (mMainActivity!=null)
                    mMainActivity.TranslateToLang1(s);
            }

        }

        @JavascriptInterface
        public void TranslateToLang2(String s) {
            if (s==null ||s.length()==0){
                s = clipboard.hasText() ? clipboard.getText().toString() : null;
            }
            Log.d("selection data", String.valueOf(s));
            if (s==null || s.length()==0)
                return;

            // Same as TranslateToLang1, except that dictionary type 1 is the one that searches
            // locally.
            if (mDictActivity.mDictType == 1){
                msSelection = s;
                mDictActivity.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mDictActivity.SearchText(msSelection);
                    }
                });
            }
            else
            {
                if (mMainActivity!=null)
                    mMainActivity.TranslateToLang2(s);
            }

        }
    }
}

/*
 * Hosts a dictionary screen made of a list fragment and a detail fragment. They sit side by side
 * when the inflated layout already holds the list fragment, and otherwise become the two pages of
 * a ViewPager2. onCreateView reads the dictionary type from the "TYPE" argument and takes the
 * BisObject and AudioManager from the MainActivity host. It then passes itself to both child
 * fragments through their setup methods. Searches and item selections fetch detail from BisObject,
 * update the list's edit box and the detail fragment, and in single-panel mode switch pages. The
 * current page and a pending search text live in SharedPreferences named from the type prefix.
 */
package alnoria.common.code;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import en.ur.alnoria.R;

public class DictActivity extends Fragment {

	DetailFragment mDetailFragment;
	ListFragment mListFragment;
	BisObject mBisObject;
	/**
	 * True when the layout supplies both panels; every pager branch below depends on it, and
	 * onCreateView overwrites the constructor's value.
	 */
	boolean bTwoPanel;
	/**
	 * Selects the preference suffix in getTypePrefix; the adapter also removes items from history
	 * for 2 and from favorites for 3.
	 */
	int mDictType;
	AudioManager audio;
	private ClipboardManager clipboard;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager2 mViewPager;

    public DictActivity() {
        // Empty constructor required for fragment subclasses
    	bTwoPanel = true;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();

        // The host must be a MainActivity, or this cast throws.
        MainActivity mainActivity = (MainActivity) getActivity();
		// getArguments() must be non-null; a missing "TYPE" key yields 0.
		mDictType = args.getInt("TYPE");
		mBisObject = mainActivity.mBisObject;
		audio = mainActivity.audio;

		View rootView = inflater.inflate(Const.GetResource(R.attr.actionBarTabTextStyle), container, false);

		// Two-panel mode is chosen only when the child fragment manager already holds a fragment
		// under the list id, that is, when the inflated layout declared it.
		if (getChildFragmentManager().findFragmentById(Const.GetResource(R.dimen.abc_action_bar_subtitle_bottom_margin_material)) == null) bTwoPanel = false;
		else bTwoPanel = true;

		if (bTwoPanel == false){
			// Single panel mode, go ahead and create the fragments, and set up the ViewPager
			if (mListFragment == null) mListFragment = new ListFragment();
			if (mDetailFragment == null) mDetailFragment = new DetailFragment();

			mSectionsPagerAdapter = new SectionsPagerAdapter(this);
			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager2) rootView.findViewById(Const.GetResource(R.dimen.abc_action_bar_stacked_tab_max_width));
			mViewPager.setAdapter(mSectionsPagerAdapter);
		}
		else {
			// Dual panel mode, take the fragments from the layout.
			if (mListFragment == null) mListFragment = (ListFragment) getChildFragmentManager().findFragmentById(Const.GetResource(R.dimen.abc_action_bar_subtitle_bottom_margin_material));
			// Both ids must map to a ListFragment and a DetailFragment, or these casts throw.
			if (mDetailFragment == null) mDetailFragment = (DetailFragment) getChildFragmentManager().findFragmentById(Const.GetResource(R.dimen.abc_action_bar_subtitle_top_margin_material));
		}

		// The null checks cover a two-panel layout that lacks one of the two fragments.
		if(mListFragment != null) mListFragment.SetupListFragment(this);
		if(mDetailFragment != null) mDetailFragment.SetupDetailFragment(this);

		return rootView;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)	{
	    super.onViewCreated(v, savedInstanceState);
	}

	/**
	 * A {@link FragmentStateAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentStateAdapter {

		public SectionsPagerAdapter(Fragment fragment) {
			super(fragment);
		}

		@Override
		public Fragment createFragment(int position) {
			// Position 0 is the list and 1 is the detail; any other position also returns the
			// detail, though getItemCount limits pages to two.
			if (position == 0) return mListFragment;
			else if(position == 1) return mDetailFragment;
			else return mDetailFragment;
		}

		@Override
		public int getItemCount() {
			return 2;
		}

	}

	/**
	 * Maps mDictType to a preference-file suffix: type 2 gives "DictActivityhs". An unlisted type
	 * gives "", so all such types share the file "DictActivity".
	 */
	public String getTypePrefix() {
		String sPrefix = "";
		switch(mDictType){
		case 0: sPrefix = "dt1"; break;
		case 1: sPrefix = "dt2"; break;
		case 2: sPrefix = "hs"; break;
		case 3: sPrefix = "fv"; break;
		}
		return sPrefix;
	}

	@Override
	public void onPause() {
		super.onPause(); 
		// Only single-panel mode has a page index to save; commit writes it before returning.
		if(bTwoPanel == false && mViewPager != null){
			SharedPreferences settings = getActivity().getSharedPreferences("DictActivity" + getTypePrefix() , Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("Current_Page", mViewPager.getCurrentItem());
			editor.commit();
		}
	}

	/**
	 * Holds the pending text that the delayed Runnable reads; a second resume before the delay
	 * ends replaces it.
	 */
	public String msSelection = "";

	@Override
	public void onResume() {
		Log.d("Resume checking", "DictActivity Start");
		super.onResume();
		Log.d("Resume checking", "DictActivity End");

		// Restores the saved page without animation, defaulting to page 0, the list.
		if(bTwoPanel == false){
			SharedPreferences settings = getActivity().getSharedPreferences("DictActivity" + getTypePrefix() , Context.MODE_PRIVATE);
			int iIndex = settings.getInt("Current_Page", 0);
			mViewPager.setCurrentItem(iIndex, false);
		}

		SharedPreferences settings = getActivity().getSharedPreferences("DictActivity" + getTypePrefix() , Context.MODE_PRIVATE);
		// A non-empty "Search_Text" is consumed once: it is cleared and committed first so a later
		// resume does not search again. Then it runs through SearchText 100 ms later on a Handler.
		String sMessage = settings.getString("Search_Text", "");
		if (sMessage != null && sMessage.length() > 0) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("Search_Text","");
			editor.commit();

			msSelection = sMessage;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				    SearchText(msSelection);
				}
			}, 100);
		}
	}

	/**
	 * In single-panel mode this moves to the detail page first. After the detail lookup it reads
	 * the word and its dictionary type from mBisObject.mCurrentWord and passes them to both
	 * fragments.
	 */
	public void showDetailForItem(int iWordID){

		if(bTwoPanel == false) {
			if(mViewPager != null) mViewPager.setCurrentItem(1, true);
		}

		String sDetail = mBisObject.getDetailOfPosition(iWordID, mDictType);
		String sSelection = mBisObject.mCurrentWord.getWord();

		mListFragment.UpdateEditBox(sSelection, true);

		mDetailFragment.ShowDetail(sDetail, sSelection, mBisObject.mCurrentWord.iDictType);
	}

	/**
	 * Input is lowercased, so "Apple" is looked up as "apple"; empty input does nothing.
	 * lookUpWord reports an exact match through the one-element array, and the returned ID becomes
	 * the list position.
	 */
	public void SearchText(String sMsg) {
		if (mBisObject == null) return;

		String sSelection = sMsg.toLowerCase();

		if (sSelection.length() == 0) return;

		boolean[] bIsExactFound = new boolean[1];
		long lID = mBisObject.lookUpWord(sSelection,mDictType,bIsExactFound);
		mListFragment.UpdateEditBox(sSelection, true);
		// getView() is non-null only once the view exists, so this must not run before
		// onCreateView.
		ListView mListView = getView().findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
		if(mListView != null) mListView.setSelection((int)lID);
		// An exact match shows its detail and opens the detail page; otherwise only the list
		// scrolls and the list page is shown.
		if(bIsExactFound[0] == true){
			String sDetail = mBisObject.getDetailOfPosition((int)lID, mDictType);
			sSelection = mBisObject.mCurrentWord.getWord();
			mDetailFragment.ShowDetail(sDetail, sSelection, mBisObject.mCurrentWord.iDictType);

			if(bTwoPanel == false)
				if(mViewPager != null) mViewPager.setCurrentItem(1, true);
		}
		else{
			if(bTwoPanel == false)
				if(mViewPager != null) mViewPager.setCurrentItem(0, true);
		}
	}

	public void RefreshFavoriteStatus() {
		if(mListFragment != null) mListFragment.RefreshIconsStatus();
	}

	/**
	 * Back moves from the detail page to the list in single-panel mode; in every other state it
	 * does nothing.
	 */
	public void OnBackClik() {
		if(bTwoPanel == false){
			if(mViewPager != null){
				if(mViewPager.getCurrentItem() == 1) mViewPager.setCurrentItem(0, true);
			}
		}
	}

}

/*
 * Feeds the main screen's ViewPager2 a fixed number of pages, each a new DictActivity fragment
 * told its position through a "TYPE" argument.
 */
package alnoria.common.code;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * The four pages of the main screen: 0 English-Urdu, 1 Urdu-English, 2 history, 3 favourites.
 */
public class DictPagerAdapter extends FragmentStateAdapter {

    public DictPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        DictActivity fragment = new DictActivity();
        Bundle args = new Bundle();
        // Arguments set here survive the fragment being recreated, so the page can read its type
        // again later.
        args.putInt("TYPE", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return 4;
    }
}

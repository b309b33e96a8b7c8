package net.bralelor.mywotbrowser.mywot;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/*
pages of the start screen, taken from the caller's list; the caller adds or removes pages in that
list and then calls notifyDataSetChanged
 */
public class StartPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments;

    public StartPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so a page replaced in the list is shown.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}

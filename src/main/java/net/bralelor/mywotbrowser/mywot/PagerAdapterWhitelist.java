/*
 * Supplies two whitelist pages to a tab view, building a new fragment whenever the pager asks for
 * a position.
 */
package net.bralelor.mywotbrowser.mywot;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import net.bralelor.mywotbrowser.fragment.WhiteListFragment;
import net.bralelor.mywotbrowser.fragment.WhiteListScriptFragment;

/*
tabs for the domain whitelist and the script whitelist
 */
public class PagerAdapterWhitelist extends FragmentStatePagerAdapter {
    private int mNumOfTabs;

    public PagerAdapterWhitelist(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        switch (position) {
            case 0:
                f = new WhiteListFragment();
                break;
            case 1:
                f = new WhiteListScriptFragment();
                break;
        }
        return f;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}

/*
 * Supplies the pages of the settings screen to a view pager: position 0 builds the browser
 * settings, 1 the MyWOT settings and 2 the about page, each as a new fragment on every call. The
 * number of tabs is not taken from the switch but given by the caller.
 */
package net.bralelor.mywotbrowser.mywot;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import net.bralelor.mywotbrowser.fragment.AboutFragment;
import net.bralelor.mywotbrowser.fragment.SettingsBrowserFragment;
import net.bralelor.mywotbrowser.fragment.SettingsWOTFragment;

/*
tabs for the browser settings, the MyWOT settings and the about page
 */
public class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Sets how many positions the pager asks for; only 0, 1 and 2 have a page here, and any other
     * position gives null.
     */
    private int mNumOfTabs;

    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        switch (position) {
            case 0:
                f = new SettingsBrowserFragment();
                break;
            case 1:
                f = new SettingsWOTFragment();
                break;
            case 2:
                f = new AboutFragment();
                break;
        }
        return f;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}

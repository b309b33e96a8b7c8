/*
 * Supplies the pages of a tab view, one JavascriptFragment per console message type, with the tab
 * count fixed at construction.
 */
package net.bralelor.mywotbrowser.mywot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import net.bralelor.mywotbrowser.fragment.JavascriptFragment;

/*
one JavascriptFragment tab per console message type
 */
public class PagerAdapterJavascript extends FragmentStatePagerAdapter {
    private int mNumOfTabs;

    public PagerAdapterJavascript(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        JavascriptFragment f = new JavascriptFragment();
        Bundle args = new Bundle();
        switch (position) {
            case 0:
                args.putString("type", "Log");
                break;
            case 1:
                args.putString("type", "Info");
                break;
            case 2:
                args.putString("type", "Warn");
                break;
            case 3:
                args.putString("type", "Error");
                break;
            default:
                args.putString("type", "Log");
                break;
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}

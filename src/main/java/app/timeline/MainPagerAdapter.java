/*
 * Supplies the three main tab fragments to a ViewPager and remembers which one is on screen.
 * getItem builds a fresh TimeLine, ContactsFragment or AppListFragment for positions 0, 1 and 2,
 * and titles gives the tab labels, so it must hold at least pageCount entries.
 */
package app.timeline;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import io.evravio.fragments.TimeLine;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    CharSequence[] titles = null;
    int pageCount = 0;
    private Fragment currentFragment;

    public MainPagerAdapter(FragmentManager fm, CharSequence[] titles, int mNumOfTabs) {
        super(fm);
        this.titles = titles;
        this.pageCount = mNumOfTabs;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new TimeLine();
                break;

            case 1:
                fragment = new ContactsFragment();
                break;
            case 2:
                fragment = new AppListFragment();
                break;

        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the ViewPager treat every page as gone on
        // notifyDataSetChanged, so all pages are destroyed and rebuilt through getItem.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }


    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // setPrimaryItem runs many times for the same page, so currentFragment is reassigned only
        // when the shown page changes.
        if (getCurrentFragment() != object) {
            currentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }


}

package io.zalderel.droid.beacon.ui.home;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.ui.home.chats.ChatsFragment;
import io.zalderel.droid.beacon.ui.home.feed.FeedFragment;
import io.zalderel.droid.beacon.ui.home.map.MapFragment;

import java.lang.ref.WeakReference;

/**
 * Describes a FragmentStatePagerAdapter that manages all the tab fragments of the home screen.
 */
public class HomePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds references to all the tabs that are instantiated, so that other classes can check the
     * instantiated instance of the required tab.
     */
    private final SparseArray<WeakReference<Fragment>> instantiatedfragments = new SparseArray<>();

    /**
     * These indices must match the cases in getItem and the order of TAB_ICONS.
     */
    public static final int TAB_INDEX_MAP = 0;
    public static final int TAB_INDEX_FEED = 1;
    public static final int TAB_INDEX_CHATS = 2;


    public HomePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public static final int[] TAB_ICONS =
        {R.drawable.ic_map, R.drawable.ic_notifications, R.drawable.ic_chat};

    /**
     * The page count follows TAB_ICONS, which is 3 here. A new icon without a matching getItem
     * case throws IllegalArgumentException.
     */
    private static final int TOTAL_PAGES =TAB_ICONS.length;


    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case TAB_INDEX_MAP:
                return MapFragment.newInstance();
            case TAB_INDEX_FEED:
                return FeedFragment.newInstance();
            case TAB_INDEX_CHATS:
                return ChatsFragment.newInstance();
            default:
                throw new IllegalArgumentException("tab " + position + " doesn't exist");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a fragment it already holds or a new one from getItem. Recording
        // here covers both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // A weak reference, so holding it here does not keep a destroyed fragment alive.
        instantiatedfragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before super runs, so getFragment stops returning a page that is
        // being destroyed.
        instantiatedfragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return TOTAL_PAGES;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    /**
     * Returns the instantiated fragment defined by the index, <code>null</code> if not created
     * yet. This is useful to communicate with fragments in the ViewPager directly.
     *
     * @param index position in the ViewPager in the range [0, {@link HomePagerAdapter#getCount()}).
     */
    public Fragment getFragment(int index) {
        // Returns null if the page was never created or has been destroyed. It also returns null
        // once the fragment has been garbage collected.
        WeakReference<Fragment> weakRefFragment = instantiatedfragments.get(index);
        if (weakRefFragment != null) {
            // the instantiated fragment should be here, and the reference may have been cleared.
            return weakRefFragment.get();
        }
        return null;
    }
}

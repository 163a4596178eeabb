package com.ixveto.vpn2share;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixveto.vpn2share.fragments.Client;
import com.ixveto.vpn2share.fragments.Server;

/**
 * Pages of the main ViewPager, in the order of the tabs: Client, then Server.
 */
public class SectionAdapter extends FragmentPagerAdapter {

    public SectionAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new Client();
        return new Server();
    }

    @Override
    public int getCount() {
        return 2;
    }
}

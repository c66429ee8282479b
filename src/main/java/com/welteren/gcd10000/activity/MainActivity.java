/*
 * Hosts a bottom tab bar of four image/text pairs that switches fragments inside one container,
 * and lets other screens refresh two of those fragments. onCreate builds the tab views, marks the
 * first tab selected and attaches only the home fragment; onTabClick then maps a tapped tab to an
 * index into the fragments array and hides the old fragment while showing or lazily adding the new
 * one. historyTabIndex and currentIndex are the shared state tying the tab highlight to the
 * visible fragment.
 */
package com.welteren.gcd10000.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.fragment.AlbumFragment;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.fragment.MyFragment;
import com.welteren.gcd10000.fragment.PlaybackFragment;
import com.welteren.gcd10000.fragment.VideoFragment;
import com.welteren.gcd10000.global.FList;

public class MainActivity extends FragmentActivity {

    /**
     * Index of the tab currently shown; onTabClick compares it with currentIndex to decide whether
     * a fragment transaction is needed and then copies currentIndex into it.
     */
    private int historyTabIndex = 0;
    public int currentIndex = 0;
    private ImageView[] iv_tabHosts;
    private TextView[] tv_tabHosts;
    private Fragment[] fragments;
    private HomeFragment homeFragment;
    private AlbumFragment albumFragment;
    private MyFragment myFragment;
    private VideoFragment videoFragment;
    private PlaybackFragment playbackFragment;
    private FragmentTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
    }

    private void initView() {
        iv_tabHosts = new ImageView[] { (ImageView) findViewById(R.id.iv_tab_home),
                (ImageView) findViewById(R.id.iv_tab_album),
                (ImageView) findViewById(R.id.iv_tab_video),
                (ImageView) findViewById(R.id.iv_tab_my)
                };
        tv_tabHosts = new TextView[] {(TextView) findViewById(R.id.tv_tab_home),
                (TextView) findViewById(R.id.tv_tab_album),
                (TextView) findViewById(R.id.tv_tab_video),
                (TextView) findViewById(R.id.tv_tab_my)
        };
        // Index 0 at start, so the first entry of each tab array starts highlighted, matching the
        // home fragment that initFragment attaches.
        iv_tabHosts[historyTabIndex].setSelected(true);
        tv_tabHosts[historyTabIndex].setSelected(true);
        initFragment();
    }

    private void initFragment() {
        homeFragment = new HomeFragment();
        albumFragment = new AlbumFragment();
        videoFragment = new VideoFragment();
        myFragment = new MyFragment();
        playbackFragment = new PlaybackFragment();

        // Array position must match the tab index set in onTabClick (0 to 3), because onTabClick
        // indexes this array with currentIndex.
        fragments = new Fragment[] { homeFragment, albumFragment,playbackFragment, myFragment };
        transaction = getSupportFragmentManager().beginTransaction();
        // Only this fragment is attached up front; the others are added on their first selection
        // in onTabClick.
        transaction.add(R.id.rl_frag_container, homeFragment, getString(R.string.home)).show(homeFragment).commit();
    }

    public void onTabClick(View v) {
        switch (v.getId()) {
          // Tapping the home tab also calls FList.updateOnlineState, even when home is already
          // showing.
          case R.id.ll_tab_home:  { currentIndex = 0; FList.getInstance().updateOnlineState();}  break;
          case R.id.ll_tab_album: { currentIndex = 1; } break;
          case R.id.ll_tab_video: { currentIndex = 2; }  break;
          case R.id.ll_tab_my:    { currentIndex = 3; } break;
        }

        // Tapping the already active tab, or a view whose id matches no case, leaves currentIndex
        // unchanged and skips the transaction. Fragments are hidden rather than removed, so a
        // fragment visited before keeps its state and is only added once, guarded by isAdded.
        if(historyTabIndex!=currentIndex){
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragments[historyTabIndex]);
            if (!fragments[currentIndex].isAdded()) {
                transaction.add(R.id.rl_frag_container, fragments[currentIndex]);

            }
            transaction.show(fragments[currentIndex]).commit();
        }

        // The old tab is cleared before the new one is set, so a tap on the current tab ends
        // selected.
        iv_tabHosts[historyTabIndex].setSelected(false);
        tv_tabHosts[historyTabIndex].setSelected(false);
        iv_tabHosts[currentIndex].setSelected(true);
        tv_tabHosts[currentIndex].setSelected(true);
        historyTabIndex = currentIndex;
    }

    /**
     * Reloads the album and playback lists with arguments 0 and 10, but only for fragments already
     * attached; a fragment never opened is skipped by the isAdded check.
     */
    public void reflush(){
         if(albumFragment!=null&&albumFragment.isAdded())
              albumFragment.loadDevInfo(0, 10);
        if(playbackFragment!=null&&playbackFragment.isAdded())
            playbackFragment.loadVideoInfo(0, 10);
    }
}

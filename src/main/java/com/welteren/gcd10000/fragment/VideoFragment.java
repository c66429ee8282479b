package com.welteren.gcd10000.fragment;

import android.support.v4.app.Fragment;

/**
 * The video tab's page; MainActivity creates it, and the playback page stands in its tab.
 */
public class VideoFragment extends Fragment {
}

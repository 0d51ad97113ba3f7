/*
 * Holds a two-page pager: the list of playlists, and the tracks of one playlist. The list page
 * calls openPlaylist, which loads a playlist into the tracks page and switches to it. The list is
 * reloaded whenever this tab becomes visible or the add-to-playlist screen returns successfully.
 */
package com.lanlevan.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cloudmusicplayer.lanlevan.R;
import com.util.HackViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlist tab. Page 0 lists the playlists, page 1 shows the tracks of the one opened; both pages
 * are PlaybackListeners for MainFragment.dispatchToPage.
 */
public class PlaylistFragment extends Fragment {
	public List<Fragment> fragments = null;
	public HackViewPager pager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.playlist, container, false);

		// Made once: when the view is built again, the pager re-attaches the pages it already holds.
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();
			fragments.add(new PlaylistListFragment());
			fragments.add(new PlaylistTracksFragment());
		}

		pager = (HackViewPager) rootView.findViewById(R.id.playlist_pager);
		pager.setSlipping(false);
		// getChildFragmentManager nests the pages under this fragment, which lets the list page
		// reach it through getParentFragment.
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		});
		return rootView;
	}

	public void openPlaylist(String name) {
		((PlaylistTracksFragment) fragments.get(1)).showPlaylist(name);
		pager.setCurrentItem(1);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before onCreateView has built the pages, hence the null check.
		if (isVisibleToUser && fragments != null) {
			((PlaylistListFragment) fragments.get(0)).reloadPlaylists();
		}
	}

	/** A playlist made through the add-to-playlist screen (request code 2, forwarded by MainFragment). */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			((PlaylistListFragment) fragments.get(0)).reloadPlaylists();
		}
	}
}

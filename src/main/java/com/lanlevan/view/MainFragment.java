/*
 * Hosts a view pager of six child pages (search, genres, local, recent, favorites, playlists) with
 * a row of tab labels, and routes playback-state updates to whichever page is showing. setupPager
 * fixes the page order, and that list index is what tab tags, tab colors, dispatchToPage,
 * onActivityResult and the local page's visibility check rely on. When this fragment becomes
 * visible it registers itself as PlaybackService.currentPage and pushes the current
 * playing-or-paused status to the visible page.
 */
package com.lanlevan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.musicplayer.PlaybackService;
import com.util.HackViewPager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class MainFragment extends Fragment implements View.OnClickListener{
	public List<Fragment> fragments=null;
	public HackViewPager pager;

	TextView genresTab = null;
	TextView searchTab = null;
	TextView recentTab = null;
	TextView favoriteTab = null;
	TextView localTab = null;
	TextView playlistTab = null;
	
	private int currentTab=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container,false);
		
		genresTab = (TextView)view.findViewById(R.id.genres);
		genresTab.setOnClickListener(this);
		searchTab = (TextView)view.findViewById(R.id.search);
		searchTab.setOnClickListener(this);
		
		recentTab = (TextView)view.findViewById(R.id.recent);
		recentTab.setOnClickListener(this);
		
		localTab = (TextView)view.findViewById(R.id.local);
		localTab.setOnClickListener(this);
		
		favoriteTab = (TextView)view.findViewById(R.id.favorite);
		favoriteTab.setOnClickListener(this);
		
		playlistTab = (TextView)view.findViewById(R.id.playlist);
		playlistTab.setOnClickListener(this);
		
		pager = (HackViewPager)view.findViewById(R.id.viewPager);
		setupPager();
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}
	
	private void setupPager() {
		// The pager opens on index 1, the genre page, not the search page at index 0.
		currentTab = 1;
		
		// Order matters: indices 0 to 5 are hard-coded in dispatchToPage, onActivityResult and
		// updateTabColors, and LocalFragment tests for index 2.
		fragments = new ArrayList<Fragment>();
		fragments.add(new SearchFragment());
		fragments.add(new GenreFragment());
		fragments.add(new LocalFragment());
		fragments.add(new RecentFragment());
		fragments.add(new FavoriteFragment());
		fragments.add(new PlaylistFragment());
		
		pager.setSlipping(false);
		pager.setOnPageChangeListener(new PageChangeListener());
		pager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));
		pager.setCurrentItem(currentTab);
		updateTabColors(currentTab);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful result for request code 2 is forwarded, and always to the playlist
		// page at index 5.
		if(resultCode==Activity.RESULT_OK && requestCode==2){
			fragments.get(5).onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
			PlaybackService.currentPage=this;
			// setUserVisibleHint can arrive before onCreateView has built the list, hence the null
			// and empty checks; the status is 1 when the player is playing or paused and 0
			// otherwise.
			if(fragments!=null && !fragments.isEmpty() && PlaybackService.player!=null)
				dispatchToPage(PlaybackService.player.isPlaying() || PlaybackService.player.isPaused() ? 1 : 0);
		}	
	}	

	private class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat each page as changed whenever the adapter is
			// notified, so pages are re-added rather than kept in place.
			return POSITION_NONE;
		}
	}
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int page) {
			updateTabColors(page);
			pager.setCurrentItem(page);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each tab view needs a tag holding its page index as a decimal string; a non-numeric tag
		// throws NumberFormatException. Tab colors update through onPageSelected once the page
		// changes.
		currentTab = Integer.parseInt(v.getTag().toString());
		
		pager.setCurrentItem(currentTab);
	}
	
	public void showFirstPage(){
		pager.setCurrentItem(0,true);
	}
	
	public void showSecondPage(){
		pager.setCurrentItem(1,true);
	}
	
	public void dispatchToPage(int playbackStatus){
		// The genre page gets the status itself; the playlist page holds its own pager, so the
		// status goes to that pager's current child; any other page must implement
		// PlaybackListener or the cast fails.
		if (pager.getCurrentItem() == 1){//Genres
			GenreFragment genreFragment = (GenreFragment) fragments.get(1);
			genreFragment.onPlaybackStateChanged(playbackStatus);
		}else if(pager.getCurrentItem() == 5){//Playlist
			PlaylistFragment playlistFragment = ((PlaylistFragment)fragments.get(5));
			PlaybackService.PlaybackListener listener = (PlaybackService.PlaybackListener)playlistFragment.fragments.get(playlistFragment.pager.getCurrentItem());
			listener.onPlaybackStateChanged(playbackStatus);
		}else{
			PlaybackService.PlaybackListener listener = (PlaybackService.PlaybackListener)fragments.get(pager.getCurrentItem());
			listener.onPlaybackStateChanged(playbackStatus);
		}
	}
	
	public void updateTabColors(int currentTab) {
		// Every label is reset to white first, then the one or two labels for the current index
		// are set to orange.
		genresTab.setTextColor(getResources().getColor(R.color.white));
		searchTab.setTextColor(getResources().getColor(R.color.white));
		recentTab.setTextColor(getResources().getColor(R.color.white));
		favoriteTab.setTextColor(getResources().getColor(R.color.white));
		localTab.setTextColor(getResources().getColor(R.color.white));
		playlistTab.setTextColor(getResources().getColor(R.color.white));
		
		switch (currentTab) {
		case 0:
			genresTab.setTextColor(getResources().getColor(R.color.title_orange));
			searchTab.setTextColor(getResources().getColor(R.color.title_orange));
			break;
		case 1:
			genresTab.setTextColor(getResources().getColor(R.color.title_orange));
			break;
		case 2:
			localTab.setTextColor(getResources().getColor(R.color.title_orange));
			break;
		case 3:
			recentTab.setTextColor(getResources().getColor(R.color.title_orange));
			break;
		case 4:
			favoriteTab.setTextColor(getResources().getColor(R.color.title_orange));
			break;
		case 5:
			playlistTab.setTextColor(getResources().getColor(R.color.title_orange));
			break;
		}
	}

	/**
	 * Returns the favorite tab's width, height and its location on screen.
	 * @return
	 */
	public int[] getTabBounds() {
		// Example: a 180x96 tab whose top-left corner is at (540, 120) gives {180, 96, 540, 120}.
		int[] tabLocation = new int[2];
		favoriteTab.getLocationOnScreen(tabLocation);
		
		return new int[] { favoriteTab.getWidth(), favoriteTab.getHeight(), tabLocation[0], tabLocation[1] };
	}
}

/*
 * Shows the locally loaded tracks in a swipeable list inside the main pager, with an edit mode for
 * picking several tracks. onCreate builds the loader and adapter once; onCreateView wires the list
 * and buttons, and reloadTracks refills the adapter on playback changes or when the page becomes
 * visible. Edit mode is shared adapter state: the edit button flips it, sets or clears the
 * checked-id list and shows the menu bar, and the favorite and add-to-playlist actions read that
 * list and then click the edit button to leave edit mode.
 */
package com.lanlevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.lanlevan.HomeActivity;
import com.lanlevan.model.Track;
import com.lanlevan.musicplayer.PlaybackService;
import com.lanlevan.soundcloud.ActivityHelper;
import com.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local fragment.
 */
public class LocalFragment extends Fragment implements PlaybackService.PlaybackListener{

	SwipeListView listView = null;
	LocalTrackAdapter trackAdapter = null;
	ActivityHelper loader = null;
	View container = null;
	
	TextView titleView = null;
	View menuBar = null;
	ImageButton editButton = null;
	ImageButton playingButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here rather than in onCreateView, so the adapter and its edit state outlive view
		// recreation and each new list is bound to the same adapter.
		loader = new ActivityHelper(getActivity());
		trackAdapter = new LocalTrackAdapter(getActivity());
	}
	
	/**
	 * Scroll listener of the local list view.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int sState) {
			// Swipe is switched off (mode 0) while the list scrolls or flings and set back to mode
			// 3 once it rests, the same value getSwipeMode returns outside edit mode.
			switch (sState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				listView.setSwipeMode(3);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				listView.setSwipeMode(0);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				listView.setSwipeMode(0);
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		}
	};
	 
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.local, container, false);
		
		this.container = rootView.findViewById(R.id.local_container);
		
		titleView = (TextView) rootView.findViewById(R.id.top_bar_title);
		titleView.setText(R.string.local);
		
		this.container.setVisibility(View.VISIBLE);
		bindList(rootView);
		
		menuBar = rootView.findViewById(R.id.menu_bar);
		
		editButton = (ImageButton) rootView.findViewById(R.id.edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving edit mode drops the checked ids; entering creates a fresh empty list,
				// which the adapter's getView and toggleChecked need to be non-null while edit
				// mode is on, so it must exist before the redraw below.
				if (trackAdapter.isEditMode()) {
					trackAdapter.setCheckedIds(null);
					trackAdapter.setEditMode(false);
					menuBar.setVisibility(View.GONE);
				} else {
					trackAdapter.setEditMode(true);
					menuBar.setVisibility(View.VISIBLE);
					trackAdapter.setCheckedIds(new ArrayList<String>());
				}
				
				trackAdapter.notifyDataSetInvalidated();
			}
		});
		
		playingButton = (ImageButton) rootView.findViewById(R.id.playing);
		playingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeActivity activity = (HomeActivity) getActivity();
				activity.showPlayerPage();
			}
		});
		// Runs after playingButton is assigned, so onPlaybackStateChanged's guard passes and the tracks
		// load right away. Playing or paused maps to 1, anything else to 0.
		if(PlaybackService.player!=null){
			onPlaybackStateChanged(PlaybackService.player.isPlaying() || PlaybackService.player.isPaused() ? 1 : 0);
		}
		
		rootView.findViewById(R.id.fav).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (trackAdapter.isEditMode()) {
					List<String> checkedIds = trackAdapter.getCheckedIds();
					
					// With nothing ticked a toast asks for a selection and edit mode stays on;
					// otherwise the ids go to favorites and clicking the edit button, which is in
					// edit mode here, turns edit mode off.
					if(checkedIds != null && !checkedIds.isEmpty()){
					HomeActivity.playlistStore.addFavorites(checkedIds);
					
					editButton.performClick();
					}else{
						ToastHelper.showToast(getActivity(), getActivity().getResources().getString(R.string.select_empty_tip));
					}
				}
			}
		});
		
		rootView.findViewById(R.id.add_to_playlist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (trackAdapter.isEditMode()) {
					// The cast holds because the edit button stores an ArrayList here, and
					// putStringArrayListExtra needs that type; the local reference keeps the
					// selection after the adapter's list is cleared.
					ArrayList<String> checkedIds = (ArrayList<String>) trackAdapter.getCheckedIds();
					
					if(checkedIds != null && !checkedIds.isEmpty()){
						trackAdapter.setCheckedIds(null);
						trackAdapter.notifyDataSetChanged();
						
						editButton.performClick();
						
						Intent intent  = new Intent("com.lanlevan.add.playlist");
						intent.putStringArrayListExtra("selectedTrackIdList", checkedIds);
						startActivity(intent);
						
					}else{
						ToastHelper.showToast(getActivity(), getActivity().getResources().getString(R.string.select_empty_tip));
					}
				}
			}
		});
		
		return rootView;
	}
	
	/**
	 * Bind list view with track adapter.
	 * @param parent
	 */
	private void bindList(View parent) {
		listView = (SwipeListView) parent.findViewById(R.id.local_list_view);

		// adapter
		listView.setAdapter(trackAdapter);
		listView.setOnScrollListener(scrollListener);
		
		// In edit mode a tap on either face of a row toggles its check; otherwise a front tap
		// plays the whole list from that position and animates from the tapped row toward the
		// playing button.
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickBackView(int position) {
				super.onClickBackView(position);
				if (trackAdapter.isEditMode()) {
					trackAdapter.toggleChecked(position);
				}
			}

			@Override
			public void onClickFrontView(int position) {
				super.onClickFrontView(position);
				if (trackAdapter.isEditMode()) {
					trackAdapter.toggleChecked(position);
				}else{
					((HomeActivity)getActivity()).playTracks(trackAdapter.getTracks(), position);
					View view = ToastHelper.getItemView(position, listView);
					((HomeActivity)getActivity()).animateStartToPlay(view,playingButton);
				}
			}
			
			@Override
			public int getSwipeMode(int position) {
				if(trackAdapter.isEditMode()){
					return 0;
				}else{
					return 3;
				}
			}
		});

		// setListView comes last, and the adapter's getView and setEditMode need it before any row
		// is drawn or edit mode is toggled.
		configureList();

		trackAdapter.setListView(listView);
	}

	/**
	 * Configure local list view.
	 */
	private void configureList() {
		listView.setSwipeMode(3);
		listView.setSwipeActionLeft(0);
		listView.setOverScrollMode(SwipeListView.OVER_SCROLL_NEVER);
		// This full-width offset is replaced by the adapter's setEditMode, which uses 2/10 or 7/10
		// of the width.
		listView.setOffsetLeft(HomeActivity.screenWidth);
		listView.setAnimationTime(0);
		listView.setSwipeOpenOnLongPress(false);
	}

	/**
	 * Reload the local tracks.
	 */
	public void reloadTracks() {
		List<Track> tracks = loader.loadTracks(true);
		trackAdapter.setTracks(tracks);
		trackAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Index 2 of the parent's pager is this page, so the playback update runs only while the
		// parent shows it; with no parent fragment, mainPage is null and the step is skipped.
		MainFragment mainPage = (MainFragment) getParentFragment();
		if(isVisibleToUser){
			if(mainPage!=null && mainPage.pager.getCurrentItem()==2 && PlaybackService.player!=null){
				onPlaybackStateChanged(PlaybackService.player.isPlaying() || PlaybackService.player.isPaused() ? 1 : 0);
			}
			
			if(container!=null){
				reloadTracks();
			}
		}
	}

	/**
	 * The event value is not read: any playback change, including the 1 or 0 passed from this
	 * fragment, simply reloads the tracks.
	 */
	@Override
	public void onPlaybackStateChanged(int event) {
		if(playingButton!=null){// only once the view has been created
			reloadTracks();
		}
	}
}

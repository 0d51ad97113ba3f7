/*
 * Shows one named playlist from HomeActivity.playlistStore and lets the user play, remove, select
 * and forward its tracks. showPlaylist only records the name, so it may be called before the view
 * exists. reloadTracks waits until both the adapter and a name are present, and onCreateView calls
 * it at its end. Every change goes to the store first and is then re-read through reloadTracks.
 * The edit button is the one switch for edit mode, and delete, add-to-playlist and showPlaylist
 * all leave edit mode by clicking it.
 */
package com.lanlevan.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.lanlevan.HomeActivity;
import com.lanlevan.musicplayer.PlaybackService;
import com.util.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Page 1 of the Playlist tab: one playlist's tracks. A tap plays the playlist from that row, a
 * row's remove button takes it out, and edit mode deletes a selection or adds it to a playlist.
 */
public class PlaylistTracksFragment extends Fragment implements PlaybackService.PlaybackListener {
	SwipeListView listView = null;
	PlaylistTrackAdapter trackAdapter = null;
	TextView titleView = null;
	View menuBar = null;
	View editButton = null;
	View playingButton = null;
	String playlistName = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.playlist_tracks, container, false);
		titleView = (TextView) rootView.findViewById(R.id.top_bar_title);
		menuBar = rootView.findViewById(R.id.menu_bar);

		listView = (SwipeListView) rootView.findViewById(R.id.playlist_tracks_list_view);
		trackAdapter = new PlaylistTrackAdapter(getActivity(), null, playlistName, listView);
		listView.setAdapter(trackAdapter);
		trackAdapter.setEditMode(false);
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				// In edit mode a tap only flips the row's selection. Otherwise the whole playlist
				// plays from the tapped position, and the animation starts at the row's view.
				if (trackAdapter.isEditMode()) {
					trackAdapter.toggleChecked(position);
				} else {
					((HomeActivity) getActivity()).playTracks(trackAdapter.getTracks(), position);
					View view = ToastHelper.getItemView(position, listView);
					((HomeActivity) getActivity()).animateStartToPlay(view, playingButton);
				}
			}

			@Override
			public void onClickBackView(int position) {
				if (trackAdapter.isEditMode()) {
					trackAdapter.toggleChecked(position);
				}
			}

			@Override
			public int getSwipeMode(int position) {
				return trackAdapter.isEditMode() ? 0 : 3;
			}

			@Override
			public void onRowRemoved(int position, boolean success) {
				// The id is taken from the list as shown, before reloadTracks replaces it, so
				// position still matches the removed row.
				HomeActivity.playlistStore.removeFromPlaylist(playlistName,
						Collections.singletonList(trackAdapter.getTracks().get(position).id));
				reloadTracks();
			}
		});

		editButton = rootView.findViewById(R.id.edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving edit mode sets the selection to null and hides the menu bar. Entering it
				// starts an empty ArrayList, which is why the delete and add handlers can cast the
				// selection back to ArrayList.
				if (trackAdapter.isEditMode()) {
					trackAdapter.setCheckedIds(null);
					trackAdapter.setEditMode(false);
					menuBar.setVisibility(View.GONE);
				} else {
					trackAdapter.setEditMode(true);
					menuBar.setVisibility(View.VISIBLE);
					trackAdapter.setCheckedIds(new ArrayList<String>());
				}
				// Invalidated rather than changed, so every row is rebuilt for the new mode.
				trackAdapter.notifyDataSetInvalidated();
			}
		});

		playingButton = rootView.findViewById(R.id.playing);
		playingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity()).showPlayerPage();
			}
		});

		rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlaylistFragment) getParentFragment()).pager.setCurrentItem(0);
			}
		});

		rootView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> checkedIds = (ArrayList<String>) trackAdapter.getCheckedIds();
				// With nothing selected, only the tip toast shows and edit mode stays on.
				if (checkedIds != null && !checkedIds.isEmpty()) {
					HomeActivity.playlistStore.removeFromPlaylist(playlistName, checkedIds);
					editButton.performClick();
					reloadTracks();
				} else {
					ToastHelper.showToast(getActivity(), getString(R.string.select_empty_tip));
				}
			}
		});

		rootView.findViewById(R.id.add_to_playlist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> checkedIds = (ArrayList<String>) trackAdapter.getCheckedIds();
				if (checkedIds != null && !checkedIds.isEmpty()) {
					// checkedIds was read before this click, and leaving edit mode sets the
					// adapter's selection to null.
					editButton.performClick();
					// An implicit intent: the activity registered for this action receives the ids
					// in the selectedTrackIdList extra.
					Intent intent = new Intent("com.lanlevan.add.playlist");
					intent.putStringArrayListExtra("selectedTrackIdList", checkedIds);
					startActivity(intent);
				} else {
					ToastHelper.showToast(getActivity(), getString(R.string.select_empty_tip));
				}
			}
		});

		reloadTracks();
		return rootView;
	}

	public void showPlaylist(String name) {
		playlistName = name;
		// A selection from the previous playlist must not carry over. editButton is set in
		// onCreateView together with trackAdapter, so it is non-null here.
		if (trackAdapter != null && trackAdapter.isEditMode()) {
			editButton.performClick();
		}
		reloadTracks();
	}

	public void reloadTracks() {
		if (trackAdapter == null || playlistName == null) {
			return;
		}
		titleView.setText(playlistName);
		trackAdapter.setPlaylistName(playlistName);
		trackAdapter.setTracks(HomeActivity.playlistStore.getPlaylistTracks(playlistName));
		trackAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPlaybackStateChanged(int status) {
		// The status is not used; any playback change re-reads the playlist.
		reloadTracks();
	}
}

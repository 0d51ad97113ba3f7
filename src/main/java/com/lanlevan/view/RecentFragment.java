/*
 * Lists the store's recent tracks and plays them from a tapped row. The adapter is created in
 * onCreate, so a view built later reuses it. A non-null playingButton marks that onCreateView has
 * run.
 */
package com.lanlevan.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.HomeActivity;
import com.lanlevan.musicplayer.PlaybackService;

/**
 * Recently played tracks, the last played first; a tap plays the list from that row.
 */
public class RecentFragment extends Fragment implements PlaybackService.PlaybackListener {
	TrackListAdapter adapter = null;
	ImageButton playingButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new TrackListAdapter(getActivity(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.recent, container, false);

		playingButton = (ImageButton) rootView.findViewById(R.id.playing);
		playingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity()).showPlayerPage();
			}
		});

		ListView listView = (ListView) rootView.findViewById(R.id.recent_list_view);
		listView.setAdapter(adapter);
		// The list position is mapped with getTrackPosition to an index into getTracks() before
		// playing, and the tapped row view is where the animation starts.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((HomeActivity) getActivity()).playTracks(adapter.getTracks(), adapter.getTrackPosition(position));
				((HomeActivity) getActivity()).animateStartToPlay(view, playingButton);
			}
		});

		reloadTracks();
		return rootView;
	}

	public void reloadTracks() {
		adapter.setTracks(HomeActivity.playlistStore.getRecentTracks());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// setUserVisibleHint can arrive before onCreate, while adapter is still null. A non-null
		// playingButton means onCreateView, and so onCreate, has already run.
		if (isVisibleToUser && playingButton != null) {
			reloadTracks();
		}
	}

	@Override
	public void onPlaybackStateChanged(int status) {
		// Playback events can arrive before the view exists; the same guard keeps reloadTracks
		// from running then.
		if (playingButton != null) {
			reloadTracks();
		}
	}
}

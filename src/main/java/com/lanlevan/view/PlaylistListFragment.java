/*
 * Fills a list with one formatted row per stored playlist and keeps a parallel list of raw names,
 * so a tapped row opens the right playlist in the parent PlaylistFragment. reloadPlaylists
 * rebuilds both from HomeActivity.playlistStore. It runs when the view is built, when the parent
 * asks, and on every playback change sent to this page.
 */
package com.lanlevan.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.HomeActivity;
import com.lanlevan.musicplayer.PlaybackService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Page 0 of the Playlist tab: the playlists with their track counts, and a button that makes a new
 * one through the add-to-playlist screen.
 */
public class PlaylistListFragment extends Fragment implements PlaybackService.PlaybackListener {
	ArrayAdapter<String> adapter = null;
	/**
	 * Kept in the same order as the adapter's rows, so a row position indexes the playlist name.
	 * The row text itself can't be used because it includes the count.
	 */
	final List<String> names = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.playlist_list, container, false);

		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		ListView listView = (ListView) rootView.findViewById(R.id.playlists_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((PlaylistFragment) getParentFragment()).openPlaylist(names.get(position));
			}
		});

		rootView.findViewById(R.id.playing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity()).showPlayerPage();
			}
		});

		// Started from MainFragment, which hands the result on to PlaylistFragment.
		rootView.findViewById(R.id.new_playlist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started through the grandparent so that its onActivityResult receives request
				// code 2 and forwards it. The intent carries no tracks, so the screen only creates
				// a playlist.
				getParentFragment().getParentFragment().startActivityForResult(new Intent("com.lanlevan.add.playlist"), 2);
			}
		});

		reloadPlaylists();
		return rootView;
	}

	public void reloadPlaylists() {
		// Before onCreateView there is no adapter yet; the first build of the view calls this
		// itself.
		if (adapter == null) {
			return;
		}
		// Both lists are cleared together to keep positions aligned. By default, ArrayAdapter.add
		// notifies the list view after each row.
		names.clear();
		adapter.clear();
		for (Map.Entry<String, Integer> playlist : HomeActivity.playlistStore.getPlaylists().entrySet()) {
			names.add(playlist.getKey());
			adapter.add(getString(R.string.playlist_row, playlist.getKey(), playlist.getValue()));
		}
	}

	@Override
	public void onPlaybackStateChanged(int status) {
		reloadPlaylists();
	}
}

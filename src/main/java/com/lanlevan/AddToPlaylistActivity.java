/*
 * Collects the tracks handed in through the intent, shows the stored playlist names, and hands the
 * chosen name and those tracks to PlaylistStore.addToPlaylist. A name can be chosen by tapping a
 * row or by typing it and pressing the create button. Both paths end in addTo, which reports
 * RESULT_OK and closes, so the screen that opened it can reload its list.
 */
package com.lanlevan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.model.PlaylistStore;
import com.lanlevan.model.Track;
import com.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The add-to-playlist screen (action com.lanlevan.add.playlist). It takes the tracks under
 * "selectedTrackList", or their ids under "selectedTrackIdList", and puts them into the playlist
 * picked or newly named; with no tracks it only makes the playlist.
 */
public class AddToPlaylistActivity extends Activity {
	PlaylistStore store = null;
	List<Track> tracks = null;
	EditText nameText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_playlist);
		store = new PlaylistStore(this);

		// Parcelled tracks win over ids. The ids are resolved through the store only when that
		// extra is absent. With neither extra the list is empty, so choosing a name only creates
		// the playlist.
		tracks = getIntent().getParcelableArrayListExtra("selectedTrackList");
		if (tracks == null) {
			ArrayList<String> trackIds = getIntent().getStringArrayListExtra("selectedTrackIdList");
			tracks = trackIds == null ? new ArrayList<Track>() : store.getTracks(trackIds);
		}
		String trackTitle = getIntent().getStringExtra("trackTitle");
		if (trackTitle != null) {
			((TextView) findViewById(R.id.top_bar_title)).setText(trackTitle);
		}

		// A snapshot of the names in creation order. A row position indexes this list, so it must
		// match the adapter's items one for one.
		final List<String> names = new ArrayList<String>(store.getPlaylists().keySet());
		ListView listView = (ListView) findViewById(R.id.playlists_list_view);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addTo(names.get(position));
			}
		});

		nameText = (EditText) findViewById(R.id.new_playlist_name);
		findViewById(R.id.create_playlist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so that a name of only spaces counts as empty. Typing an existing name
				// adds the tracks to that playlist rather than making a second one, because the
				// store ignores a name it already has.
				String name = nameText.getText().toString().trim();
				if (name.isEmpty()) {
					ToastHelper.showToast(AddToPlaylistActivity.this, getString(R.string.playlist_name_empty));
				} else {
					addTo(name);
				}
			}
		});
	}

	private void addTo(String playlist) {
		store.addToPlaylist(playlist, tracks);
		// The result is set before finish so that it reaches the caller's onActivityResult.
		setResult(RESULT_OK);
		finish();
	}
}

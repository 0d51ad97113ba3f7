package com.lanlevan;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.view.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsFromItsManifestOnTheGenreList() throws Exception {
		HomeActivity activity = AppHost.launch().get();
		MainFragment main = AppHost.mainFragment(activity);
		assertEquals(0, activity.viewPager.getCurrentItem());
		assertEquals(1, main.pager.getCurrentItem());

		ListView genres = main.fragments.get(1).getView().findViewById(R.id.channel_list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < genres.getCount(); i++) {
			names.add(((TextView) AppHost.row(genres, i).findViewById(R.id.title)).getText().toString());
		}
		assertEquals(Arrays.asList("Alternative Rock", "Ambient", "Classical", "Country", "Dance & EDM", "Disco",
				"Dubstep", "Electronic", "Hip Hop & Rap", "House", "Indie", "Latin", "Metal", "Piano", "Pop",
				"R&B & Soul", "Reggae", "Rock", "Soundtrack", "Techno", "Trance", "Trap", "World"), names);
	}
}

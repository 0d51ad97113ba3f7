/*
 * Runs a track search in a text box and lists the results in a pull-to-refresh list backed by a
 * SearchAdapter. The keyboard's search action and the search button both call search(). search()
 * hides the keyboard, shows the refresh header and invokes the same listener that a pull gesture
 * fires. That listener starts a SearchTask on the thread pool, and the task's result replaces the
 * adapter's tracks on the main thread before the header closes. When scrolling stops at the bottom
 * the next adapter page appears, and a tapped row plays the adapter's full list from the mapped
 * track. The host activity must be a HomeActivity and the parent fragment a MainFragment.
 */
package com.lanlevan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.HomeActivity;
import com.lanlevan.soundcloud.TrackSearcher;
import com.lanlevan.model.Track;
import com.lanlevan.musicplayer.PlaybackService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.util.ToastHelper;

import java.util.List;

@SuppressLint("ValidFragment")
public class SearchFragment extends Fragment implements PlaybackService.PlaybackListener{

	PullToRefreshListView refreshList = null;

	ListView listView = null;
	/**
	 * Created in onCreate with no tracks, so the list stays empty until the first successful
	 * search.
	 */
	SearchAdapter adapter = null;

	View loadMoreFooter = null;
	EditText searchText = null;

	InputMethodManager inputMethodManager = null;
	
	ImageButton playingButton = null;
	ImageButton clearButton = null;
	/**
	 * Kept so that search() can run the same refresh logic that a pull gesture triggers.
	 */
	OnRefreshListener<ListView> refreshListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() becomes the adapter's context, which getView later casts to HomeActivity.
		adapter = new SearchAdapter(getActivity(), null);
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}


	@SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.search, container, false);
		
		playingButton = (ImageButton) view.findViewById(R.id.playing);
		playingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity)getActivity()).showPlayerPage();
			}
		});
		view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainFragment) getParentFragment()).showSecondPage();
			}
		});
		
		clearButton = (ImageButton) view.findViewById(R.id.search_clear_button);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setText("");
			}
		});

		// Passes the player's state on creation: 1 while it is playing or buffering, otherwise 0.
		if(PlaybackService.player != null)
			onPlaybackStateChanged((PlaybackService.player.isPlaying() 
					|| PlaybackService.player.isBuffering()) ? 1 : 0);

		searchText = (EditText) view.findViewById(R.id.search_text);
		searchText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					search();
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});
		
		// The load-more footer is inflated once and reused; loadMore only toggles its visibility.
		loadMoreFooter = LayoutInflater.from(getActivity()).inflate(R.layout.footer_load_more, null, true);
		
		refreshList = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		
		refreshList.setOnRefreshListener(refreshListener = new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The query is read when the refresh runs. For an empty query no task starts, so
				// the header has to be closed here.
				final String query = searchText.getText().toString();
				if(!TextUtils.isEmpty(query))
					new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
				else {
					ToastHelper.showToast(getActivity(), "Please input song name or artist name first!");
					refreshList.onRefreshComplete();
				}
			}
		});

		refreshList.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				Toast.makeText(getActivity(), "End of List!", Toast.LENGTH_SHORT).show();
			}
		});
		
		listView = refreshList.getRefreshableView();
		listView.setSelector(R.color.list_trans);
		registerForContextMenu(listView);
		listView.setAdapter(adapter);
		// Through the pull-to-refresh list, whose own scroll listener tells the end-of-list listener.
		refreshList.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				HomeActivity activity = (HomeActivity) getActivity();
				// Subtracts one row, treating the row before the adapter's first row as a header,
				// and then drops the ad rows. A tap at list position 9 gives adapter row 8, which
				// maps to 8 - 2 = 6, so playback starts at track 6 of the full result list.
				activity.playTracks(adapter.getTracks(), adapter.getTrackPosition(position - 1));
				activity.animateStartToPlay(v, playingButton);
			}
		});
		
		// The footer is added only when the list already holds exactly one footer view, and it is
		// added as not selectable.
		if(listView.getFooterViewsCount() == 1)
			listView.addFooterView(loadMoreFooter, null, false);

		view.findViewById(R.id.search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		return view;
	}

	private void search(){
		// Hides the keyboard first. setRefreshing then shows the header; it doesn't fire the refresh
		// listener, so the search is started through it here.
		inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		refreshList.setRefreshing();
		refreshListener.onRefresh(refreshList);
	}
	
	OnScrollListener scrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE://滚动停止
				// ListView.getCount includes header and footer rows, so the next page loads once
				// the very last row, the footer, is on screen and scrolling stops.
				if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
					loadMore();
				}
				break;
			case OnScrollListener.SCROLL_STATE_FLING://滚动做惯性运动
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://手指拖动滚动
				break;
			}
			// Redraws the list after every scroll-state change, which makes a page added by
			// loadMore appear.
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	
	/**
	 * Reveals one more page and hides the footer once no further page remains. When no page
	 * is left on entry, the footer is left as it was.
	 */
	private void loadMore(){
		if(adapter != null && adapter.hasMorePages()){
			adapter.nextPage();
			if(!adapter.hasMorePages()){
				// Once the last page is showing, the footer disappears; as long as further pages
				// remain, it stays visible.
				loadMoreFooter.setVisibility(View.GONE);
			}
			else
				loadMoreFooter.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the fragment becomes visible it resyncs the playback state, and when it is hidden
		// it dismisses the keyboard.
		if(isVisibleToUser){
			if(PlaybackService.player != null)
				onPlaybackStateChanged((PlaybackService.player.isPlaying() 
						|| PlaybackService.player.isBuffering()) ? 1 : 0);
		}
		else {
			// searchText stays null until onCreateView runs, and this hint can arrive before that.
			if(searchText != null)
				inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}
	}

	/**
	 * Runs the search off the main thread and hands the result to onTracksLoaded on the main
	 * thread.
	 */
	private class SearchTask extends AsyncTask<String, Object, List<Track>>{

		@Override
		protected List<Track> doInBackground(String... params) {

			return fetchTracks(params);
		}
		
		@Override
		protected void onPostExecute(List<Track> result) {

			onTracksLoaded(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected List<Track> fetchTracks(String... params){
			List<Track> tracks = null;
			try {
				// An empty query skips the request. TrackSearcher.search gets the query with 0 and
				// 100, and any exception it throws is printed and leaves the result null.
				if(!"".equals(params[0]))
					tracks = TrackSearcher.search(params[0], 0, 100);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return tracks;
		}

		protected void onTracksLoaded(List<Track> tracks) {
			// A null or empty result keeps the previous tracks and shows a network-error toast.
			// Either way the refresh header is closed below.
			if(tracks != null && !tracks.isEmpty()) {
				// setTracks resets to page 1 and reloads the ads, and the redraw after it then
				// sizes the list from the new data.
				adapter.setTracks(tracks);
				adapter.notifyDataSetChanged();
			}
			else {
				ToastHelper.showToast(getActivity(), "Network error! \n Please check your network and pull to refresh.");
			}
			refreshList.onRefreshComplete();
			super.onPostExecute(tracks);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}


	@Override
	public void onPlaybackStateChanged(int playerState) {
		if (playingButton == null) {
		}
	}

}

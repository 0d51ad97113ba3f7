/*
 * Lets the user pick a genre from a sorted list, then browse that genre's chart in a
 * pull-to-refresh track list with paging. Choosing a genre swaps the genre list for the track list
 * and starts a GenreLoadTask. The task fetches the chart off the UI thread and hands non-empty
 * results to the fragment's TrackListAdapter. Pull-to-refresh and view creation start the same
 * task for the stored genre. Scrolling to the end pages further through the adapter, and
 * resetGenre switches back to the genre list.
 */
package com.lanlevan.view;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.AppApplication;
import com.lanlevan.HomeActivity;
import com.lanlevan.model.Track;
import com.lanlevan.musicplayer.PlaybackService;
import com.lanlevan.soundcloud.ClientConfig;
import com.lanlevan.soundcloud.GenreCharts;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.util.HomeIntentHelper;
import com.util.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Genre chart browser. The chosen genre is kept in AppApplication.currentGenre, where null or
 * empty means the genre list is shown. That makes the choice survive view recreation.
 */
@SuppressLint("ValidFragment")
public class GenreFragment extends Fragment implements PlaybackService.PlaybackListener {
    PullToRefreshListView pullToRefreshList = null;
    ListView trackListView = null;
    TrackListAdapter trackAdapter = null;
    View footerView = null;
    private ListView channelList;
    ClientConfig clientConfig = null;

    ImageButton playingButton = null;
    PullToRefreshBase.OnRefreshListener<ListView> refreshListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clientConfig = new ClientConfig(getActivity());
        // Created once per fragment, so the loaded chart stays with the fragment while its view is
        // rebuilt; it starts with a null track list.
        trackAdapter = new TrackListAdapter(getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.genres, container, false);

        channelList = (ListView) rootView.findViewById(R.id.channel_list);
        final GenreAdapter adapter = new GenreAdapter(getActivity());
        // Genre names are the keys of GenreCharts.genreNames, sorted below so the list is
        // alphabetical. names is final because the click listener looks positions up in it.
        final Set<String> entries = GenreCharts.genreNames.keySet();
        final List<String> names = new ArrayList<>();
        names.addAll(entries);

        Collections.sort(names);

        adapter.setGenres(names);

        channelList.setAdapter(adapter);

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Order matters: the genre is stored before the task starts, because the task
                // reads AppApplication.currentGenre when it runs. Tasks go to the thread-pool
                // executor, so two quick picks can load at the same time.
                channelList.setVisibility(View.GONE);
                pullToRefreshList.setVisibility(View.VISIBLE);
                pullToRefreshList.setRefreshing();
                AppApplication.currentGenre = names.get(position);
                new GenreLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{AppApplication.currentGenre});
            }
        });

        rootView.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeIntentHelper.openSettings(getActivity());
            }
        });

        playingButton = (ImageButton) rootView.findViewById(R.id.playing);
        playingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).showPlayerPage();
            }
        });

        rootView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainFragment) getParentFragment()).showFirstPage();
            }
        });

        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_load_more, null, true);

        pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.list);

        pullToRefreshList.setOnRefreshListener(refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                try {
                    // Only a non-null, non-empty stored genre is reloaded; a pull while no genre
                    // is chosen starts no load.
                    if (AppApplication.currentGenre != null && !AppApplication.currentGenre.equals("")) {
                        new GenreLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{AppApplication.currentGenre});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        // loading_layout shows while the adapter has no rows.
        pullToRefreshList.setEmptyView(rootView.findViewById(R.id.loading_layout));

        trackListView = pullToRefreshList.getRefreshableView();
        trackListView.setSelector(R.color.list_trans);
        registerForContextMenu(trackListView);

        trackListView.setAdapter(trackAdapter);
        trackListView.setOnScrollListener(scrollListener);
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((HomeActivity) getActivity()).playTracks(trackAdapter.getTracks(), trackAdapter.getTrackPosition(position - 1));
                ((HomeActivity) getActivity()).animateStartToPlay(view, playingButton);
            }
        });

        // The load-more footer is attached only when exactly one footer is already present; with
        // any other count, none is added.
        if (trackListView.getFooterViewsCount() == 1) {
            trackListView.addFooterView(footerView, null, false);
        }

        if (PlaybackService.instance != null) {
            onPlaybackStateChanged((PlaybackService.instance.isPlaying() || PlaybackService.instance.isPreparing()) ?
                    1 : 0);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setRefreshing only shows the header, so the chart of the stored genre is reloaded through
        // the refresh listener here.
        pullToRefreshList.setRefreshing();
        refreshListener.onRefresh(pullToRefreshList);

        // TextUtils.isEmpty covers both null and "", so a genre that was never chosen or was
        // cleared by resetGenre shows the genre list.
        if (TextUtils.isEmpty(AppApplication.currentGenre)) {
            pullToRefreshList.setVisibility(View.INVISIBLE);
            channelList.setVisibility(View.VISIBLE);
        } else {
            pullToRefreshList.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Advances the adapter one page only while more pages remain. The footer is then hidden once
     * the last page is reached, and shown otherwise.
     */
    private void loadMore() {
        if (trackAdapter != null && trackAdapter.hasMorePages()) {
            trackAdapter.nextPage();

            if (!trackAdapter.hasMorePages()) {
                footerView.setVisibility(View.GONE);
            } else {
                footerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (PlaybackService.instance != null) {
                onPlaybackStateChanged((PlaybackService.instance.isPlaying() || PlaybackService.instance.isPreparing()) ?
                        1 : 0);
            }
        }
    }

    /**
     * Returns true and shows the genre list only when the chart list is visible; the stored genre
     * is then set to "", which stops pull-to-refresh loads. Otherwise it returns false and changes
     * nothing.
     */
    public boolean resetGenre() {
        if (pullToRefreshList.getVisibility() == View.VISIBLE) {
            pullToRefreshList.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
            AppApplication.currentGenre = "";
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPlaybackStateChanged(int status) {
        if (playingButton == null){
            return;
        }
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    // ListView's getCount includes header and footer rows, so this fires only when
                    // the very last row comes into view as scrolling stops; that row is the footer
                    // when one is attached.
                    if (trackListView.getLastVisiblePosition() == trackListView.getCount() - 1) {
                        loadMore();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Raw AsyncTask: doInBackground runs loadTracks on a pool thread and onPostExecute runs on the
     * UI thread. The genre field carries the fetched genre between them.
     */
    private class GenreLoadTask extends AsyncTask {
        String genre;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTracks((String[]) params);
        }

        @Override
        protected void onPostExecute(Object tracks) {
            // A load of a genre that is no longer the chosen one is dropped, so a slower, older
            // load can't replace the chart of the genre picked after it.
            if (AppApplication.currentGenre.equals(genre)) {
                showTracks((List<Track>) tracks);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected List<Track> loadTracks(String... genres) {
            List<Track> res = null;
            try {
                Log.d("test", AppApplication.currentGenre);
                // Fetches the chart for the genre stored at the moment this runs and records it in
                // genre for the check in onPostExecute. Any exception leaves res null.
                res = GenreCharts.fetchCharts(genre = AppApplication.currentGenre);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return res;
        }

        protected void showTracks(List<Track> tracks) {
            // A null or empty result keeps the previous tracks and shows a network tip. In either
            // case the refresh header is closed.
            if (tracks != null && !tracks.isEmpty()) {
                Log.d("test", "res:" + tracks.size());
                trackAdapter.setTracks(tracks);
                trackAdapter.notifyDataSetChanged();
            } else {
                ToastHelper.showToast(getActivity(), "Please check your network, and try again");
            }

            pullToRefreshList.onRefreshComplete();
            super.onPostExecute(tracks);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}

/*
 * Shows the user's favorite tracks in a swipeable list, with an edit mode for multi-select delete
 * or add-to-playlist, and four sort orders. The fragment owns a FavoriteAdapter created once per
 * instance. onCreateView builds the views, wires the list to the adapter and the adapter back to
 * the list. refreshSort reloads the adapter's tracks from HomeActivity.playlistStore according to
 * sortMode; becoming visible, a playback-state change and the sort buttons all end in that reload.
 * The edit button is the one place that enters and leaves selection mode, and the other buttons
 * reuse it through performClick.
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
import com.util.ToastHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavoriteFragment extends Fragment implements PlaybackService.PlaybackListener {

    SwipeListView listView = null;
    FavoriteAdapter adapter = null;

    View container = null;
    TextView titleView = null;
    View menuBar = null;
    ImageButton editButton = null;
    ImageButton playingButton = null;
    ImageButton deleteButton = null;
    ImageButton sortDateButton = null;
    ImageButton sortAbcButton = null;

    // 按加入日期排序：0、1；按字母排序：2、3
    int sortMode = 0;

    /**
     * Swiping is turned off while the list scrolls or flings and turned back on when it settles,
     * so a vertical drag does not open rows. Every state change also redraws the rows.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    //开启滑动
                    listView.setSwipeMode(3);
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    //关闭滑动
                    listView.setSwipeMode(0);
                    break;
                case SCROLL_STATE_FLING:
                    listView.setSwipeMode(0);
                    break;
                default:
                    break;
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here rather than in onCreateView, so it belongs to the fragment
        // and keeps its tracks and selection when the view is rebuilt.
        adapter = new FavoriteAdapter(getActivity());
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorite, container, false);

        this.container = rootView.findViewById(R.id.favorites_container);
        titleView = (TextView) rootView.findViewById(R.id.top_bar_title);
        titleView.setText(R.string.favorite);

        this.container.setVisibility(View.VISIBLE);

        initList(rootView);

        menuBar = rootView.findViewById(R.id.menu_bar);
        editButton = (ImageButton) rootView.findViewById(R.id.edit_button);
        // Toggles selection mode. Leaving sets the selection list to null and hides the menu bar;
        // entering shows the bar and starts an empty selection. On entry the mode is set before
        // the list exists, which works only because no row is bound in between. The invalidation
        // below then rebinds every row, with or without checkboxes.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.isSelectionMode()) {
                    adapter.setSelectedIds(null);
                    adapter.setSelectionMode(false);
                    menuBar.setVisibility(View.GONE);
                } else {
                    adapter.setSelectionMode(true);
                    menuBar.setVisibility(View.VISIBLE);
                    adapter.setSelectedIds(new ArrayList<String>());
                }

                adapter.notifyDataSetInvalidated();
            }
        });

        playingButton = (ImageButton) rootView.findViewById(R.id.playing);
        playingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).showPlayerPage();
            }
        });

        // With a live playback service, this goes through onPlaybackStateChanged, which reloads
        // the sorted favorites because playingButton is already set. That reload runs before the
        // sort buttons are found, so refreshSort skips their icons. With no service, no reload
        // happens here.
        if (PlaybackService.instance != null) {
            onPlaybackStateChanged((PlaybackService.instance.isPlaying() || PlaybackService.instance.isPreparing()) ?
                    1 : 0);
        }

        deleteButton = (ImageButton) rootView.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes every selected track from the shown list and from the store, then leaves
                // selection mode; with nothing selected it only shows a tip.
                if (adapter.isSelectionMode()) {
                    List<Track> pool = adapter.getTracks();
                    List<String> selectedIds = adapter.getSelectedIds();

                    if (selectedIds != null && !selectedIds.isEmpty()) {
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that removing from the list inside a for-each would raise. Example: pool
                        // [a, b, c] with b selected leaves [a, c].
                        for (Iterator<Track> it = pool.iterator(); it.hasNext(); ) {
                            Track track = it.next();
                            if (selectedIds.contains(track.id)) {
                                it.remove();
                            }
                        }

                        // The same id list goes to the store before the performClick below sets
                        // the adapter's selection to null.
                        HomeActivity.playlistStore.removeFavorites(selectedIds);
                        adapter.notifyDataSetChanged();

                        // Selection mode is on here, so this click takes the leaving branch of the
                        // edit listener.
                        editButton.performClick();
                    } else {
                        ToastHelper.showToast(getActivity(), getResources().getString(R.string.select_empty_tip));
                    }
                }
            }
        });

        rootView.findViewById(R.id.add_to_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter.isSelectionMode()) {
                    // The cast holds because the edit button always starts a selection as an
                    // ArrayList. The local reference keeps the ids after the adapter lets go of
                    // them below.
                    ArrayList<String> selectedIds = (ArrayList<String>) adapter.getSelectedIds();

                    if (selectedIds != null && !selectedIds.isEmpty()) {
                        // Clearing the selection and calling performClick leave selection mode
                        // before the playlist screen opens, so returning shows the plain list.
                        adapter.setSelectedIds(null);

                        adapter.notifyDataSetChanged();

                        editButton.performClick();

                        Intent intent = new Intent("com.lanlevan.add.playlist");
                        intent.putStringArrayListExtra("selectedTrackIdList", selectedIds);
                        startActivity(intent);
                    } else {
                        ToastHelper.showToast(getActivity(), getResources().getString(R.string.select_empty_tip));
                    }
                }
            }
        });

        sortDateButton = (ImageButton) rootView.findViewById(R.id.sort_date);
        sortDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection mode is left first, so the reloaded list never shows checkboxes from
                // the old order.
                if (adapter.isSelectionMode()) {
                    editButton.performClick();
                }

                // Date order alternates between modes 0 and 1. From an alphabetical mode (2 or 3),
                // a tap falls into the else branch and starts at mode 0 with
                // getFavoritesByDate(true).
                if (sortMode == 0) {
                    sortDateButton.setImageResource(R.drawable.history_sort);
                    sortMode = 1;
                    adapter.setTracks(HomeActivity.playlistStore.getFavoritesByDate(false));
                } else {
                    sortDateButton.setImageResource(R.drawable.history_sort);
                    sortMode = 0;
                    adapter.setTracks(HomeActivity.playlistStore.getFavoritesByDate(true));
                }
                adapter.notifyDataSetChanged();
                sortAbcButton.setImageResource(R.drawable.alphabetical);
            }
        });
        sortAbcButton = (ImageButton) rootView.findViewById(R.id.sort_abc);
        sortAbcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter.isSelectionMode()) {
                    editButton.performClick();
                }

                // Alphabetical order alternates between modes 2 and 3. From mode 0, 1 or 3, a tap
                // lands on 2 with getFavoritesByName(false); for example, repeated taps starting
                // from mode 1 go 1 → 2 → 3 → 2.
                if (sortMode == 2) {
                    sortAbcButton.setImageResource(R.drawable.alphabetical_sort);
                    sortMode = 3;
                    adapter.setTracks(HomeActivity.playlistStore.getFavoritesByName(true));
                } else {
                    sortAbcButton.setImageResource(R.drawable.alphabetical_sort);
                    sortMode = 2;
                    adapter.setTracks(HomeActivity.playlistStore.getFavoritesByName(false));
                }
                adapter.notifyDataSetChanged();
                sortDateButton.setImageResource(R.drawable.history);
            }
        });

        return rootView;
    }

    private void initList(View root) {
        listView = (SwipeListView) root.findViewById(R.id.favorites_list_view);

        listView.setAdapter(adapter);

        listView.setOnScrollListener(scrollListener);

        // Row callbacks: in selection mode, a tap on either face of a row toggles its selection;
        // otherwise a front tap plays the whole list from that row.
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickBackView(int position) {
                super.onClickBackView(position);
                if (adapter.isSelectionMode()) {
                    adapter.toggleSelection(position);
                }
            }

            @Override
            public void onClickFrontView(int position) {
                super.onClickFrontView(position);

                if (adapter.isSelectionMode()) {
                    adapter.toggleSelection(position);
                } else {
                    ((HomeActivity) getActivity()).playTracks(adapter.getTracks(), position);
                    View cover = ToastHelper.getItemView(position, listView);
                    ((HomeActivity) getActivity()).animateStartToPlay(cover, playingButton);
                }
            }

            @Override
            public int getSwipeMode(int position) {
                // Per-row swipe mode is 0 in selection mode, so rows can't be swiped open while
                // the user ticks checkboxes, and 3 otherwise. These are the same values the scroll
                // listener sets.
                return adapter.isSelectionMode() ? 0 : 3;
            }

            @Override
            public void onRowRemoved(int position, boolean success) {
                super.onRowRemoved(position, success);

                // The id is read before the row leaves the list. Reading it after remove(position)
                // would give the next track's id, or throw for the last row.
                List<String> ids = new ArrayList<String>();
                ids.add(adapter.getTracks().get(position).id);
                HomeActivity.playlistStore.removeFavorites(ids);
                adapter.getTracks().remove(position);
                adapter.notifyDataSetChanged();
            }
        });

        configureList();

        // The list is handed to the adapter last; this must happen before any call to the
        // adapter's setSelectionMode or any row bind.
        adapter.setListView(listView);
    }

    private void configureList() {
        listView.setSwipeMode(3);
        listView.setSwipeActionLeft(0);
        listView.setOverScrollMode(SwipeListView.OVER_SCROLL_NEVER);
        // The offset starts at the full screen width. The adapter's setSelectionMode later changes
        // it to 2/10 or 7/10 of the width.
        listView.setOffsetLeft(HomeActivity.screenWidth);
        listView.setAnimationTime(0);
        listView.setSwipeOpenOnLongPress(false);
    }

    /**
     * Reloads the adapter's list from the store for the current sortMode: 0 uses
     * getFavoritesByDate(true), 1 getFavoritesByDate(false), 2 getFavoritesByName(false) and 3
     * getFavoritesByName(true). Icons are set only once both sort buttons exist. Any other mode
     * leaves the list as it is and only redraws.
     */
    public void refreshSort() {
        if (sortMode == 0) {
            adapter.setTracks(HomeActivity.playlistStore.getFavoritesByDate(true));
            if (sortDateButton != null && sortAbcButton != null) {
                sortDateButton.setImageResource(R.drawable.history_sort);
                sortAbcButton.setImageResource(R.drawable.alphabetical);
            }
        } else if (sortMode == 1) {
            adapter.setTracks(HomeActivity.playlistStore.getFavoritesByDate(false));
            if (sortDateButton != null && sortAbcButton != null) {
                sortDateButton.setImageResource(R.drawable.history_sort);
                sortAbcButton.setImageResource(R.drawable.alphabetical);
            }
        } else if (sortMode == 2) {
            adapter.setTracks(HomeActivity.playlistStore.getFavoritesByName(false));
            if (sortDateButton != null && sortAbcButton != null) {
                sortDateButton.setImageResource(R.drawable.history);
                sortAbcButton.setImageResource(R.drawable.alphabetical_sort);
            }
        } else if (sortMode == 3) {
            adapter.setTracks(HomeActivity.playlistStore.getFavoritesByName(true));
            if (sortDateButton != null && sortAbcButton != null) {
                sortDateButton.setImageResource(R.drawable.history);
                sortAbcButton.setImageResource(R.drawable.alphabetical_sort);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The parent is a MainFragment, and the playback check runs only while its pager shows
        // page 4. With no playback service, sortMode returns to 0, the getFavoritesByDate(true)
        // order.
        MainFragment parent = (MainFragment) getParentFragment();
        if (isVisibleToUser) {
            if (parent != null && parent.pager.getCurrentItem() == 4) {
                if (PlaybackService.instance != null) {
                    onPlaybackStateChanged((PlaybackService.instance.isPlaying() || PlaybackService.instance.isPreparing()) ?
                            1 : 0);
                } else {
                    sortMode = 0;
                }
            }

            // container is set only in onCreateView, so the reload waits until the view exists.
            if (container != null) {
                refreshSort();
            }
        } else {
            // When the fragment is hidden, it leaves selection mode through the edit button, so it
            // never comes back mid-selection.
            if (adapter != null && adapter.isSelectionMode()) {
                editButton.performClick();
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int status) {
        // The status value is not used. Any change reloads the sorted list, but only once
        // playingButton, and with it the view, exists.
        if (playingButton != null) {
            refreshSort();
        }
    }
}

/*
 * Backs the swipeable favorites list: it binds each Track to a recycled row, shows a checkbox on
 * each row while selection mode is on, and routes each row's remove and add-to-playlist buttons to
 * the SwipeListView and to an activity intent. The owning fragment supplies the track list, the
 * list view and the selected-id list through setters. setListView must run before setSelectionMode
 * or getView, since both call into the list view. Selection is kept as track ids in selectedIds.
 * That list must be non-null whenever selection mode is on, because getView and toggleSelection
 * read it without a null check.
 */
package com.lanlevan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.lanlevan.AppApplication;
import com.lanlevan.HomeActivity;
import com.lanlevan.model.Track;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.NumberFormatter;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends BaseAdapter {

    private Context context = null;
    /**
     * Also sets each row's front offset and whether its checkbox shows; change it only through
     * setSelectionMode so the offset stays in step.
     */
    private boolean selectionMode = false;
    private SwipeListView listView = null;

    private List<Track> tracks = null;
    private List<String> selectedIds = null;

    /**
     * Returns null rather than throwing for a bad position, because it goes through getTrack.
     */
    @Override
    public Object getItem(int position) {
        return getTrack(position);
    }

    /**
     * Cached child views of one row, stored as the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        TextView title;
        TextView username;
        ImageView cover;
        TextView favNum;
        TextView playNum;
        RelativeLayout front;
        ImageView checkedImage;
        Button removeButton;
        ImageView playlistAdd;  // add track to playlist
        View detailLayout;
    }

    public FavoriteAdapter(Context context) {
        this.context = context;
    }

    public void setListView(SwipeListView listView) {
        this.listView = listView;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (selectionMode) {
            // Multiplying before dividing keeps the fraction from truncating to zero: with a
            // 1080-pixel width this gives 216, while the normal mode below gives 1080 * 7 / 10 =
            // 756.
            listView.setOffsetLeft(HomeActivity.screenWidth * 2 / 10);
        } else {
            listView.setOffsetLeft(HomeActivity.screenWidth * 7 / 10);
        }
    }

    @Override
    public int getCount() {
        // A null list and an empty list both count as zero rows, so the list can be attached
        // before any tracks are set.
        return (tracks == null || tracks.isEmpty()) ? 0 : tracks.size();
    }

    public Track getTrack(int position) {
        Track track = null;

        // Any failure, such as a null list or a position outside 0..size-1, is printed and becomes
        // a null result, so callers must handle null.
        try {
            track = tracks.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return track;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when rows above are removed; it does not
        // identify a track.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Views are inflated and cached only for a fresh row; a recycled row brings its holder in
        // its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.favorite_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(util.lockscreen.R.id.title);
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.favNum = (TextView) convertView.findViewById(R.id.fav_num);
            holder.playNum = (TextView) convertView.findViewById(R.id.play_num);
            holder.front = (RelativeLayout) convertView.findViewById(R.id.front);
            holder.checkedImage = (ImageView) convertView.findViewById(R.id.checked_image_view);
            holder.removeButton = (Button) convertView.findViewById(R.id.item_remove_button);
            holder.playlistAdd = (ImageView) convertView.findViewById(R.id.playlist_add);
            holder.detailLayout = convertView.findViewById(R.id.detail_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Unlike getTrack, this indexes the list directly, so a position beyond the list throws
        // here.
        Track track = tracks.get(position);

        // The cover is cleared first so a recycled row does not keep showing the previous track's
        // art while the new one loads.
        holder.cover.setImageBitmap(null);
        holder.cover.setImageDrawable(null);

        holder.title.setText(track.title);
        holder.username.setText(track.username);

        holder.favNum.setText(NumberFormatter.countFormat.format(track.likesCount));
        holder.playNum.setText(NumberFormatter.countFormat.format(track.playbackCount));

        // The front view is registered with the list for this position on every bind, since
        // recycled rows move between positions.
        listView.bindFront(holder.front, position);

        if (selectionMode) {
            // In selection mode, any row that was swiped open is closed without animation, so the
            // front and its checkbox are what the user sees.
            listView.closeFront(holder.front, position, false);
            if (selectedIds.contains(track.id)) {
                holder.checkedImage.setImageResource(R.drawable.checkbox_on);
            } else {
                holder.checkedImage.setImageResource(R.drawable.checkbox);
            }

            holder.checkedImage.setVisibility(View.VISIBLE);
        } else {
            holder.checkedImage.setVisibility(View.INVISIBLE);
        }

        // Listeners are replaced on each bind so they use this bind's position, not the position
        // the recycled view last showed.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.removeRow(position);
            }
        });

        holder.playlistAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swiped row is closed before the playlist screen opens. The track id goes out
                // both on its own and as a one-element list, under separate extras.
                listView.closeRow(position);
                Intent intent = new Intent("com.lanlevan.add.playlist");
                ArrayList<String> selectedTrackIdList = new ArrayList<>(1);
                selectedTrackIdList.add(tracks.get(position).id);
                intent.putExtra("trackId", tracks.get(position).id);
                intent.putExtra("trackTitle", tracks.get(position).title);
                intent.putStringArrayListExtra("selectedTrackIdList", selectedTrackIdList);
                context.startActivity(intent);
            }
        });

        if (track.artworkUrl != null) {
            if (track.id.startsWith("local_")) {
                ImageLoader.getInstance().displayImage("audio://"+track.localPath, holder.cover, AppApplication.displayOptions);
            } else {
                ImageLoader.getInstance().displayImage(track.artworkUrl, holder.cover, AppApplication.displayOptions);
            }
        } else {
            holder.cover.setImageResource(R.drawable.ic_fallback_cover);
        }

        // Local tracks, those with ids starting with "local_", hide the detail layout; all others
        // show it.
        holder.detailLayout.setVisibility(track.id.startsWith("local_") ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * Adds the track's id to selectedIds or removes it, then redraws the list on the UI thread.
     * The context must be a HomeActivity for the cast to hold. runOnUiThread runs the redraw at
     * once when the caller is already on the UI thread.
     */
    public void toggleSelection(int position) {
        Track track = tracks.get(position);
        if (selectedIds.contains(track.id)) {
            selectedIds.remove(track.id);
        } else {
            selectedIds.add(track.id);
        }

        ((HomeActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}

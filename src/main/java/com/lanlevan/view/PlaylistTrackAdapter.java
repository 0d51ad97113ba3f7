/*
 * Feeds a SwipeListView with the tracks of one playlist, showing title, username, like and play
 * counts, and an edit mode with per-track checkboxes. The caller passes the list view and tracks
 * to the constructor and reads or sets edit mode and the checked-id list; getView recycles rows
 * through a holder in the view tag and rebinds every field and handler each time. Tracks whose id
 * starts with local_ are treated as files on the device: their cover loads from the local path and
 * the counts are hidden.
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

/**
 * Adapter for playlist tracks view.
 */
public class PlaylistTrackAdapter extends BaseAdapter {

	/** Context **/
	private Context context = null;
	
	/** Whether edit mode mode **/
	private boolean editMode = false;
	
	/** List view managed by the adapter **/
	private SwipeListView listView = null;
	
	/** Tracks in the list **/
	private List<Track> tracks = null;
	
	/** Selected track ids in edit mode. **/
	private List<String> checkedIds = null;
	
	/** The name of the playlist**/
	private String playlistName = null;

	/**
	 * Caches a row's child views in its tag, including the count panel that is hidden for local
	 * tracks.
	 */
	static class PlaylistItemHolder {
		TextView title;
		TextView artist;
		ImageView cover;
		TextView favNum;
		TextView playNum;
		RelativeLayout front;
		Button removeButton;
		ImageView checkedImage;
		ImageView playlistAddButton;
		View detailLayout;
	}
	
	/**
	 * The list view is taken here, so getView and setEditMode can run without a separate
	 * setListView call.
	 */
	public PlaylistTrackAdapter(Context c, List<Track> tracks, String playlistName, SwipeListView listView) {
		context = c;
		this.listView = listView;
		this.tracks = tracks;
		this.playlistName = playlistName;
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

	public void setPlaylistName(String playlistName) {
		this.playlistName = playlistName;
	}

	public List<String> getCheckedIds() {
		return checkedIds;
	}

	public void setCheckedIds(List<String> checkedIds) {
		this.checkedIds = checkedIds;
	}

	/**
	 * Whether edit mode.
	 * @return
	 */
	public boolean isEditMode() {
		return editMode;
	}
	
	/**
	 * Set edit mode.
	 * @param editMode
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		if(editMode){
			// With a 720-pixel screen the left offset is 720*2/10 = 144 in edit mode and 720*7/10
			// = 504 otherwise.
			listView.setOffsetLeft(HomeActivity.screenWidth * 2/ 10);
		}else{
			listView.setOffsetLeft(HomeActivity.screenWidth * 7 / 10);
		}
	}

	@Override
	public int getCount() {
		if(tracks == null || tracks.isEmpty()){
			return 0;
		}else{
			return tracks.size();
		}
	}

	/**
	 * Get track by index.
	 * @param position
	 * @return
	 */
	public Track getTrack (int position){
		Track track = null;
		try{
			// A bad position or a null list is caught and logged, returning null.
			track = tracks.get(position);
		}catch(Exception e){
			e.printStackTrace();
		}
		return track;
	}
	
	@Override
	public Object getItem(int position) {
		return getTrack(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		PlaylistItemHolder holder;
		if (rowView == null) {
			LayoutInflater inflater;
			inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.playlist_item,null);
			
			holder =new PlaylistItemHolder();
			holder.title = (TextView)rowView.findViewById(util.lockscreen.R.id.title);
			holder.artist = (TextView)rowView.findViewById(R.id.username);
			holder.cover = (ImageView)rowView.findViewById(R.id.cover);
			holder.favNum = (TextView)rowView.findViewById(R.id.fav_num);
			holder.playNum = (TextView)rowView.findViewById(R.id.play_num);
			holder.removeButton = (Button)rowView.findViewById(R.id.item_remove_button);
			holder.checkedImage = (ImageView)rowView.findViewById(R.id.checked_image_view);
			holder.front = (RelativeLayout)rowView.findViewById(R.id.front);
			holder.playlistAddButton = (ImageView)rowView.findViewById(R.id.playlist_add);
			holder.detailLayout = rowView.findViewById(R.id.detail_layout);
			
			rowView.setTag(holder);
		}else{
			holder = (PlaylistItemHolder)rowView.getTag();
		}
		
		final Track track = tracks.get(position);
		// Clears the recycled row's previous cover before a new one is loaded.
		holder.cover.setImageBitmap(null);
		holder.cover.setImageDrawable(null);
		holder.title.setText(track.title);
		holder.artist.setText(track.username);
		holder.favNum.setText(NumberFormatter.countFormat.format(track.likesCount));
		holder.playNum.setText(NumberFormatter.countFormat.format(track.playbackCount));
		
		// Binding each time keeps the swipe front tied to this position after recycling; edit mode
		// also closes it without animation and needs checkedIds to be non-null.
		listView.bindFront(holder.front, position);
		if(editMode){
			listView.closeFront(holder.front, position, false);
			
			if (checkedIds.contains(track.id)) {
				holder.checkedImage.setImageResource(R.drawable.checkbox_on);
			} else {
				holder.checkedImage.setImageResource(R.drawable.checkbox);
			}
			holder.checkedImage.setVisibility(View.VISIBLE);
		}else{
			holder.checkedImage.setVisibility(View.INVISIBLE);
		}
		
		// removeRow on the list view handles the removal for this position; the handler is set
		// anew each call so it uses the current position.
		holder.removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.removeRow(position);
			}
		});
		
		// Sends the add-to-playlist action with this one track's id and title, and the same id as
		// a one-element selectedTrackIdList.
		holder.playlistAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.closeRow(position);
				Intent intent = new Intent("com.lanlevan.add.playlist");
				ArrayList<String> ids = new ArrayList<String>(1);
				ids.add(tracks.get(position).id);
				intent.putExtra("trackId", tracks.get(position).id);
				intent.putExtra("trackTitle", tracks.get(position).title);
				
				intent.putStringArrayListExtra("selectedTrackIdList", ids);
				context.startActivity(intent);
			}
		});
		
		if(track.artworkUrl != null){
			if(track.id.startsWith("local_")){
				ImageLoader.getInstance().displayImage("audio://" + track.localPath, holder.cover, AppApplication.displayOptions);
			}else{
				ImageLoader.getInstance().displayImage(track.artworkUrl, holder.cover, AppApplication.displayOptions);
			}
		}else{
			holder.cover.setImageResource(R.drawable.ic_fallback_cover);
		}
		
		// Visibility is set in both branches because a recycled row may carry the other state.
		if(track.id.startsWith("local_")){
			holder.detailLayout.setVisibility(View.GONE);
		}else{
			holder.detailLayout.setVisibility(View.VISIBLE);
		}
				
		return rowView;
	}
	
	/**
	 * Toggle selected 
	 * @param position
	 */
	public void toggleChecked (int position) {
		// Adds the track id if absent and removes it if present, so two taps leave the selection
		// unchanged.
		Track track = tracks.get(position);
		if (checkedIds.contains(track.id)) {
			checkedIds.remove(track.id);
		} else {
			checkedIds.add(track.id);
		}
		
		HomeActivity activity = ((HomeActivity)context);
		// runOnUiThread needs the context to be a HomeActivity; the redraw runs at once on the UI
		// thread and is posted there otherwise.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlaylistTrackAdapter.this.notifyDataSetChanged();
			}
		});
	}
}

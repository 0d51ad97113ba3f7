/*
 * Feeds a SwipeListView with track rows for the local page, holding the track list, the edit-mode
 * flag and the checked ids that the owning fragment reads and writes. Rows are recycled through a
 * holder kept in the view tag, and getView rebinds text, checkbox, cover and click handlers on
 * every call. setListView must be called before any row is drawn or edit mode is set, since both
 * use the list view; the context must be a HomeActivity, which the click handlers and
 * toggleChecked cast to.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for local list view.
 */
public class LocalTrackAdapter extends BaseAdapter {
	/** Context **/
	private Context context;
	/** Whether edit mode mode **/
	private boolean editMode = false;
	/** List view managed by the adapter **/
	private SwipeListView listView = null;
	/** Tracks in the list **/
	private List<Track> tracks;
	/** Selected track ids in edit mode. **/
	private List<String> checkedIds = null;
	
	/**
	 * Caches a row's child views in its tag so recycled rows skip the lookups.
	 */
	static class LocalItemHolder {
		TextView title;
		TextView subtitle;
		ImageView cover;
		RelativeLayout front;
		ImageView checkedImage;
		Button removeButton;
		ImageView favAddButton;
		ImageView playlistAddButton;
	}
	
	public LocalTrackAdapter(Context c){
		context = c;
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
			// Multiplication comes before division, so a 1080-pixel screen gives 1080*2/10 = 216
			// in edit mode and 1080*7/10 = 756 otherwise.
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
		// An out-of-range position or a null list is caught and logged, and null is returned
		// instead.
		try{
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
		// Ids are row positions, not track ids, so they change when the list is reloaded.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		LocalItemHolder holder;
		if (rowView == null) {
			LayoutInflater inflater;
			inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.local_item,null);
			
			holder =new LocalItemHolder();
			holder.title = (TextView)rowView.findViewById(util.lockscreen.R.id.title);
			holder.subtitle = (TextView)rowView.findViewById(R.id.username);
			holder.cover = (ImageView)rowView.findViewById(R.id.cover);
			holder.front = (RelativeLayout)rowView.findViewById(R.id.front);
			holder.checkedImage = (ImageView)rowView.findViewById(R.id.checked_image_view);
			holder.removeButton = (Button)rowView.findViewById(R.id.item_remove_button);
			holder.favAddButton = (ImageView)rowView.findViewById(R.id.fav_add);
			holder.playlistAddButton = (ImageView)rowView.findViewById(R.id.playlist_add);
			
			rowView.setTag(holder);
		}else{
			holder = (LocalItemHolder)rowView.getTag();
		}
		
		final Track track = tracks.get(position);
		// Clears the cover left over from a recycled row before the new image loads.
		holder.cover.setImageBitmap(null);
		holder.cover.setImageDrawable(null);
		holder.title.setText(track.title);
		holder.subtitle.setText(track.username);
		
		// The front view is bound to its position on every call because a recycled row may have
		// shown another position; in edit mode it is also closed without animation.
		listView.bindFront(holder.front, position);
		if(editMode){
			listView.closeFront(holder.front, position, false);
			
			// Requires checkedIds to be non-null whenever edit mode is on.
			if (checkedIds.contains(track.id)) {
				holder.checkedImage.setImageResource(R.drawable.checkbox_on);
			} else {
				holder.checkedImage.setImageResource(R.drawable.checkbox);
			}
			holder.checkedImage.setVisibility(View.VISIBLE);
		}else{
			holder.checkedImage.setVisibility(View.INVISIBLE);
		}
		
		final HomeActivity activity = (HomeActivity)context;
		// Handlers are attached anew on each call so they capture this row's position and track,
		// not those of the row's previous use.
		holder.favAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getLocationOnScreen fills x and y, the start point for the favorite animation;
				// the single id is then added to favorites.
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				
				activity.animateFavoriteTo(location);
				
				List<String> trackIdList = new ArrayList<String>();
				trackIdList.add(track.id);
				
				HomeActivity.playlistStore.addFavorites(trackIdList);
			}
		});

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
			try {
				ImageLoader.getInstance().displayImage("audio://" + track.localPath, holder.cover, AppApplication.displayOptions);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			holder.cover.setImageResource(R.drawable.ic_fallback_cover);
		}
		
		return rowView;
	}
	
	/**
	 * Toggle selected 
	 * @param position
	 */
	public void toggleChecked (int position) {
		Track track = tracks.get(position);
		if (checkedIds.contains(track.id)) {
			checkedIds.remove(track.id);
		} else {
			checkedIds.add(track.id);
		}
		
		HomeActivity activity = ((HomeActivity)context);
		// The redraw goes through runOnUiThread, which runs it at once on the UI thread and posts
		// it there otherwise.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LocalTrackAdapter.this.notifyDataSetChanged();
			}
		});
	}
}

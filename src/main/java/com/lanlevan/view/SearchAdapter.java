/*
 * Feeds a paged track list to a ListView and slots an ad view into every fourth row once ads are
 * loaded. setTracks installs a new result list, returns to page 1 and fetches ad views from
 * AdManager. hasMorePages and nextPage widen the visible window by pageSize tracks at a time, and
 * getCount sizes the list from that window plus its ad rows. getView, getTrack and
 * getTrackPosition share one mapping from row position to track index, which subtracts the ads
 * above the row. Each track row's buttons add its track to favorites or open a playlist picker.
 */
package com.lanlevan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.AppApplication;
import com.lanlevan.HomeActivity;
import com.lanlevan.model.Track;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.NumberFormatter;

import java.util.ArrayList;
import java.util.List;

import util.ad.AdManager;
import util.ad.AdView;

public class SearchAdapter extends BaseAdapter{
	private Context context;
	private List<Track> tracks;
	/**
	 * One-based page count; getCount never exposes more than pageIndex * pageSize tracks.
	 */
	private int pageIndex = 1;
	private int pageSize = 12;
	
	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder{
		ImageView cover;
		TextView title;
		TextView username;
		TextView favNum;
		TextView playNum;
		ImageView favAdd, playIcon, playlistAdd;
	}
	
	
	public SearchAdapter(Context context, List<Track> tracks) {
		super();
		this.context = context;
		// tracks may be null, as the fragment passes it. getCount then returns 0, and the ad list
		// stays empty, so no ad rows appear before setTracks.
		this.tracks = tracks;
	}

	public List<Track> getTracks() {
		return tracks;
	}


	public void setTracks(List<Track> tracks) {
		this.pageIndex = 1;
		this.tracks = tracks;
		// Ads are fetched again with each new result, and their count decides getAdInterval, so
		// this must run before the next getCount.
		this.ads = AdManager.getInstance().getAdViews();
	}
	
	/**
	 * True while tracks remain past the current page. With 12 per page and 30 tracks, pages 2 and
	 * 3 (the last 6) follow.
	 */
	public boolean hasMorePages(){
		return (tracks != null && pageIndex * pageSize < tracks.size());
	}
	
	public void nextPage(){
		// Advances only while hasMorePages holds, so pageIndex never passes the last page.
		if(hasMorePages()){
			pageIndex ++;
		}
	}

	@Override
	public int getCount() {
		// Rows are the visible tracks plus one ad per three of them. For page 1 of 30 tracks with
		// ads, that is 12 + 12/3 = 16 rows, with ads at positions 3, 7, 11 and 15.
		if(tracks == null || tracks.isEmpty()) {
			return 0;
		}
		else {
			if(tracks.size() > pageIndex * pageSize) {
				return getAdInterval() > 0 ? pageIndex * pageSize + pageIndex * pageSize / (getAdInterval() - 1) : pageIndex * pageSize; 
			}
			else if(tracks.size() <= pageIndex * pageSize){
				// On the last page every track is shown. With ads, 30 tracks give 30 + 10 = 40
				// rows, and the last of them, position 39, is an ad.
				return getAdInterval() > 0 ? tracks.size() + tracks.size() / (getAdInterval() - 1) : tracks.size();
			}
			return 0;
		}
		
	}
	
	public Track getTrack(int position) {
		try {
			// Drops the ads above the row: position 8 gives 8 - 8/4 = 6. Any exception, such as a
			// null list or a position past the end, is printed and null is returned.
			return tracks.get(position - (getAdInterval() == 0 ? 0 : position / getAdInterval()));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据广告位置,计算出原来的track position
	 * @param position
	 * @return
	 */
	public int getTrackPosition(int position){
		// Same mapping as getTrack but returns only the index; with ads off the position comes
		// back unchanged.
		return position - (getAdInterval() == 0 ? 0 : position / getAdInterval());
	}
	
	@Override
	public Object getItem(int position) {
		return getTrack(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids move whenever the data or the ad count
		// changes.
		return position;
	}


	/**
	 * Starts empty, so getAdInterval returns 0 until setTracks loads ads.
	 */
	private List<AdView> ads = new ArrayList<AdView>();
	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A row is an ad when position + 1 is a multiple of 4. Ads cycle through the list: with 2
		// ads, position 3 shows ads[0], position 7 shows ads[1], and position 11 shows ads[0]
		// again.
		if(getAdInterval() > 0 && (position + 1) >= getAdInterval() && (position + 1)% getAdInterval() ==0){
			//广告
			return ads.get(position/getAdInterval() % ads.size());
		}
		
		
		// An ad view has no ViewHolder tag, so it can't be reused as a track row, and a fresh row
		// is inflated instead.
		if (convertView == null || convertView instanceof AdView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.track_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(util.lockscreen.R.id.title);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.cover = (ImageView) convertView.findViewById(R.id.cover);
			holder.favNum = (TextView) convertView.findViewById(R.id.fav_num);
			holder.playNum = (TextView) convertView.findViewById(R.id.play_num);
			holder.favAdd = (ImageView) convertView.findViewById(R.id.fav_add);
			holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
			holder.playlistAdd = (ImageView) convertView.findViewById(R.id.playlist_add);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Track track = tracks.get(position - (getAdInterval() == 0 ? 0 : position / getAdInterval()));
		// Clears the recycled cover first, so the previous track's artwork doesn't show while the
		// new image loads.
		holder.cover.setImageBitmap(null);
		holder.cover.setImageDrawable(null);
		holder.title.setText(track.title);
		holder.username.setText(track.username);
		holder.playNum.setText(NumberFormatter.countFormat.format(track.playbackCount));
		holder.favNum.setText(NumberFormatter.countFormat.format(track.likesCount));
		
		// The adapter's context must be a HomeActivity, or this cast throws.
		final HomeActivity activity = ((HomeActivity) context);
		
		holder.favAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] location = new int[2];
				// The tapped button's screen position becomes the start point of the favorite
				// animation.
				v.getLocationOnScreen(location);
				activity.animateFavoriteTo(location);
				List<Track> tracks = new ArrayList<Track>();
				tracks.add(track);
				HomeActivity.playlistStore.addToFavorites(tracks);
			}
		});
		
		holder.playlistAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the whole Track as a parcelable under "selectedTrackList", as TrackListAdapter
				// does: no store holds a search result, so its id alone would find nothing.
				Intent intent = new Intent("com.lanlevan.add.playlist");
				ArrayList<Track> selectedTracks = new ArrayList<Track>(1);
				selectedTracks.add(track);
				intent.putExtra("trackId", track.id);
				intent.putExtra("trackTitle", track.title);
				intent.putParcelableArrayListExtra("selectedTrackList", selectedTracks);
				context.startActivity(intent);
			}
		});
		
		// Tracks with no artwork URL get the fallback cover.
		if(track.artworkUrl != null) {
			ImageLoader.getInstance().displayImage(track.artworkUrl, holder.cover, AppApplication.displayOptions);
		}
		else {
			holder.cover.setImageResource(R.drawable.ic_fallback_cover);
		}
		
		return convertView;
	}

	/**
	 * Returns the ad period: 4 (three tracks, then one ad) when at least one ad is loaded,
	 * otherwise 0, which every caller treats as "no ads".
	 */
	private int getAdInterval(){
		if(ads == null || ads.size() < 1){
			return 0;
		}
		return 4;
	}
}

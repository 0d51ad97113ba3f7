/*
 * Adapts a list of genre ids for a list view. Each row shows the name that GenreCharts.genreNames
 * maps the id to, and the artwork from GenreCharts.getGenreArtwork, loaded through the shared
 * ImageLoader.
 */
package com.lanlevan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.AppApplication;
import com.lanlevan.soundcloud.GenreCharts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Genre rows: the genre's name and artwork, by genre id.
 */
public class GenreAdapter extends BaseAdapter {
	private Context context;
	private List<String> genres = new ArrayList<String>();

	public GenreAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the list reference. The view redraws only after notifyDataSetChanged is called.
	 */
	public void setGenres(List<String> genres) {
		this.genres = genres;
	}

	@Override
	public int getCount() {
		return genres.size();
	}

	@Override
	public Object getItem(int position) {
		return genres.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids do not stay with a genre across setGenres.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row views are reused. Both the name and the cover are set again below, so a recycled row
		// never keeps another genre's content.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.genre_item, parent, false);
		}
		String genre = genres.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(GenreCharts.genreNames.get(genre));
		ImageLoader.getInstance().displayImage(GenreCharts.getGenreArtwork(genre), (ImageView) convertView.findViewById(R.id.cover),
				AppApplication.displayOptions);
		return convertView;
	}
}

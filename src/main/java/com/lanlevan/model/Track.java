/*
 * A plain data holder, rebuilt from database rows and media store rows and passed between screens
 * and the service as a Parcelable. The private Parcel constructor must read the fields in exactly
 * the order writeToParcel writes them. Adding a field means adding it at the same place in both.
 */
package com.lanlevan.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track, from SoundCloud or from the device ("local_" ids). Durations are in milliseconds;
 * favoriteTime is the epoch milliseconds as text at which it became a favorite, null when it is
 * not one.
 */
public class Track implements Parcelable {
	public String id;
	public String title;
	public String username;
	public String artworkUrl;
	public String streamUrl;
	public String permalinkUrl;
	public String localPath;
	public int playbackCount;
	public int likesCount;
	public int duration;
	public String favoriteTime;

	public Track() {
	}

	/**
	 * Reached only through CREATOR. Its reading order mirrors writeToParcel line for line.
	 */
	private Track(Parcel in) {
		id = in.readString();
		title = in.readString();
		username = in.readString();
		artworkUrl = in.readString();
		streamUrl = in.readString();
		permalinkUrl = in.readString();
		localPath = in.readString();
		playbackCount = in.readInt();
		likesCount = in.readInt();
		duration = in.readInt();
		favoriteTime = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(title);
		out.writeString(username);
		out.writeString(artworkUrl);
		out.writeString(streamUrl);
		out.writeString(permalinkUrl);
		out.writeString(localPath);
		out.writeInt(playbackCount);
		out.writeInt(likesCount);
		out.writeInt(duration);
		out.writeString(favoriteTime);
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so there are no content flags to report.
		return 0;
	}

	/**
	 * Parcel readers such as getParcelableArrayListExtra find this field by its name, CREATOR.
	 */
	public static final Creator<Track> CREATOR = new Creator<Track>() {
		@Override
		public Track createFromParcel(Parcel in) {
			return new Track(in);
		}

		@Override
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};
}

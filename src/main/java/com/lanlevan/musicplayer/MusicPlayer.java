/*
 * Wraps one MediaPlayer and mirrors its stage in the state field, which gates the calls that are
 * only valid once prepared. play moves to BUFFERING, and the prepared callback starts playback and
 * moves to PLAYING. pause and resume switch between PAUSED and PLAYING. Completion and errors drop
 * back to IDLE and call the service back.
 */
package com.lanlevan.musicplayer;

import android.media.MediaPlayer;

/**
 * The player behind PlaybackService.player: one android.media.MediaPlayer and whether it is
 * buffering, playing or paused. It tells the service when that changes and when a track ends.
 */
public class MusicPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	private static final int IDLE = 0;
	private static final int BUFFERING = 1;
	private static final int PLAYING = 2;
	private static final int PAUSED = 3;

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final PlaybackService service;
	private int state = IDLE;

	MusicPlayer(PlaybackService service) {
		this.service = service;
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	public boolean isPlaying() {
		return state == PLAYING;
	}

	public boolean isPaused() {
		return state == PAUSED;
	}

	public boolean isBuffering() {
		return state == BUFFERING;
	}

	/** Starts buffering the stream or file; it plays once prepared. */
	void play(String source) {
		// reset returns the player to its idle state, which setDataSource requires, so a new track
		// can start while another is still streaming.
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(source);
			mediaPlayer.prepareAsync();
			state = BUFFERING;
		} catch (Exception e) {
			e.printStackTrace();
			state = IDLE;
		}
	}

	void stop() {
		mediaPlayer.reset();
		state = IDLE;
	}

	void pause() {
		mediaPlayer.pause();
		state = PAUSED;
	}

	void resume() {
		mediaPlayer.start();
		state = PLAYING;
	}

	void seekTo(int positionMs) {
		// Seeking and reading the position are done only on a prepared player; during buffering or
		// idle, getCurrentPosition reports 0.
		if (state == PLAYING || state == PAUSED) {
			mediaPlayer.seekTo(positionMs);
		}
	}

	int getCurrentPosition() {
		return state == PLAYING || state == PAUSED ? mediaPlayer.getCurrentPosition() : 0;
	}

	void release() {
		mediaPlayer.release();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		state = PLAYING;
		service.notifyChanged();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		state = IDLE;
		service.onTrackEnded();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		state = IDLE;
		service.notifyChanged();
		// Returning true marks the error as handled, so MediaPlayer does not also fire
		// onCompletion and the list does not advance.
		return true;
	}
}

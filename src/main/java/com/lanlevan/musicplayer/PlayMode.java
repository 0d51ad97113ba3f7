/*
 * Plain constants with no fields, compared by identity in switch statements.
 */
package com.lanlevan.musicplayer;

/**
 * PlayList is how a list is played (PlaybackService.setPlayMode); the others are the commands
 * that PlaybackService.handleCommand carries out.
 */
public enum PlayMode {
	PlayList, ShiftToTrack, SwitchCycleMode, PreviousTrack, PlayPause, NextTrack
}

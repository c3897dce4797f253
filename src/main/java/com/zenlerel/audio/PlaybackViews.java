package com.zenlerel.audio;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Holder for one list row's views, filled in by the code that inflates the layout.
 */
public class PlaybackViews {
	TextView durationText;
	TextView subtitleText;
	TextView dateText;
	TextView convertedText;
	TextView nameText;
	TextView positionText;
	SeekBar seekBar;
	LinearLayout folderLayout;
	RelativeLayout controlsLayout;
	ImageButton playPauseButton;
	ImageButton playStopButton;
	ImageButton convertButton;
	ImageButton moveButton;
	ImageButton renameButton;
	ImageButton shareButton;
	ImageButton deleteButton;
}

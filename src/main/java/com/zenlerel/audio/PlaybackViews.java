package com.zenlerel.audio;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Holder for one playback panel's views, filled in by the code that inflates the layout.
 */
public class PlaybackViews {
	TextView titleText;
	TextView subtitleText;
	TextView infoText;
	TextView statusText;
	TextView elapsedText;
	TextView durationText;
	SeekBar seekBar;
	LinearLayout progressLayout;
	RelativeLayout controlsLayout;
	ImageButton playPauseButton;
	ImageButton previousButton;
	ImageButton nextButton;
	ImageButton stopButton;
	ImageButton closeButton;
	ImageButton shuffleButton;
	ImageButton repeatButton;
}

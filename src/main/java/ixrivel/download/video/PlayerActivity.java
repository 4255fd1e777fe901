/*
 * Builds a VideoView in code as the whole screen, titles the activity after the Video received as
 * the "video" extra, and plays that video's file from getFilePath with a standard MediaController
 * attached.
 */
package ixrivel.download.video;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import ixrivel.download.video.entity.Video;

/**
 * Plays the file of the downloaded video given as the "video" extra.
 */
public class PlayerActivity extends Activity {

	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoView = new VideoView(this);
		setContentView(videoView);

		Video video = (Video) getIntent().getSerializableExtra("video");
		setTitle(video.getTitle());
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(video.getFilePath());
		videoView.start();
	}
}

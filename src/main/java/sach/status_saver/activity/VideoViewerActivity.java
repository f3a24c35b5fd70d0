/*
 * Plays one entry of the shared static Constants.videoList full screen, with standard media
 * controls, chosen by the position extra of the intent.
 */
package sach.status_saver.activity;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import sach.status_saver.utils.Constants;

/**
 * Plays the tapped video status.
 */
public class VideoViewerActivity extends AppCompatActivity {
    VideoView videoView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        // The position defaults to 0; an empty list or an out-of-range position throws here.
        videoView.setVideoPath(Constants.videoList.get(getIntent().getIntExtra(Constants.videoPositionKey, 0)).path);
        videoView.start();
    }
}

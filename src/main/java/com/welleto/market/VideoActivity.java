/*
 * Plays one video full screen. onCreate inflates video_play and hands its controls to a
 * VideoViewEx. It then starts the URL from the launching Intent and passes the package name and
 * VideoInfo list from the same Intent's extras. Playback pauses in onPause and seeks back to the
 * last position in onResume. This activity is registered as the completion listener, but both
 * callbacks are empty.
 */
package com.welleto.market;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.VideoViewEx;
import com.shenyingyong.market.R;

import java.util.ArrayList;

public class VideoActivity extends Activity implements VideoViewEx.OnVideoActionListener{
    private VideoViewEx mVideoViewEx = null;
    private RelativeLayout mVideoViewContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play);
        // Must run before the calls below, since mVideoViewEx is null until it is looked up.
        initVideoContent();
        mVideoViewContent.setVisibility(View.VISIBLE);
        mVideoViewEx.setPkgName(getIntent().getStringExtra("packagename"));
        mVideoViewEx.startVideoUrl(getIntent().getStringExtra("url"));
        ArrayList<CommonDataStructures.VideoInfo> videoInfo = getIntent().getParcelableArrayListExtra("videoInfor");
        mVideoViewEx.updateVideoTypeData(videoInfo);
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this seek runs on the first start too.
        mVideoViewEx.seekToLastPosition();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pausing when leaving the foreground lets onResume continue from the saved position.
        mVideoViewEx.pause();
    }


    @Override
    public void onVideoStart() {
        
    }


    /**
     * Registered in initVideoContent, but nothing happens when playback ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        
    }

    
    /**
     * Every control is looked up by id in video_play and handed to the VideoViewEx, which drives
     * them.
     */
    private void initVideoContent() {
        mVideoViewContent = (RelativeLayout)findViewById(R.id.detail_video_content);
        mVideoViewEx = (VideoViewEx)findViewById(R.id.videoview);
        mVideoViewEx.setVideoSettings((RelativeLayout)findViewById(R.id.video_type_group_content));
        mVideoViewEx.setVideoSettingsBtn((Button)findViewById(R.id.video_settings));
        mVideoViewEx.setVideoTips((TextView) findViewById(R.id.game_image_video_tips));
        mVideoViewEx.setVideoFrame((ImageView) findViewById(R.id.game_image_video_frame));
        mVideoViewEx.setProgressBar(findViewById(R.id.game_image_video_progress_content));
        mVideoViewEx.addOnVideoCompletionListener(this);
        mVideoViewEx.setVideoSeekBar((SeekBar)findViewById(R.id.video_seekBar));
        mVideoViewEx.setVideoTime((TextView)findViewById(R.id.video_time));
    }

}

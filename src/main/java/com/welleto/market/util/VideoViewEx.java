/*
 * Extends VideoView into a player that drives overlay views the host hands over: a poster frame, a
 * loading indicator, a seek bar, a time label, a tip label and a panel of radio buttons for
 * choosing among several URLs of the same video. Every overlay view must be set before playback,
 * because start, pause, the touch handler and the player callbacks use them without null checks.
 * Playback begins from startVideoUrl (Wi-Fi only) or from a tap. onPrepared records the duration
 * in milliseconds, a Handler loop refreshes the seek bar and clock once per second while playing,
 * and onCompletion and onError show the overlays again.
 */
package com.welleto.market.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.welleto.market.download.ArchiveMonitorNetworkUtil;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VideoViewEx extends VideoView implements View.OnTouchListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	private Context context;
	private ArrayList<CommonDataStructures.VideoInfo> videoInfos = new ArrayList<CommonDataStructures.VideoInfo>();
	private RelativeLayout mVideoSettings;
	private RadioGroup mVideoType;
	private TextView mVideoTips;
	private View mProgressBarContent;
	private ImageView mVideoFrame;
	private SeekBar mVideoSeekBar;
	private TextView mVideoTime;
	private Button mVideoSettingsBtn;
	/**
	 * Touch-down coordinates, compared in onTouch with the release point to tell a tap from a
	 * drag.
	 */
	private float downX, downY;
	private int selectedTypeId;
	/**
	 * Last seek-bar progress in milliseconds. onProgressChanged also updates it for the Handler's
	 * programmatic setProgress, so during playback it follows the current position, which
	 * switchVideoType reuses after loading another URL.
	 */
	private int seekTime;
	/**
	 * Set by onError and cleared by hideTips inside start; while set, start reloads the path,
	 * since onError has already called stopPlayback.
	 */
	private boolean isError;
	private long duration;
	/**
	 * Makes start send the analytics event only on the first call for this view instance.
	 */
	private boolean hasStartOver;
	private boolean isSetVideoUrl;
	private ArrayList<OnVideoActionListener> OnVideoCompletionLis = new ArrayList<VideoViewEx.OnVideoActionListener>();
	private static final int MSG_UPDATE_SEEKTIEM = 0; 
	private String videoUrl;
	private String pkgName;
	
	/**
	 * Listeners are kept in registration order and called in that order from onCompletion;
	 * duplicates are called once per registration.
	 */
	public void addOnVideoCompletionListener(OnVideoActionListener lis) {
		this.OnVideoCompletionLis.add(lis);
	}

	public VideoViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public VideoViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoViewEx(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){

		// Skips listener wiring in the layout editor preview, where no media player runs.
		if( !isInEditMode() ){
			this.context = context;
			setOnTouchListener(this);
			setOnCompletionListener(this);
			setOnPreparedListener(this);
			setOnErrorListener(this);
		}
	}
	
	public void setVideoSettingsBtn(Button btn){
		this.mVideoSettingsBtn = btn;
		mVideoSettingsBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mVideoSettings.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void setVideoSettings(RelativeLayout layout){
		this.mVideoSettings = layout;
		setVideoType((RadioGroup)mVideoSettings.findViewById(R.id.video_type_group));
	}
	
	public void setVideoType(RadioGroup typeView){
		this.mVideoType = typeView;
		mVideoType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The tag is the index stored by updateVideoTypeData, so button position and
				// videoInfos index agree.
				selectedTypeId = (Integer) group.findViewById(checkedId).getTag();
				CommonDataStructures.VideoInfo info = videoInfos.get(selectedTypeId);
				switchVideoType(info.mVideoUrl);
			}
		});
		
	}
	
	public static Comparator<CommonDataStructures.VideoInfo> comparator = new Comparator<CommonDataStructures.VideoInfo>() {  
        @Override
        public int compare(CommonDataStructures.VideoInfo lhs, CommonDataStructures.VideoInfo rhs) {  
            return lhs.mRatio - rhs.mRatio;
        }  
    }; 
	
	/**
	 * Does nothing for a null or empty list. Otherwise it replaces the stored entries, sorts them
	 * by ascending mRatio and selects the last one. mVideoType must already be set and must have
	 * at least as many children as there are entries.
	 */
	public void updateVideoTypeData(ArrayList<CommonDataStructures.VideoInfo> videoInfos){
		
		if( videoInfos != null && videoInfos.size() > 0 ){
			this.videoInfos.clear();
			this.videoInfos.addAll(videoInfos);
			Collections.sort(this.videoInfos, comparator);
			selectedTypeId = this.videoInfos.size() - 1;
			
			for( int i = 0; i < this.videoInfos.size(); i ++ ){
				this.mVideoType.getChildAt(i).setVisibility(View.VISIBLE);
				this.mVideoType.getChildAt(i).setTag(Integer.valueOf(i));
				
				// If that button was not already checked, checking it fires the group listener,
				// which calls switchVideoType with the last entry's URL.
				if( i == this.videoInfos.size() - 1 ){
					((RadioButton)this.mVideoType.getChildAt(i)).setChecked(true);
				}
				
			}
		}
	}
	
	public void setPkgName(String pkgName){
		this.pkgName = pkgName;
	}

	public void setVideoTips(TextView videoTips){
		this.mVideoTips = videoTips;
	}
	
	public void setVideoTime(TextView videoTime){
		this.mVideoTime = videoTime;
	}
	
	public void setVideoFrame(ImageView iv){
		this.mVideoFrame = iv;
	}
	
	public void setProgressBar(View progressBarContent){
		this.mProgressBarContent = progressBarContent;
	}
	
	
	public void setVideoSeekBar(SeekBar videoSeekBar) {
		this.mVideoSeekBar = videoSeekBar;
		mVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Backs off one second from the end, e.g. duration 60000 and progress 60000 seek
				// to 59000, while progress 30000 seeks to 30000.
				if( seekTime >= duration ){
					seekTo(seekTime - 1000);
				} else {
					seekTo(seekTime);
				}
				start();
				
				mVideoSettingsBtn.setVisibility(View.GONE);
				mVideoSettings.setVisibility(View.GONE);
				mVideoSeekBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				seekTime = progress;
			}
		});
	}
	
	
	
	public void startVideoUrl(String videoUrl){
		this.videoUrl = videoUrl;
		// Without Wi-Fi only the URL is stored and the poster shown. With the loading indicator
		// hidden, a later tap calls start, which sets the path because isSetVideoUrl is still
		// false.
		if( ArchiveMonitorNetworkUtil.isWifiNetwork(context) && Utils.isNetworkConnected(context)  ){
			setVideoPath(videoUrl);
			start();
		} else {
			mVideoFrame.setVisibility(View.VISIBLE);
			mProgressBarContent.setVisibility(View.GONE);
		}
	}
	
	public void switchVideoType(String videoUrl){
		mVideoSettings.setVisibility(View.GONE);
		mProgressBarContent.setVisibility(View.VISIBLE);

		this.videoUrl = videoUrl;
		setVideoPath(videoUrl);
		// Seeks to the position tracked in seekTime before starting, so playback continues at
		// about the same point on the new URL.
		seekToLastPosition();
		start();
	}
	
	
	public void start() {
		
		if( !this.hasStartOver ){
			
			// A null package name is replaced by an empty string before being logged and sent as
			// the event label.
			pkgName = pkgName == null ? "" : pkgName;
			
			PBLog.e("play_video", pkgName);
			
			MobclickAgent.onEvent(context, "play_video", pkgName);
			this.hasStartOver = true;
		}
		// The path is set again when it was never set or after an error, and the loading indicator
		// is shown until onPrepared hides it.
		if( this.videoUrl != null && ( !isSetVideoUrl  || isError ) ){
			setVideoPath(videoUrl);
			mProgressBarContent.setVisibility(View.VISIBLE);
		}
		
		mVideoFrame.setVisibility(View.GONE);
		mVideoTime.setVisibility(View.GONE);
		mVideoSettings.setVisibility(View.GONE);
		hideTips();
		
		// Starts the once-per-second refresh loop in the Handler.
		handler.sendEmptyMessage(MSG_UPDATE_SEEKTIEM);
		
		super.start();
		
		
	}
	
	/**
	 * Shows the poster, settings button, seek bar and time label. The Handler loop stops by itself
	 * on its next tick because isPlaying is then false.
	 */
	public void pause() {
		mVideoFrame.setVisibility(View.VISIBLE);
		mVideoSettingsBtn.setVisibility(View.VISIBLE);
		mVideoSeekBar.setVisibility(View.VISIBLE);
		mVideoTime.setVisibility(View.VISIBLE);

		super.pause();
	}
	
	public void seekToLastPosition(){
		seekTo(seekTime);
	}
	
	public void setVideoPath(String path){
		super.setVideoPath(path);
		isSetVideoUrl = true;
	}
	
	/**
	 * Each tick first removes pending messages of its type, so repeated start calls never run
	 * parallel refresh chains. A tick reschedules itself only while the video is playing.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_SEEKTIEM:
				handler.removeMessages(MSG_UPDATE_SEEKTIEM);
				if( VideoViewEx.this.isPlaying() ){
					
					mVideoSeekBar.setProgress(VideoViewEx.this.getCurrentPosition());
					mVideoTime.setText(formatCountDown((int)(VideoViewEx.this.getCurrentPosition() / 1000.0)) + "/" + formatCountDown((int)(duration / 1000.0)));
					
					handler.sendEmptyMessageDelayed(MSG_UPDATE_SEEKTIEM, 1000);
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Splits whole seconds into zero-padded hours, minutes and seconds, e.g. 3725 gives 1, 2 and
	 * 5, so the result is "01:02:05". Hours of 100 or more print with three digits.
	 */
	private String formatCountDown(int second){
		int hour = second / 3600;
		int min = second % 3600 / 60;
		int sec = second % 60;
		String stringHour = hour + "";
		if (hour < 10) {
			stringHour = "0" + stringHour;
		}
		
		String stringMin = min + "";
		if (min < 10) {
			stringMin = "0" + stringMin;
		}

		String stringSec = sec + "";
		if (sec < 10) {
			stringSec = "0" + stringSec;
		}

		return stringHour + ":" + stringMin + ":" + stringSec;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float upX = event.getX();
			float upY = event.getY();
			// Moves under 10 pixels on both axes count as a tap. A tap pauses a playing video, and
			// otherwise starts one only when the loading indicator is hidden, so taps during
			// loading are ignored.
			if (Math.abs(upX - downX) < 10 && Math.abs(upY - downY) < 10) {
				if (isPlaying()) {
					pause();
				} else if (mProgressBarContent.getVisibility() == View.GONE) {
					mVideoSettingsBtn.setVisibility(View.GONE);
					mVideoSettings.setVisibility(View.GONE);
					mVideoSeekBar.setVisibility(View.GONE);
					start();
				}

			}
			break;
		}
		return true;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mProgressBarContent.setVisibility(View.GONE);
		mVideoSettingsBtn.setVisibility(View.GONE);
		mVideoSettings.setVisibility(View.GONE);
		mVideoSeekBar.setVisibility(View.GONE);
		
		PBLog.e("onPrepared",  "getDuration(): " + getDuration());
		duration = getDuration();
		// The seek bar maximum is in milliseconds, matching the getCurrentPosition values that the
		// Handler feeds it.
		mVideoSeekBar.setMax((int)duration);
		mVideoTime.setText("00:00:00/" + formatCountDown((int)(duration / 1000.0)));
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		for(OnVideoActionListener lis : OnVideoCompletionLis) {
			lis.onCompletion(mp);
		}
		
		// Resets the tracked position, so a later URL switch starts from the beginning.
		seekTime = 0;
		mVideoFrame.setVisibility(View.VISIBLE);
		mVideoSettingsBtn.setVisibility(View.VISIBLE);
		mVideoSeekBar.setVisibility(View.VISIBLE);
		mVideoTime.setVisibility(View.VISIBLE);
	}
	
	private void showTips(int resId){
		mVideoTips.setText(resId);
		mVideoTips.setVisibility(View.VISIBLE);
		mVideoFrame.setVisibility(View.VISIBLE);
		mProgressBarContent.setVisibility(View.GONE);
	}
	
	private void hideTips(){
		isError = false;
		mVideoTips.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion; the shown tip also hides the loading indicator.
		stopPlayback();
		isError = true;
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			showTips(R.string.MEDIA_ERROR_MALFORMED);
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			showTips(R.string.MEDIA_ERROR_SERVER_DIED);
			break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			showTips(R.string.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK);
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			showTips(R.string.MEDIA_ERROR_UNKNOWN);
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			showTips(R.string.MEDIA_ERROR_TIMED_OUT);
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			showTips(R.string.MEDIA_ERROR_IO);
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			showTips(R.string.MEDIA_ERROR_UNSUPPORTED);
			break;
		default:
			showTips(R.string.MEDIA_ERROR_UNKNOWN);
			break;
		}
		return true;
	}
	
	public interface OnVideoActionListener {
		public void onCompletion(MediaPlayer mp);
		public void onVideoStart();
	}

}

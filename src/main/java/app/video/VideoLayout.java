/*
 * A black frame that hosts a VideoView with a media controller. It keeps the video centred in the
 * space the parent gives it.
 */
package app.video;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

@SuppressWarnings({"Convert2Diamond", "NullableProblems"})
public final class VideoLayout extends FrameLayout {
	public final VideoView videoView;
	
	public VideoLayout(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		// Initialize video view
		videoView = new VideoView(context);
		videoView.setMediaController(new MediaController(context));
		addView(videoView);
	}
	
	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The video is measured first so that its size can be copied into its layout params and
		// used for centring.
		this.videoView.measure(widthMeasureSpec, heightMeasureSpec);
		// The layout params exist because addView gave the child default ones.
		this.videoView.getLayoutParams().width = this.videoView.getMeasuredWidth();
		this.videoView.getLayoutParams().height = this.videoView.getMeasuredHeight();
		// Example: a parent 1080 wide and a video 960 wide give an x offset of 60; a video as wide
		// as the parent or wider is pinned to 0.
		if (parentWidth > this.videoView.getLayoutParams().width)
			this.videoView.setX((parentWidth - this.videoView.getLayoutParams().width) / 2);
		else this.videoView.setX(0);
		if (parentHeight > this.videoView.getLayoutParams().height)
			this.videoView.setY((parentHeight - this.videoView.getLayoutParams().height) / 2);
		else this.videoView.setY(0);
		// The frame then measures itself and its children using the updated layout params.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	// Accessor methods
	
	public void setVideoURI(Uri uri) {videoView.setVideoURI(uri);}
}

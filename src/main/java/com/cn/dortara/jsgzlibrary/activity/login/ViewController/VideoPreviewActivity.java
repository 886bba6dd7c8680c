/*
 * Plays the video named by the videopath extra in a loop and lets the user redo or confirm it.
 * Redo finishes with no result set. Confirm returns result code 2 with the same path, which is the
 * code ShotVideoActivity waits for.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;

public class VideoPreviewActivity extends NewBaseActivity implements View.OnClickListener {
    @Override
    protected void initNavTitle(TextView navTitle) {
        navTitle.setText("证明视频");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_preview;
    }
    VideoView videoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.videoView = this.findViewById(R.id.camera);
        this.findViewById(R.id.againbtn).setOnClickListener(this);
        this.findViewById(R.id.shurebtn).setOnClickListener(this);

        Uri videoUri = Uri.parse(this.getIntent().getStringExtra("videopath"));
        videoView.setVideoURI(videoUri);

        // 视频准备完成后按视频宽高比调整高度并开始播放
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 1. 获取视频资源的宽高
                int vWidth = mp.getVideoWidth(); // 宽度
                int vHeight = mp.getVideoHeight(); // 高度
                // 2. 按视频宽高比和videoview的宽度计算高度
                int width = videoView.getWidth();
                // Height follows the video's aspect ratio at the view's current width. For
                // example, a 480×640 video in a 1080-pixel-wide view gives scale 640/480 ≈ 1.333
                // and a height of 1440.
                float scale = (float) vHeight / (float) vWidth;
                int height = (int) (width * scale);

                // 3. 获取VideoView的布局参数并设置高度
                ViewGroup.LayoutParams params = videoView.getLayoutParams();
                params.height = height;
                // 4. 设置给videoview
                videoView.setLayoutParams(params);

                // 5. 如果还没开始播放才开始播放
                if (videoView.isPlaying())
                    return;
                videoView.start();
            }
        });
        // 监听循环播放
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarts on the first completion and turns looping on, so later plays repeat
                // inside the player.
                mp.start();
                mp.setLooping(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts playback after a pause. onPrepared skips its own start when the video is
        // already playing.
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.againbtn){
            this.finish();
        }else if (view.getId() == R.id.shurebtn){
            // Returns the path exactly as it was received, so the caller gets the same string it
            // passed in.
            Intent intent = new Intent();
            intent.putExtra("videopath",this.getIntent().getStringExtra("videopath"));
            setResult(2,intent);
           this.finish();
        }
    }
}

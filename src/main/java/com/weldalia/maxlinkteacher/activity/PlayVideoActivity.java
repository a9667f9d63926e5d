/*
 * Plays one video whose address and thumbnail come from the launching Intent, using the player's
 * IJK backend and a controller that shows the thumbnail. Playback starts as soon as the screen is
 * created. The player is released in onStop, and the back key goes first to the player manager.
 */
package com.weldalia.maxlinkteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.common.LogUtil;
import com.weldalia.maxlinkteacher.common.StatusBarUtil;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.NiceVideoPlayerManager;
import com.xiao.nicevideoplayer.TxVideoPlayerController;

public class PlayVideoActivity extends AppCompatActivity {
    private static final String TAG = LogUtil.makeAppLogTag(PlayVideoActivity.class);

    // 上下文参数
    private Context mContext;

    private NiceVideoPlayer mNiceVideoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        mContext = this;

        // 状态栏透明
        new StatusBarUtil(mContext).setStatusBarFullTransparent();

        Intent intent = getIntent();
        String videoPath = intent.getStringExtra("videoPath");
        // Backslashes in both paths become forward slashes before use, for example a\b.mp4 becomes
        // a/b.mp4.
        videoPath = videoPath.replaceAll("\\\\","/");

        String thumbnailPath = intent.getStringExtra("thumbnailPath");
        thumbnailPath = thumbnailPath.replaceAll("\\\\","/");

        init(videoPath, thumbnailPath);
    }

    private void init(String videoPath, String thumbnailPath) {

        mNiceVideoPlayer = findViewById(R.id.nice_video_player);
        mNiceVideoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK); // IjkPlayer or MediaPlayer
        mNiceVideoPlayer.setUp(videoPath, null);
        TxVideoPlayerController controller = new TxVideoPlayerController(this);
        controller.setTitle("");

        // The thumbnail goes into the controller's image view before the controller is attached
        // and playback starts.
        Glide.with(this).load(thumbnailPath).crossFade().into(controller.imageView());
        mNiceVideoPlayer.setController(controller);
        mNiceVideoPlayer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is released when the screen stops, and start is called only in onCreate, so
        // coming back does not resume on its own.
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
    }

    @Override
    public void onBackPressed() {
        // If the player manager handles back, the activity stays open.
        if (NiceVideoPlayerManager.instance().onBackPressd()) return;
        super.onBackPressed();
    }
}

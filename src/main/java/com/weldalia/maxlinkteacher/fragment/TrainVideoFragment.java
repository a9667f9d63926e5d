/*
 * Extends CommonWebFragment by placing a video player 200dp tall above the inherited list web
 * page. Its arguments supply the page url plus trainId, sectionId and position, which are appended
 * to that url as query parameters. They also supply videoPath and title for the first video.
 * changeVideo swaps in another video and thumbnail from any thread. The player is released when
 * the fragment is destroyed.
 */
package com.weldalia.maxlinkteacher.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.NiceVideoPlayerManager;
import com.xiao.nicevideoplayer.TxVideoPlayerController;

/**
 * 培训视频：上方播放视频，下方为列表网页
 */
public class TrainVideoFragment extends CommonWebFragment {

    private NiceVideoPlayer mNiceVideoPlayer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment arguments are kept across recreation, so rewriting the url only on a fresh
        // start avoids appending the parameters twice.
        if (savedInstanceState == null) {
            //列表网页需要培训、章节和当前位置
            Bundle args = getArguments();
            String url = args.getString("url");
            // E.g. list.html with trainId 7, sectionId 3 and position 2 becomes
            // list.html?trainId=7&sectionId=3&currentIndex=2; a url that already contains "?" gets
            // "&" instead.
            args.putString("url", url + (url.contains("?") ? "&" : "?") + "trainId=" + args.getString("trainId")
                    + "&sectionId=" + args.getString("sectionId") + "&currentIndex=" + args.getString("position"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View webView = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        mNiceVideoPlayer = new NiceVideoPlayer(getActivity());
        // Converts 200dp to pixels; at density 2.0 this is 400px.
        int height = (int) (200 * getResources().getDisplayMetrics().density);
        layout.addView(mNiceVideoPlayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // A height of 0 with weight 1 makes the web view take all the remaining height.
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        play(getArguments().getString("videoPath"), null);
        return layout;
    }

    /** 切换视频 */
    public void changeVideo(final String videoUrl, final String thumbnail) {
        //必须在主线程中调用
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Releases whatever player the manager currently tracks before mNiceVideoPlayer is
                // set up again.
                NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
                play(videoUrl, thumbnail);
            }
        });
    }

    private void play(String videoPath, String thumbnail) {
        mNiceVideoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
        // Backslashes in the path become forward slashes, as they do for the thumbnail below.
        mNiceVideoPlayer.setUp(videoPath.replaceAll("\\\\", "/"), null);
        TxVideoPlayerController controller = new TxVideoPlayerController(getActivity());
        controller.setTitle(getArguments().getString("title"));
        if (thumbnail != null) {
            Glide.with(this).load(thumbnail.replaceAll("\\\\", "/")).crossFade().into(controller.imageView());
        }
        mNiceVideoPlayer.setController(controller);
        mNiceVideoPlayer.start();
    }

    @Override
    public void onDestroy() {
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
        super.onDestroy();
    }
}

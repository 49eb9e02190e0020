/*
 * Plays one looping video, named by the "mp4" extra, on a TextureView. onCreate splits the extra
 * and makes sure the file is in the external cache. It copies the file from assets, or downloads
 * it on a worker thread that reports through handler messages 2, 0 and 1 when the asset is absent.
 * Playback starts through playVideo once both the surface and the file are ready, in either order,
 * and onPrepared sizes the view and seeks to any saved position. Every pause records the position,
 * releases the player, returns result 99 and finishes, and MainActivity then reopens it.
 */
package com.zenvaria.hotsongs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoActivity extends Activity  implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    TextureView textureView;
    MediaPlayer mediaPlayer;
    private SurfaceTexture mTexture;
    private Surface surface;
    String mp4Name;
    int mPlayingPos = 0;
    ProgressBar progressBar;
    TextView hintText;
    /**
     * False only while a download runs; playVideo will not start until it is true. It is volatile
     * because the download thread sets it.
     */
    volatile boolean videoIsReady;
    static Handler handler = new MyHandler();
    /**
     * The download callback returns this flag, so clearing it in onDestroy stops the copy loop.
     */
    volatile boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        progressBar = findViewById(R.id.progressBar);
        hintText = findViewById(R.id.hintText);

        Intent intent = getIntent();
        String info = intent.getStringExtra("mp4");
        Log.d("xxoo", "info = " + info);
        if (info == null) {
            finish();
            return;
        }
        // The fields are file, name, author and song. Fewer than four parts closes the player at
        // once, and items[1] is never read here.
        String[] items = info.split(",");
        if (items.length < 4) {
            finish();
            return;
        }
        mp4Name = items[0];

        progressBar.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);

        final String cacheFile = Utils.getCacheName(this, mp4Name);

        // The file is treated as playable unless the download branch below clears this.
        videoIsReady = true;

        // An existing cache file is taken to be complete. The cleanup paths below delete partial
        // copies to keep that true.
        if (!(new File(cacheFile).exists())) {
            try (InputStream inputStream = Utils.getAssetsFile(this, mp4Name);
                 FileOutputStream fos = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
            } catch (FileNotFoundException e) {
                // Reached when the asset does not exist or the cache file cannot be opened for
                // writing. The progress views are shown and the file is fetched from the base
                // address instead.
                progressBar.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                videoIsReady = false;
                isDownloading = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The base address is the "cdn" setting, so a run can point it at another server.
                        String cdn = getSharedPreferences("xxoo", MODE_PRIVATE).getString("cdn", "https://cdn.example/tiktok/");
                        String saved = Utils.loadRemoteFile(VideoActivity.this, Uri.parse(cdn + mp4Name),
                                new DownloadingCallback() {
                                    @Override
                                    public boolean updateProgress(long current, long total) {
                                        // For example, 2,500,000 of 10,000,000 bytes gives 25. The
                                        // callback runs on the download thread, so the views get
                                        // the value through message 2.
                                        int percentage = (int)(current * 100 / total);
                                        handler.obtainMessage(2, percentage, 0, VideoActivity.this).sendToTarget();
                                        return isDownloading;
                                    }
                                });
                        // Still true and a saved file mean the download finished. Message 0 hides
                        // the progress UI, and 1 plays if the surface is ready.
                        if (isDownloading && saved != null) {
                            Log.d("xxoo", "play the video");
                            videoIsReady = true;
                            handler.obtainMessage(0, VideoActivity.this).sendToTarget();
                            handler.obtainMessage(1, VideoActivity.this).sendToTarget();
                        } else {
                            // After cancellation or a failed download the partial file is deleted.
                            // Otherwise the exists() check above would treat it as cached on the
                            // next open.
                            File maybeUnfinishedFile = new File(cacheFile);
                            if (maybeUnfinishedFile.exists()) {
                                maybeUnfinishedFile.delete();
                                Log.d("xxoo", "the unfinished file deleted");
                            } else {
                                Log.d("xxoo", "the unfinished file not found");
                            }
                        }
                    }
                }).start();
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy would pass the exists() check above as a cached video.
                new File(cacheFile).delete();
            }
        }

        String author = items[2];
        String song = items[3];

        // Set only when MainActivity reopens the player after a pause; 0 plays from the start.
        mPlayingPos = intent.getIntExtra("position", 0);

        TextView label = findViewById(R.id.nameLabel);
        label.setText("@" + author);
        label = findViewById(R.id.songLabel);
        label.setText("#" + song);
        textureView = findViewById(R.id.videoView);

        textureView.setSurfaceTextureListener(this);

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player is released here as well as in onPause, which then finds it null.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                finish();
            }
        });
        findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToOthers(mp4Name);
            }
        });
    }

    /**
     * Moves download-thread events onto the handler's looper: 0 hides the progress views, 1 tries
     * to play, and 2 shows arg1 as a percentage.
     */
    static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    VideoActivity activity = (VideoActivity) msg.obj;
                    activity.progressBar.setVisibility(View.GONE);
                    activity.hintText.setVisibility(View.GONE);
                    break;
                case 1:
                    activity = (VideoActivity) msg.obj;
                    activity.checkAndPlay();
                    break;
                case 2:
                    activity = (VideoActivity) msg.obj;
                    activity.progressBar.setProgress(msg.arg1);
                    activity.hintText.setText(msg.arg1 + "% Finished");
                    break;
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("xxoo", "onSurfaceTextureAvailable");
        // This is one route to playback. Message 1 and onResume cover a file that becomes ready
        // after the surface does.
        playVideo();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("xxoo", "onSurfaceTextureDestroyed");
        // Returning false leaves the SurfaceTexture for the app to release, which onPause does.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e("xxoo", "on prepared called");
        if (mp != null) {
            try {
                // 视频的原始分辨率
                int vWidth = mp.getVideoWidth();
                int vHeight = mp.getVideoHeight();

                // 获取屏幕分辨率
                if (vWidth < vHeight) {
                    // Only portrait videos resize the view to the video's aspect ratio. On a 1080
                    // x 2340 screen at density 2.75 with a 720 x 1280 video, the screen ratio 0.46
                    // is below the video's 0.5625. The height becomes (1080 / 2.75) / 0.5625 =
                    // 698.2 dp, which dip2px turns back into about 1920 px.
                    DisplayMetrics  metrics = this.getResources().getDisplayMetrics();
                    float density = metrics.density;        // 屏幕密度（0.75 / 1.0 / 1.5）
                    int screenWidth = metrics.widthPixels;  // 屏幕宽度(像素）
                    int screenHeight = metrics.heightPixels;  // 屏幕高度(像素）

                    float sWidth  = screenWidth;
                    float sHeight = screenHeight;

                    float vRatio = vWidth / ((float)vHeight);

                    ViewGroup.LayoutParams params = textureView.getLayoutParams();
                    float sRatio = sWidth / sHeight;
                    // A screen at least as wide, relative to its height, as the video keeps its
                    // height and narrows the view; otherwise the width stays and the height
                    // shrinks.
                    if (sRatio >= vRatio) {
                        // 根据分辨率比例来调整TextureView的宽度
                        sWidth = (sHeight / density) * vRatio;
                        params.width = Utils.dip2px(this, sWidth);
                    } else {
                        // 根据分辨率比例来调整TextureView的高度
                        sHeight = (sWidth / density) / vRatio;
                        params.height = Utils.dip2px(this, sHeight);
                    }
                    Log.e("xxoo", "w = " + screenWidth + ", h=" + screenHeight + ",d=" + density + ",lw=" + params.width + ",lh="+params.height);
                    textureView.setLayoutParams(params);//控制textureView的显示范围
                }
                Log.d("xxoo", "position = " + mPlayingPos);
                // seekTo takes milliseconds, the same unit getCurrentPosition gave in onPause.
                if (mPlayingPos > 0) {
                    mp.seekTo(mPlayingPos);
                }
                // Cleared so that a later prepare starts from the beginning.
                mPlayingPos = 0;
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                // 开始播放
                mp.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Plays only once the texture exists; otherwise onSurfaceTextureAvailable starts playback
     * later.
     */
    void checkAndPlay() {
        if (textureView.isAvailable()) {
            playVideo();
        }
    }

    protected void playVideo() {
        // The mediaPlayer check keeps the surface callback, message 1 and onResume from creating a
        // second player.
        if (videoIsReady == false || mediaPlayer != null) {
            return ;
        }
        mTexture = textureView.getSurfaceTexture();
        surface = new Surface(mTexture);
        initMediaPlayer();
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        try {
            Uri videoUrl = getVideoPath(mp4Name, false);
            mediaPlayer.setDataSource(this, videoUrl);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);//监听视频是否准备完成
            mediaPlayer.setOnErrorListener(this);//监听视频播放错误
            mediaPlayer.setLooping(true);//设置重复循环
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // A player whose source failed cannot be stopped, so it is released and dropped.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("xxoo", "media player error:" + what);
        Toast.makeText(this, R.string.unsupport, Toast.LENGTH_SHORT).show();
        // Returning false leaves the error unhandled, which makes MediaPlayer call its completion
        // listener. None is registered, so only the toast shows.
        return false;
    }

    /**
     * A missing file is only logged; the URI is built anyway.
     */
    Uri getVideoPath(String mp4Path, boolean needForShare) {
        String cacheFile = Utils.getCacheName(this, mp4Path);
        if (!(new File(cacheFile)).exists()) {
            Log.d("xxoo", "file " + mp4Path + " not found in cached dir");
        }

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && needForShare) {//API>=24 ,needForShare 为true时才用content://
            // The authority comes from R.string.authorities and must match the FileProvider
            // declared for the app.
            uri = FileProvider.getUriForFile(this, this.getString(R.string.authorities), new File(cacheFile));
        } else {
            uri = Uri.parse("file://" + cacheFile);
        }
        return uri;
    }

    /**
     * 分享到其他“app”
     */
    void shareToOthers(String filePath) {
        try {
            Uri uri = getVideoPath(filePath, true);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);//设置分享行为
            intent.setType("video/*");//设置分享内容的类型
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //Android 7.0以上要加上这句
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);//Intent.EXTRA_STREAM         对应外部应用的intent-filter android:name="android.intent.action.SEND"
            startActivity(Intent.createChooser(intent, getString(R.string.share)));//系统选择器
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        Log.d("xxoo", "in pause");
        if (mediaPlayer != null) {
            // The position, in milliseconds, is saved before the player is released and is handed
            // back through the intent.
            mPlayingPos = mediaPlayer.getCurrentPosition();
            Log.d("xxoo", "in pause, position = " + mPlayingPos);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (null != mTexture) {
            mTexture.release();
        }
        // The launching intent goes back with "position" added, so MainActivity can start it again
        // unchanged.
        Intent data = this.getIntent();
        data.putExtra("position", mPlayingPos);
        this.setResult(99, data);
        // Because the player finishes on every pause, it never stays in the background;
        // MainActivity reopens it at the saved position instead.
        finish();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d("xxoo", "in destroy");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Clearing the flag makes the next progress callback return false, which ends the copy;
        // the thread then deletes the partial file.
        if (isDownloading) {
            isDownloading = false;
            Log.d("xxoo", "downloading is switched to false");
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d("xxoo", "in resume");
        super.onResume();
        // Covers a surface that already exists when the activity resumes.
        checkAndPlay();
    }
}

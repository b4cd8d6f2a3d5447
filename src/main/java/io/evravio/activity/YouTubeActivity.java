/*
 * Plays one video full screen and then leaves, either back to the caller or to HomeActivity.
 * onCreate reads the video id and the FromApp flag from the intent and starts player
 * initialisation with this activity as the listener. On success playVideo loads the video, forces
 * fullscreen and registers listeners. The end of the video and the back key both follow the same
 * exit rule. A recoverable initialisation error shows a dialog whose result, returned through
 * onActivityResult, starts initialisation again.
 */
package io.evravio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import io.evravio.HomeActivity;
import io.evravio.voice.R;

public class YouTubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * Both constants are 1, so the request code passed to getErrorDialog matches REQUEST_CODE in
     * onActivityResult.
     */
    private static final int DIALOG_RECOVERABLE=1;
    private static final int REQUEST_CODE = 1;

    /**
     * Static, so the id survives across instances; onCreate overwrites it from the intent and
     * restores the default when the intent has none.
     */
    public static String videoId = "yAjsxMD1GGM";
    private YouTubePlayerView playerView;
    String label="";
    /**
     * True when the caller passed FromApp; it decides whether leaving just finishes or first opens
     * HomeActivity.
     */
    boolean fromApp=false;
    // Holds the delayed play after a fullscreen change; onDestroy drops it with the player.
    private final Handler handler = new Handler();

    /**
     * Looks up the same view that onCreate stores in playerView.
     */
    private YouTubePlayer.Provider getPlayerView() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }


    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        // A recoverable error shows the player library's own dialog; any other error is shown as a
        // long toast built from the error_player format string.
        if (error.isUserRecoverableError()) {
            error.getErrorDialog(this, DIALOG_RECOVERABLE).show();
        } else {
            String errorMessage =
                    String.format(getString(R.string.error_player), error.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // When the player was restored it keeps its own state, so only a fresh player loads the
        // video.
        if (!wasRestored) {
            playVideo( player, videoId);
                     }
    }


    /**
     * Each fullscreen change brings the view to the front and, three seconds later, calls play
     * again.
     */
    public void playVideo(final YouTubePlayer player, String id) {
        player.loadVideo(id);
        player.play();
        player.setFullscreen(true);
        player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
            @Override
            public void onFullscreen(boolean isFullscreen) {
                Log.e(getLocalClassName(),"FullScreenListener----"+isFullscreen);
                playerView.bringToFront();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        player.play();
                    }
                }, 3000);

            }
        });

        player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(String loadedVideoId) {
                // Once the video has loaded, playback restarts from 100 ms.
                player.seekToMillis(100);
                player.play();
            }

            @Override
            public void onAdStarted() {
            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoEnded() {
                // Matches onBackPressed: a caller from inside the app gets control back directly;
                // otherwise HomeActivity is started before this activity finishes.
                if(fromApp){
                    finish();
                }
                else{
                    startActivity(new Intent(YouTubeActivity.this, HomeActivity.class));
                    finish();
                }
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
                Log.e("YouTubePlayer.",errorReason.toString());
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Retry recovering from last error
            getPlayerView().initialize("YOUR_YOUTUBE_API_KEY", this);
        }
    }

    @Override
    public void onBackPressed(){
        if(fromApp){
            finish();
        }
        else{
            startActivity(new Intent(YouTubeActivity.this, HomeActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_you_tube);
        playerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        try {
            // getStringExtra gives null when video_id is absent, and the null check below replaces
            // that with the default id.
            videoId = getIntent().getStringExtra("video_id");
            fromApp=getIntent().getBooleanExtra("FromApp",false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == videoId) {
            videoId = "yAjsxMD1GGM";
        }
        Log.e("YoutubeActivity","Video code:"+videoId);

        try {
            playerView.initialize("YOUR_YOUTUBE_API_KEY", this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records in App whether this activity is in the foreground, clearing the flag on pause
        // and setting it on resume.
        io.evravio.utils.App.setActivityVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        io.evravio.utils.App.setActivityVisible(true);
    }
}

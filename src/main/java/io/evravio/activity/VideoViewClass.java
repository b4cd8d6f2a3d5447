/*
 * Opens a link passed in the intent inside a WebView. A progress dialog stays up until the page
 * finishes, and an alert appears when loading fails. onCreate creates both dialogs before calling
 * loadVideo, because the WebViewClient callbacks use them. Back either just closes the screen or
 * opens HomeActivity first, depending on the FromApp extra.
 */
package io.evravio.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import io.evravio.HomeActivity;
import io.evravio.utils.App;
import io.evravio.voice.R;

public class VideoViewClass extends AppCompatActivity {
    WebView webView;
    ProgressDialog loadingDialog;
    AlertDialog errorDialog;
    String videoLink = "";
    boolean fromApp = false;

    public void loadVideo(String url) {
        // JavaScript is enabled before the client is set and the URL loaded, so the page can run
        // scripts from its first load.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.setWebViewClient(new WebViewClient() {
            // onPageFinished can fire more than once; the isShowing check makes later calls do
            // nothing.
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("loadVideo", "Finished loading URL: " + url);
                if (VideoViewClass.this.loadingDialog.isShowing()) {
                    VideoViewClass.this.loadingDialog.dismiss();
                }
            }

            // The same errorDialog is reused: each error overwrites its title, message and button,
            // then shows it again. The OK listener is empty, so a tap only closes the dialog.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("loadVideo", "Error: " + description);
                Toast.makeText(VideoViewClass.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                VideoViewClass.this.errorDialog.setTitle("Error");
                VideoViewClass.this.errorDialog.setMessage(description);
                VideoViewClass.this.errorDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                VideoViewClass.this.errorDialog.show();
            }
        });
        this.webView.loadUrl(url);
        this.webView.bringToFront();
    }

    @Override
    public void onBackPressed() {
        // With FromApp true, the screen just closes onto the caller. Otherwise HomeActivity is
        // started first, so leaving this screen lands there.
        if (this.fromApp) {
            finish();
            return;
        }
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        this.webView = (WebView) findViewById(R.id.webView);
        this.errorDialog = new AlertDialog.Builder(this).create();
        // The progress dialog is shown before loading starts, so onPageFinished has a dialog to
        // dismiss.
        this.loadingDialog = ProgressDialog.show(this, "OneApp", "Loading please wait...");
        // getExtras must be non-null, so the intent has to carry extras. A missing FromApp reads
        // as false, and a missing link as null.
        this.fromApp = getIntent().getExtras().getBoolean("FromApp");
        this.videoLink = getIntent().getExtras().getString("link");
        loadVideo(this.videoLink);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.setActivityVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setActivityVisible(true);
    }
}

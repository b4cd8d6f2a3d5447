/*
 * Lists the conversations stored as unsubscribed, loaded from EventDatabase off the main thread.
 * onCreate finds the RecyclerView, starts the load and records a screen view. When the load ends,
 * the result is in the static mutedConversations and a new UnsubscribedAdapter is attached on the
 * UI thread. onResume and onPause report visibility to App.
 */
package io.evravio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.evravio.utils.App;
import io.evravio.voice.R;

import java.util.ArrayList;

import app.timeline.AppItem;
import app.timeline.LocalizedText;
import app.timeline.UnsubscribedAdapter;
import app.timeline.EventDatabase;
import app.timeline.EventQueries;

public class UnSubscribed extends Activity {
    /**
     * Each load replaces this list rather than clearing it; it starts empty and keeps the last
     * result across instances.
     */
    public static ArrayList<AppItem> mutedConversations = new ArrayList<>();
    RecyclerView mutedList;
    UnsubscribedAdapter mutedAdapter;
    Tracker analyticsTracker;

    void loadTitle() {
        LocalizedText.setTextViewText((TextView) findViewById(R.id.title), "MutedConversationsLabel");
    }

    /**
     * The database query runs on a new thread, and only the adapter step goes back to the UI
     * thread, where views must be touched. If the load throws, the error is printed and no adapter
     * is set, so the list stays blank.
     */
    void loadMutedConversations() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    UnSubscribed.mutedConversations = new EventDatabase(UnSubscribed.this).loadUsers(EventQueries.getUnsubscribedUsersSql());
                    UnSubscribed.this.runOnUiThread(new Runnable() {
                        public void run() {
                            UnSubscribed.this.mutedAdapter = new UnsubscribedAdapter(UnSubscribed.this);
                            UnSubscribed.this.mutedList.setAdapter(UnSubscribed.this.mutedAdapter);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Takes a View so it can act as a click handler; it only closes the screen.
     */
    public void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_subscribed);
        loadTitle();
        // mutedList must be assigned before loadMutedConversations, because the task that load
        // posts sets its adapter.
        this.mutedList = (RecyclerView) findViewById(R.id.view_user);
        this.mutedList.setLayoutManager(new LinearLayoutManager(this));
        loadMutedConversations();
        this.analyticsTracker = ((App) getApplication()).getTracker();
        this.analyticsTracker.setScreenName("View_Mute");
        this.analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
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

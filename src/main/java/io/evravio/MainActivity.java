package io.evravio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

import io.evravio.activity.Walkthrough;

/**
 * The launcher: opens the walkthrough on the first run and the home screen afterwards.
 */
public class MainActivity extends Activity {

    /**
     * The row a notification tap asks for; TimeLine opens it after its first page and resets it.
     */
    public static long rowId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
        if (getIntent().hasExtra("ROW_ID")) {
            rowId = getIntent().getLongExtra("ROW_ID", 0);
        }
        // Events older than the installation are not stored.
        if (!prefs.contains("INSTALLATION_TIME")) {
            prefs.edit().putString("INSTALLATION_TIME",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).apply();
        }
        if (prefs.getBoolean("Walkthrough", false)) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            startActivity(new Intent(this, Walkthrough.class));
        }
        finish();
    }
}

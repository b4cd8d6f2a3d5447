/*
 * Asks for a display name and acceptance of the terms, then stores the user as registered in the
 * "ONEAPP" preferences and moves on to HomeActivity. onCreate records a screen view, colours the
 * status bar on Lollipop and later, and fills the button and terms text from LocalizedText.
 * onResume puts focus on the name field.
 */
package io.evravio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.evravio.HomeActivity;
import io.evravio.utils.App;
import io.evravio.voice.R;

import app.timeline.LocalizedText;

public class Registration extends Activity {
    Button sendButton;
    EditText nameField;
    Tracker analyticsTracker;
    CheckBox termsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // The keyboard opens for the name field that onResume focuses.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        this.analyticsTracker = ((App) getApplication()).getTracker();
        this.analyticsTracker.setScreenName("View_Registration");
        this.analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // setStatusBarColor exists only from Lollipop, so older versions keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS before setStatusBarColor takes
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        this.nameField = (EditText) findViewById(R.id.name);
        this.sendButton = (Button) findViewById(R.id.btn_send);
        this.termsCheckBox = (CheckBox) findViewById(R.id.TCCheckBox);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both checks use the trimmed name, so a name made only of spaces counts as empty.
                // Example: "  Ana " is stored as "Ana", while "   " shows the name toast.
                SharedPreferences.Editor editor = Registration.this.getSharedPreferences("ONEAPP", MODE_PRIVATE).edit();
                if (Registration.this.nameField.getText().toString().trim().length() > 0) {
                    if (Registration.this.termsCheckBox.isChecked()) {
                        // The name is applied on its own first. The three flags set to true and an
                        // empty InstallationID follow, applied and then committed; commit returns
                        // only after the write to disk.
                        editor.putString("Name", Registration.this.nameField.getText().toString().trim()).apply();
                        editor.putBoolean("Walkthrough", true);
                        editor.putBoolean("AUTHENTICATED", true);
                        editor.putBoolean("IS_UPGRADED", true);
                        editor.putString("InstallationID", "");
                        editor.apply();
                        editor.commit();
                        // finish removes this screen, so pressing back from HomeActivity does not
                        // return here.
                        Registration.this.startActivity(new Intent(Registration.this, HomeActivity.class));
                        Registration.this.finish();
                    } else {
                        Toast.makeText(Registration.this, "Please accept terms and conditions", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Registration.this, "Please enter your name to continue", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Button text is looked up under the key NextLabel. The terms text comes from
        // AcceptTandCBox, is parsed as HTML and gets LinkMovementMethod so its links respond to
        // taps.
        LocalizedText.setTextViewText(this.sendButton, "NextLabel");
        // API 24 and up use the form of fromHtml that takes a mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.BTCtext)).setText(Html.fromHtml(LocalizedText.getText("AcceptTandCBox"), Html.FROM_HTML_MODE_COMPACT));
        } else {
            ((TextView) findViewById(R.id.BTCtext)).setText(Html.fromHtml(LocalizedText.getText("AcceptTandCBox")));
        }
        ((TextView) findViewById(R.id.BTCtext)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is requested on every resume, so coming back to this screen puts the cursor in the
        // name field again.
        this.nameField.requestFocus();
    }
}

/*
 * Shows a cancelable dialog with a transparent background, holding an indeterminate progress bar
 * drawn by a custom ProgressDrawable.
 */
package app.timeline;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.evravio.voice.R;

public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = ProgressDialogFragment.class.getSimpleName();
    private ProgressDrawable progressDrawable;

    /**
     * Attaches an empty arguments bundle, so getArguments is non-null after creation.
     */
    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog.
        AlertDialog.Builder
                builder = new AlertDialog.Builder(getActivity(), R.style.Custom_Dialog);

        // Inflated with a null parent, so layout parameters declared on the root of progress_bar
        // are ignored.
        View v = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null);
        ProgressSettings settings = new ProgressSettings(getActivity());
        progressDrawable = new ProgressDrawable(settings);
        builder.setView(v);
        // Cancelable, so a back press can dismiss the dialog.
        builder.setCancelable(true);
        settings.setStrokeWidth(10);
        int color = Color.parseColor("#275A6A");
        // MULTIPLY scales each color channel of the drawable by this color, tinting the spinner to
        // the same color used for the label below.
        progressDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ProgressBar p = (ProgressBar) v.findViewById(R.id.progress);
        p.setIndeterminateDrawable(progressDrawable);
        TextView loadingLabel = (TextView) v.findViewById(R.id.status_message);
        loadingLabel.setTextColor(Color.parseColor("#275A6A"));
        progressDrawable.start();
        AlertDialog dialog = builder.create();
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout is visible, not
        // the dialog window's own background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        return dialog;
    }
}

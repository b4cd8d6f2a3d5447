package com.wooplr.spotlight;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wooplr.spotlight.utils.SpotlightListener;

/**
 * Stand-in for the first-run tip overlay, which no registry serves: a mask over the activity
 * that leaves the target clear, with the heading and sub-heading beside it. A touch closes it
 * and tells the listener the tip's usage id.
 */
public class SpotlightView extends FrameLayout {

    private View target;
    private final Rect targetRect = new Rect();
    private final TextView headingTv;
    private final TextView subHeadingTv;
    private final LinearLayout textLayout;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long introAnimationDuration = 400;
    private long fadeinTextDuration = 400;
    private long lineAnimDuration = 300;
    private boolean revealAnimation = true;
    private boolean performClick = false;
    private boolean dismissOnTouch = true;
    private boolean dismissOnBackPress = true;
    private boolean dismissAfterShown = false;
    private boolean shownCompletely = false;
    private boolean dismissed = false;
    private float lineProgress = 0;
    private String usageId = "";
    private SpotlightListener listener;

    public SpotlightView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        maskPaint.setColor(0x70000000);
        maskPaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));

        textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) dp(16);
        textLayout.setPadding(pad, pad, pad, pad);
        headingTv = new TextView(context);
        subHeadingTv = new TextView(context);
        textLayout.addView(headingTv);
        textLayout.addView(subHeadingTv);
        addView(textLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setListener(SpotlightListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the overlay over the whole window of the activity and plays the intro.
     */
    void show(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        requestFocus();
        // The fade here stands in for the library's reveal animation, which opens the mask as a
        // circle from the target.
        if (revealAnimation) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(introAnimationDuration).start();
        }
        textLayout.setAlpha(0f);
        textLayout.animate().alpha(1f).setStartDelay(introAnimationDuration).setDuration(fadeinTextDuration).start();
        ValueAnimator line = ValueAnimator.ofFloat(0f, 1f);
        line.setStartDelay(introAnimationDuration);
        line.setDuration(lineAnimDuration);
        line.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lineProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        line.start();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                shownCompletely = true;
            }
        }, introAnimationDuration + Math.max(fadeinTextDuration, lineAnimDuration));
    }

    /**
     * Finds where the target is, relative to this overlay.
     */
    private void locateTarget() {
        if (target == null) {
            targetRect.setEmpty();
            return;
        }
        int[] own = new int[2];
        int[] other = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(other);
        int left = other[0] - own[0];
        int top = other[1] - own[1];
        targetRect.set(left, top, left + target.getWidth(), top + target.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        locateTarget();
        // The texts go below a target in the upper half, above one in the lower half.
        float gap = dp(48);
        if (targetRect.centerY() < getHeight() / 2) {
            textLayout.setTranslationY(targetRect.bottom + gap);
        } else {
            textLayout.setTranslationY(Math.max(0, targetRect.top - gap - textLayout.getHeight()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!targetRect.isEmpty()) {
            // The target is cut out as a plain rectangle and outlined; the library draws a circle
            // with animated arcs around it.
            mask.addRect(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom, Path.Direction.CW);
        }
        canvas.drawPath(mask, maskPaint);
        if (!targetRect.isEmpty()) {
            canvas.drawRect(targetRect, linePaint);
            float x = targetRect.centerX();
            boolean below = textLayout.getTranslationY() >= targetRect.bottom;
            float from = below ? targetRect.bottom : targetRect.top;
            float to = below ? textLayout.getTranslationY() : textLayout.getTranslationY() + textLayout.getHeight();
            canvas.drawLine(x, from, x, from + (to - from) * lineProgress, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (performClick && target != null && targetRect.contains((int) event.getX(), (int) event.getY())) {
                target.performClick();
            }
            if (dismissOnTouch && (!dismissAfterShown || shownCompletely)) {
                dismiss();
            }
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (dismissOnBackPress && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Takes the overlay off the screen and tells the listener which tip was closed.
     */
    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onUserClicked(usageId);
        }
    }

    public static class Builder {

        private final Activity activity;
        private final SpotlightView spotlightView;

        public Builder(Activity activity) {
            this.activity = activity;
            this.spotlightView = new SpotlightView(activity);
        }

        public Builder introAnimationDuration(long millis) {
            spotlightView.introAnimationDuration = millis;
            return this;
        }

        public Builder enableRevealAnimation(boolean enable) {
            spotlightView.revealAnimation = enable;
            return this;
        }

        public Builder performClick(boolean performClick) {
            spotlightView.performClick = performClick;
            return this;
        }

        public Builder fadeinTextDuration(long millis) {
            spotlightView.fadeinTextDuration = millis;
            return this;
        }

        public Builder headingTvColor(int color) {
            spotlightView.headingTv.setTextColor(color);
            return this;
        }

        public Builder headingTvSize(int sizeSp) {
            spotlightView.headingTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            return this;
        }

        public Builder headingTvText(String text) {
            spotlightView.headingTv.setText(text);
            return this;
        }

        public Builder subHeadingTvColor(int color) {
            spotlightView.subHeadingTv.setTextColor(color);
            return this;
        }

        public Builder subHeadingTvSize(int sizeSp) {
            spotlightView.subHeadingTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            return this;
        }

        public Builder subHeadingTvText(String text) {
            spotlightView.subHeadingTv.setText(text);
            return this;
        }

        public Builder maskColor(int color) {
            spotlightView.maskPaint.setColor(color);
            return this;
        }

        public Builder target(View view) {
            spotlightView.target = view;
            return this;
        }

        public Builder lineAnimDuration(long millis) {
            spotlightView.lineAnimDuration = millis;
            return this;
        }

        public Builder lineAndArcColor(int color) {
            spotlightView.linePaint.setColor(color);
            return this;
        }

        public Builder dismissOnTouch(boolean dismiss) {
            spotlightView.dismissOnTouch = dismiss;
            return this;
        }

        public Builder dismissOnBackPress(boolean dismiss) {
            spotlightView.dismissOnBackPress = dismiss;
            return this;
        }

        public Builder enableDismissAfterShown(boolean enable) {
            spotlightView.dismissAfterShown = enable;
            return this;
        }

        public Builder usageId(String usageId) {
            spotlightView.usageId = usageId;
            return this;
        }

        /**
         * Shows the overlay each time it is called; the library records each usage id and skips a
         * tip already shown.
         */
        public SpotlightView show() {
            spotlightView.show(activity);
            return spotlightView;
        }
    }
}

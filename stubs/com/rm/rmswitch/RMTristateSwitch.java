// Stand-in for the RMSwitch library's three-state switch view (not served by any registry).
package com.rm.rmswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A switch with a left, a middle and a right position. A tap moves it on (left, middle, right,
 * back to left) and tells the observers; setState only moves it, so code that sets a state
 * itself runs its own updates once.
 */
public class RMTristateSwitch extends View {
    public static final int STATE_LEFT = 0;
    public static final int STATE_MIDDLE = 1;
    public static final int STATE_RIGHT = 2;

    public interface RMTristateSwitchObserver {
        void onCheckStateChange(RMTristateSwitch switchView, int state);
    }

    private static final int[] THUMB_COLORS = {
            Color.rgb(0x75, 0x75, 0x75), Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0x43, 0xA0, 0x47)};

    private final ArrayList<RMTristateSwitchObserver> observers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private int state = STATE_LEFT;

    public RMTristateSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void addSwitchObserver(RMTristateSwitchObserver observer) {
        observers.add(observer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        setState((state + 1) % 3);
        for (RMTristateSwitchObserver observer : new ArrayList<>(observers)) {
            observer.onCheckStateChange(this, state);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (72 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2;
        track.set(0, height / 4, getWidth(), height * 3 / 4);
        paint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        canvas.drawRoundRect(track, height / 4, height / 4, paint);
        float centerX = radius + (getWidth() - height) * state / 2f;
        paint.setColor(THUMB_COLORS[state]);
        canvas.drawCircle(centerX, radius, radius, paint);
    }
}

/*
 * Shows a floating, draggable head icon over other apps, with a badge for
 * EventDatabase.newEventCount and a remove target that appears after a long press. onCreate adds
 * both overlay views only when the app holds notification-listener access. addChatHead inflates
 * the views, restores the last saved position and wires the click and touch listeners. While
 * dragging, the head moves by the finger's offset from its touch-down point; on release it snaps
 * to the nearest side edge and that spot is saved to shared preferences. Dropping the head on the
 * remove target stops the service, and onDestroy then takes both views off the window.
 */
package io.evravio.chathead;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.evravio.HomeActivity;
import io.evravio.MainActivity;
import io.evravio.voice.R;

import app.timeline.EventDatabase;

public class HeadService extends Service {
    public final String tag = "HeadService";
    /**
     * Set in addChatHead and used by every later layout update and by onDestroy.
     */
    private WindowManager windowManager;
    private RelativeLayout chatHeadView;
    private TextView badgeText;
    private ImageView chatHeadImage;
    private RelativeLayout removeView;
    private ImageView removeImage;

    /**
     * Head position in window coordinates when the finger went down; each move adds the finger's
     * offset to these.
     */
    private int initialX;
    private int initialY;
    /**
     * Raw screen coordinates of the touch-down, used to compute the offset on move and release.
     */
    private int touchStartX;
    private int touchStartY;


    /**
     * Display size in pixels, refreshed in addChatHead and on each configuration change; all
     * clamping and snapping is measured against it.
     */
    private Point screenSize = new Point();
    private boolean isOnLeft = true;


    /**
     * The "LastKnownPos" file, holding keys X and Y, written after each snap.
     */
    SharedPreferences prefs;
    /**
     * Set by the touch listener and read by the click listener, which ignores taps while it is
     * true; cleared on each touch-down.
     */
    private boolean isDragging = false;

    private String label = "";
    @Override
    public void onCreate() {
        super.onCreate();
        // Goes on only if the secure list of enabled notification listeners names this package; a
        // null list shows no head.
        if (Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners") != null
                && Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners").contains(getApplicationContext().getPackageName())) {
            try {
                // Shows the head only when ONE_CLICK_LAUNCH is exactly "ON" and there is at least
                // one new event; if the database step throws, the head is shown anyway.
                EventDatabase eventDatabase = new EventDatabase(this);
                if (eventDatabase.getSetting("ONE_CLICK_LAUNCH").equals("ON") && EventDatabase.newEventCount > 0) {
                    addChatHead();
                }
            } catch (Exception e) {
                addChatHead();
            }
        }
    }

    private void addChatHead() {
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Inflate chatHead layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the view is attached straight to the window
            // manager.
            chatHeadView = (RelativeLayout) inflater.inflate(R.layout.chathead, null);

            chatHeadImage = (ImageView) chatHeadView.findViewById(R.id.chathead_img);
            badgeText = (TextView) chatHeadView.findViewById(R.id.badge_txt);
            if (EventDatabase.newEventCount > 0) {
                badgeText.setText(String.valueOf(EventDatabase.newEventCount));
                badgeText.setVisibility(View.VISIBLE);
            } else {
                badgeText.setVisibility(View.GONE);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                windowManager.getDefaultDisplay().getSize(screenSize);
            else {
                int w = windowManager.getDefaultDisplay().getWidth();
                int h = windowManager.getDefaultDisplay().getHeight();
                screenSize.set(w, h);
            }


            prefs = getSharedPreferences("LastKnownPos", MODE_PRIVATE);

            // A wrap-content overlay that never takes focus, so the app underneath keeps input,
            // and that may extend past the screen edges.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // Top-left gravity makes params.x and params.y absolute offsets from the screen's
            // top-left corner, which the snapping math relies on.
            params.gravity = Gravity.TOP | Gravity.LEFT;


            // On first launch the head sits at the left edge, 150 px down.
            int savedX = prefs.getInt("X", 0);
            int savedY = prefs.getInt("Y", 150);

            // A position saved on a wider screen, such as X 1700 from landscape on a 1080-wide
            // portrait screen, goes back to the left edge; Y is not checked.
            if (savedX > screenSize.x)// KEEP chathead inside the view
                savedX = 0;

            params.x = savedX;
            params.y = savedY;


            // The listeners below read removeView and removeImage from fields at touch time, so
            // inflating those views afterwards still works.
            windowManager.addView(chatHeadView, params);

            // Open the main activity on click, unless the head is being dragged
            chatHeadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isDragging is only set by a move after a long press or past the touch slop,
                    // so a plain tap still opens the activity.
                    if (!isDragging) {
                        openMainActivity();
                    }
                }

            });


            // Returns false for every event, so the view's own handling still fires the click
            // listener on release; isDragging is what stops a drag from also opening the activity.
            chatHeadView.setOnTouchListener(new View.OnTouchListener() {
                long touchDownTime = 0;
                long lastMoveTime = 0;
                // Set by the delayed runnable and cleared on release; only while it is true can
                // the head target the remove view.
                boolean isLongPress = false;
                // True while the finger is inside the drop zone; a release with it set stops the
                // service instead of snapping.
                boolean isOverRemove = false;
                int savedWidth, savedHeight;

                Handler longPressHandler = new Handler();
                // Runs 200 ms after ACTION_DOWN unless ACTION_UP or ACTION_CANCEL cancels it first.
                // From then on, moves can target the remove view.
                Runnable longPressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        isLongPress = true;
                        removeView.setVisibility(View.VISIBLE);
                        showRemoveView();

                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();
                    int x_cord = (int) event.getRawX();
                    int y_cord = (int) event.getRawY();
                    int x_cord_Destination, y_cord_Destination;
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            isDragging = false;
                            touchDownTime = System.currentTimeMillis();
                            // Release and cancel remove this callback, so a tap shorter than 200
                            // ms never shows the remove target.
                            longPressHandler.postDelayed(longPressRunnable, 200);
                            // Captured so the 1.3x enlargement can be undone; these are layout
                            // params, not measured sizes.
                            savedWidth = removeImage.getLayoutParams().width;
                            savedHeight = removeImage.getLayoutParams().height;
                            touchStartX = x_cord;
                            touchStartY = y_cord;
                            initialX = params.x;
                            initialY = params.y;
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled gesture ends like a lift, but never as a drop on the target.
                            isOverRemove = false;
                        case MotionEvent.ACTION_UP:
                            // Only the vertical offset is used, because the horizontal position is
                            // replaced by an edge snap.
                            int x_diff = (int) event.getRawX() - touchStartX;
                            int y_diff = (int) event.getRawY() - touchStartY;

                            isLongPress = false;
                            removeView.setVisibility(View.GONE);
                            removeImage.getLayoutParams().height = savedHeight;
                            removeImage.getLayoutParams().width = savedWidth;
                            longPressHandler.removeCallbacks(longPressRunnable);

                            // Stops this service, whose onDestroy removes both overlays; the snap
                            // below is skipped.
                            if (isOverRemove) {
                                stopService(new Intent(HeadService.this, HeadService.class));
                                isOverRemove = false;
                                break;
                            }


                            // Drag and drop the chatHead inside the boundaries
                            y_cord_Destination = initialY + y_diff;
                            int extraSpaceToAdd = getViewSpacing();

                            // Keeps the head fully on screen with a 25 dp gap at the bottom: with
                            // a 1920 px screen, a 150 px head and a 69 px gap, anything past 1701
                            // becomes 1701, and negatives become 0.
                            if (y_cord_Destination < 0)
                                y_cord_Destination = 0;
                            else if (y_cord_Destination + chatHeadView.getHeight() + extraSpaceToAdd > screenSize.y) {
                                y_cord_Destination = screenSize.y - (extraSpaceToAdd + chatHeadView.getHeight());
                            }

                            params.y = y_cord_Destination;
                            isOverRemove = false;
                            // Snaps by the finger's raw X, not the head's position, and saves the
                            // final X and Y.
                            resetPosition(x_cord);

                            break;

                        case MotionEvent.ACTION_MOVE:
                            x_diff = (int) event.getRawX() - touchStartX;
                            y_diff = (int) event.getRawY() - touchStartY;

                            x_cord_Destination = initialX + x_diff;
                            y_cord_Destination = initialY + y_diff;

                            // A move past the touch slop drags the head even before the long press,
                            // so lifting the finger does not also click.
                            int touchSlop = ViewConfiguration.get(HeadService.this).getScaledTouchSlop();
                            if (Math.abs(x_diff) > touchSlop || Math.abs(y_diff) > touchSlop) {
                                isDragging = true;
                            }

                            if (isLongPress) {
                                isDragging = true;

                                // The drop zone is three image widths wide, centred, reaching up
                                // two image heights from the bottom: on a 1080x1920 screen with a
                                // 100x100 image, X 390 to 690 and Y from 1720 down.
                                int removeViewLeftBound = screenSize.x / 2 - (int) (savedWidth * 1.5);
                                int removeViewRightBound = screenSize.x / 2 + (int) (savedWidth * 1.5);
                                int removeViewTopBound = screenSize.y - (savedHeight * 2);

                                if ((x_cord >= removeViewLeftBound && x_cord <= removeViewRightBound) && y_cord >= removeViewTopBound) {
                                    isOverRemove = true;
                                    // Position for the enlarged target, centred: (1080 - 150) / 2
                                    // = 465 in that example.
                                    int x_cord_remove = (int) ((screenSize.x - (savedWidth * 1.5)) / 2);
                                    int y_cord_remove = (int) (screenSize.y - ((savedHeight * 1.5) + getViewSpacing()));

                                    // Enlarges the image and moves the target only on the first
                                    // move into the zone; later moves see the changed height and
                                    // skip this.
                                    if (removeImage.getLayoutParams().height == savedHeight) {
                                        removeImage.getLayoutParams().height = (int) (savedHeight * 1.3);
                                        removeImage.getLayoutParams().width = (int) (savedWidth * 1.3);

                                        WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) removeView.getLayoutParams();
                                        param_remove.x = x_cord_remove ;
                                        param_remove.y = y_cord_remove;

                                        windowManager.updateViewLayout(removeView, param_remove);
                                    }

                                    x_cord_Destination = x_cord_remove + (removeView.getWidth() - chatHeadView.getWidth()) / 2;
                                    y_cord_Destination = y_cord_remove + (removeView.getHeight() - chatHeadView.getHeight()) / 2;

                                    // Snap the chatHead onto the remove view
                                    params.x = x_cord_Destination;
                                    params.y = y_cord_Destination;

                                    //Update the layout with new X & Y coordinate
                                    windowManager.updateViewLayout(chatHeadView, params);
                                    // Leaves the switch so the follow-the-finger update below does
                                    // not undo the snap.
                                    break;

                                } else {
                                    // Outside the zone, each move restores the image size and
                                    // re-centres the target at the bottom.
                                    isOverRemove = false;
                                    removeImage.getLayoutParams().height = savedHeight;
                                    removeImage.getLayoutParams().width = savedWidth;

                                    WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) removeView.getLayoutParams();
                                    int x_cord_remove = (screenSize.x - removeView.getWidth()) / 2;
                                    int y_cord_remove = screenSize.y - (removeView.getHeight() + getViewSpacing());

                                    param_remove.x = x_cord_remove;
                                    param_remove.y = y_cord_remove;

                                    //Update the layout with new X & Y coordinate
                                    windowManager.updateViewLayout(removeView, param_remove);
                                }

                            }

                            // Move the chatHead with the finger
                            params.x = x_cord_Destination;
                            // Without a long press, or outside the drop zone, the head follows the
                            // finger with no clamping until release.
                            params.y = y_cord_Destination;

                            //Update the layout with new X & Y coordinate
                            windowManager.updateViewLayout(chatHeadView, params);
                            break;
                        default:
                            Log.d("HeadChat", "chatheadView.setOnTouchListener  -> event.getAction() : default");
                            break;
                    }
                    return false;
                }
            });

            // Inflate remove layout
            removeView = (RelativeLayout) inflater.inflate(R.layout.remove, null);

            WindowManager.LayoutParams removeParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            removeParams.gravity = Gravity.TOP | Gravity.LEFT;
            removeView.setVisibility(View.GONE);

            // The touch listener reads and resizes this image's layout params.
            removeImage = (ImageView) removeView.findViewById(R.id.remove_img);
            windowManager.addView(removeView, removeParams);

        } catch (Exception ex) {

            ex.printStackTrace();

        }
    }

    /**
     * Picks the edge by which half x_cord is in, with the midpoint counted as left: on a 1080 px
     * screen, 540 goes left and 541 goes right.
     */
    private void resetPosition(int x_cord) {
        try {
            Log.d(tag, "resetPosition");

            if (x_cord <= screenSize.x / 2) {
                isOnLeft = true;
                snapToLeft(x_cord);

            } else {
                isOnLeft = false;
                snapToRight(x_cord);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Converts 25 dp to pixels, rounding up: at density 2.75, 68.75 becomes 69.
     */
    private int getViewSpacing() {
        Resources r = getApplicationContext().getResources();
        return (int) Math.ceil(25 * r.getDisplayMetrics().density);
    }

    /**
     * Moves the head to X 0 and commits both coordinates, so the next addChatHead restores this
     * spot.
     */
    private void snapToLeft(final int x_cord) {
        try {
            int x = screenSize.x - x_cord;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();
            params.x = 0;
            windowManager.updateViewLayout(chatHeadView, params);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("X", params.x);
            editor.putInt("Y", params.y);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If finishing HomeActivity.currentActivity throws, the error is logged and MainActivity still
     * starts.
     */
    private void openMainActivity() {
        try {
            if (HomeActivity.currentActivity != null) {
                HomeActivity.currentActivity.finish();
            }
        } catch (Exception e) {
            Log.d(tag, "chathead_click : " + e.toString());
            e.printStackTrace();
        }
        //start main activity
        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context.
        startActivity(intent);


    }

    /**
     * Sets X to the screen width minus the head's measured width, so its right edge meets the
     * screen edge, then saves as snapToLeft does.
     */
    private void snapToRight(final int x_cord) {
        try {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();
            params.x = screenSize.x - chatHeadView.getWidth();
            windowManager.updateViewLayout(chatHeadView, params);
            windowManager.updateViewLayout(chatHeadView, params);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("X", params.x);
            editor.putInt("Y", params.y);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centres the remove view using its current measured size and sets its bottom a 25 dp gap
     * above the screen's bottom edge.
     */
    private void showRemoveView() {
        try {
            Log.d(tag, "Into ChatHeadService.chathead_longclick() ");
            WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) removeView.getLayoutParams();
            int x_cord = (screenSize.x - removeView.getWidth()) / 2;
            int y_cord = screenSize.y - (removeView.getHeight() + getViewSpacing());

            param_remove.x = x_cord;
            param_remove.y = y_cord;

            windowManager.updateViewLayout(removeView, param_remove);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null, so clients cannot bind; the service runs only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(tag, "ChatHeadService.onBind()");

        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                windowManager.getDefaultDisplay().getSize(screenSize);
            else {
                int w = windowManager.getDefaultDisplay().getWidth();
                int h = windowManager.getDefaultDisplay().getHeight();
                screenSize.set(w, h);
            }

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d(tag, "ChatHeadService.onConfigurationChanged -> landscap");

                // In landscape, a head whose bottom plus the gap would fall below the shorter
                // screen is lifted just enough to fit.
                int extraSpaceToAdd = getViewSpacing();

                if (params.y + (chatHeadView.getHeight() + extraSpaceToAdd) > screenSize.y) {

                    params.y = (screenSize.y - (chatHeadView.getHeight() + extraSpaceToAdd));
                    windowManager.updateViewLayout(chatHeadView, params);
                }

                // Passing screenSize.x puts the coordinate past the midpoint of a screen of
                // positive width, so resetPosition picks snapToRight for any head not already at X
                // 0.
                if (params.x != 0 && params.x < screenSize.x) {
                    resetPosition(screenSize.x);
                }

            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.d(tag, "ChatHeadService.onConfigurationChanged -> portrait");
                // In portrait, only a head whose X lies beyond the new width is moved, again to
                // the right edge.
                if (params.x > screenSize.x) {
                    resetPosition(screenSize.x);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Overlays added through the window manager stay on screen until removed, so both are
        // taken off here.
        try {
            super.onDestroy();
            if (chatHeadView != null)
                windowManager.removeView(chatHeadView);
            if (removeView != null)
                windowManager.removeView(removeView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

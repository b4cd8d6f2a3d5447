/*
 * Runs the first-launch walkthrough and then hands off to Registration. onCreate decides from the
 * build's application id whether this is the voice build, which has five pages, or the phone
 * build, which has three. It then wires a ViewPager whose PageAdapter moves page layouts already
 * present in activity_walkthrough into the pager. PageChangeListener and the Next button share
 * currentPage: the listener records the page shown and restyles the dots, Skip and button label,
 * and the button reads its own label to decide whether to advance or to leave for Registration.
 */
package io.evravio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.evravio.alarm.SampleAlarmReceiver;
import io.evravio.voice.BuildConfig;
import io.evravio.voice.R;

import app.timeline.DbLogger;
import app.timeline.LocalizedText;

public class Walkthrough extends Activity {
    /**
     * Index of the page on screen; onPageSelected writes it and the Next handler increments it
     * before calling setCurrentItem.
     */
    int currentPage = 0;
    ImageView walkImage, walkDot1, walkDot2, walkDot3, walkDot4, walkDot5;
    TextView skipView;
    Button nextButton;
    /**
     * Set once in onCreate before the adapter is attached, because getCount, instantiateItem and
     * onPageSelected all branch on it.
     */
    Boolean isVoiceApp = false;

    /**
     * Fills the button, Skip text and five title/detail pairs by key through LocalizedText; it
     * needs nextButton and skipView assigned, so it must run after they are looked up in onCreate.
     */
    void applyLabels() {
        LocalizedText.setButtonText(nextButton, "NextLabel");
        LocalizedText.setTextViewText(skipView, "SkipLabel");

        TextView title1 = (TextView) findViewById(R.id.title_head);
        LocalizedText.setTextViewText(title1, "TimelineViewWalkthroughLabel");

        TextView details1 = (TextView) findViewById(R.id.details);
        LocalizedText.setTextViewText(details1, "TimeLineViewWalkthroughText");

        TextView title2 = (TextView) findViewById(R.id.title_head2);
        LocalizedText.setTextViewText(title2, "ConversationViewWalkthroughLabel");

        TextView details2 = (TextView) findViewById(R.id.details2);
        LocalizedText.setTextViewText(details2, "ConversationViewWalkthroughText");

        TextView title3 = (TextView) findViewById(R.id.title_head3);
        LocalizedText.setTextViewText(title3, "SearchWalkthroughLabel");
        TextView details3 = (TextView) findViewById(R.id.details3);
        LocalizedText.setTextViewText(details3, "SearchWalkthroughText");

        TextView title4 = (TextView) findViewById(R.id.title_head4);
        LocalizedText.setTextViewText(title4, "StartChattingLabel");
        TextView details4 = (TextView) findViewById(R.id.details4);
        LocalizedText.setTextViewText(details4, "StartChattingNowWalkthroughText");

        TextView title5 = (TextView) findViewById(R.id.title_head5);
        LocalizedText.setTextViewText(title5, "ReplyWalkthroughLabel");
        TextView details5 = (TextView) findViewById(R.id.details5);
        LocalizedText.setTextViewText(details5, "ReplyWalkthroughText");


    }

    /**
     * Analytics tracker taken from the App instance in onCreate and shared by onCreate, both click
     * handlers and the page listener.
     */
    Tracker tracker;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
        io.evravio.utils.App application = (io.evravio.utils.App) getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("View_Walkthrough");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        walkImage = (ImageView) findViewById(R.id.walk_img);
        walkDot1 = (ImageView) findViewById(R.id.walk_dot1);
        walkDot2 = (ImageView) findViewById(R.id.walk_dot2);
        walkDot3 = (ImageView) findViewById(R.id.walk_dot3);
        walkDot4 = (ImageView) findViewById(R.id.walk_dot4);
        walkDot5 = (ImageView) findViewById(R.id.walk_dot5);

        skipView = (TextView) findViewById(R.id.skip_option);
        skipView.setVisibility(View.INVISIBLE);
        nextButton = (Button) findViewById(R.id.btn_next);
        String appId = BuildConfig.APPLICATION_ID;

        // Only an exact match on the application id selects voice mode; any other id gives the
        // three-page phone walkthrough.
        isVoiceApp = "io.evravio.voice".equals(appId);


        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The phone build has three pages, so the fourth and fifth dots are removed from the
        // layout instead of being left as grey placeholders.
        if (!isVoiceApp) {
            walkDot4.setVisibility(View.GONE);
            walkDot5.setVisibility(View.GONE);
        }
        // getCount reads isVoiceApp, so the flag has to be set before this line.
        pager.setAdapter(new PageAdapter());
        // With at most five pages and a limit of four on each side, every page stays within range
        // of the current one, so the pager keeps them all attached.
        pager.setOffscreenPageLimit(4);
        pager.setOnPageChangeListener(new PageChangeListener(pager));


        pager.setOnPageChangeListener(new PageChangeListener(pager));

        // The first page's view event is sent here; onPageSelected sends the events for pages the
        // user moves to.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("View_Walkthrough")
                .setAction("View_Walkthrough_1").build());


        skipView.setVisibility(View.VISIBLE);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label selects the action: while it reads NextLabel the pager
                // advances one page, and once onPageSelected has switched it to GetStartedLabel a
                // tap opens Registration. Example: in the phone build page 2 shows
                // GetStartedLabel, so a tap there records Command_Get_Started and finishes this
                // activity.
                if (nextButton.getText().toString().equalsIgnoreCase(LocalizedText.getText("NextLabel"))) {
                    currentPage++;
                    pager.setCurrentItem(currentPage);
                } else {

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("View_Walkthrough")
                            .setAction("Command_Get_Started").build());
                    startActivity(new Intent(Walkthrough.this, Registration.class));
                    finish();
                }

            }
        });

        // Skip leaves for Registration from any page on which it is visible and records its own
        // analytics event.
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("View_Walkthrough")
                        .setAction("Command_Skip").build());
                startActivity(new Intent(Walkthrough.this, Registration.class));
                finish();
            }
        });


        // Scheduling happens on every creation of the walkthrough, before the user reaches
        // Registration.
        SampleAlarmReceiver alarmReceiver = new SampleAlarmReceiver();
        alarmReceiver.scheduleDailyAlarm(Walkthrough.this);

        applyLabels();
    }


    /**
     * Page change listener a very special listener, it is not your
     * day to day page change listener for viewpager, this changes the way
     * viewpager behaves
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Last scroll state seen. It is updated only after handleScrollState runs, so the check
         * inside that call sees the previous state.
         */
        private int scrollState;
        private ViewPager pager;
        /**
         * Stays 0 until a page is selected, which matches the pager's starting page.
         */
        private int selectedPage;

        public PageChangeListener(ViewPager pager) {
            this.pager = pager;
        }

        /**
         * An idle that follows a settle means a normal swipe finished, so no wrap happens. An idle
         * that follows a drag with no settle means the page did not move.
         */
        private void wrapIfIdle() {
            if (!isSettling()) {
                wrapToOtherEnd();
            }
        }

        private void handleScrollState(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                wrapIfIdle();
            }
        }

        private boolean isSettling() {
            return scrollState == ViewPager.SCROLL_STATE_SETTLING;
        }

        /**
         * Sets the current item to either end of the underlying adapter
         * depending upon what the selected page is.
         */
        private void wrapToOtherEnd() {
            // Only the two end pages wrap, without animation. Example: in the voice build
            // pageCount is 5 and lastPage 4, so dragging past page 0 and releasing jumps to page
            // 4, and dragging past page 4 jumps to page 0; a middle page is left alone.
            int pageCount = pager.getAdapter().getCount();
            int lastPage = pageCount - 1;
            if (selectedPage == 0) {
                pager.setCurrentItem(lastPage, false);
            } else if (selectedPage == lastPage) {
                pager.setCurrentItem(0, false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // handleScrollState must run before scrollState is overwritten, or isSettling would
            // test the new state and never see the settle that preceded the idle.
            handleScrollState(state);
            this.scrollState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Each case marks its own dot yellow and the rest grey, sets Skip and the button
            // label, and logs the screen to DbLogger and analytics. Positions above 4 fall through
            // to default and change nothing.
            selectedPage = position;
            switch (position) {
                case 0:
                    currentPage = 0;
                    skipView.setVisibility(View.VISIBLE);
                    walkDot1.setImageResource(R.mipmap.dot_yellow);
                    walkDot2.setImageResource(R.mipmap.dot_grey);
                    walkDot3.setImageResource(R.mipmap.dot_grey);
                    walkDot4.setImageResource(R.mipmap.dot_grey);
                    walkDot5.setImageResource(R.mipmap.dot_grey);
                    nextButton.setText(LocalizedText.getText("NextLabel"));
                    DbLogger.log("Walkthrough Screen 1", "TimeLine");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("View_Walkthrough")
                            .setAction("View_Walkthrough_1").build());
                    break;
                case 1:
                    currentPage = 1;
                    skipView.setVisibility(View.VISIBLE);
                    walkDot1.setImageResource(R.mipmap.dot_grey);
                    walkDot2.setImageResource(R.mipmap.dot_yellow);
                    walkDot3.setImageResource(R.mipmap.dot_grey);
                    walkDot4.setImageResource(R.mipmap.dot_grey);
                    walkDot5.setImageResource(R.mipmap.dot_grey);
                    nextButton.setText(LocalizedText.getText("NextLabel"));
                    DbLogger.log("Walkthrough Screen 2", "Alternative views");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("View_Walkthrough")
                            .setAction("View_Walkthrough_2").build());
                    break;
                // Page 2 is the last page in the phone build, so there it hides Skip and shows
                // GetStartedLabel; in the voice build it keeps Next.
                case 2:
                    currentPage = 2;
                    walkDot1.setImageResource(R.mipmap.dot_grey);
                    walkDot2.setImageResource(R.mipmap.dot_grey);
                    walkDot3.setImageResource(R.mipmap.dot_yellow);
                    walkDot4.setImageResource(R.mipmap.dot_grey);
                    walkDot5.setImageResource(R.mipmap.dot_grey);
                    if (isVoiceApp) {
                        skipView.setVisibility(View.VISIBLE);
                        nextButton.setText(LocalizedText.getText("NextLabel"));
                    } else {
                        skipView.setVisibility(View.INVISIBLE);
                        nextButton.setText(LocalizedText.getText("GetStartedLabel"));
                    }
                    DbLogger.log("Walkthrough Screen 3", "One Search for All");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("View_Walkthrough")
                            .setAction("View_Walkthrough_3").build());
                    break;
                // Positions 3 and 4 exist only in the voice build, where getCount returns 5.
                case 3:
                    currentPage = 3;
                    skipView.setVisibility(View.VISIBLE);
                    walkDot1.setImageResource(R.mipmap.dot_grey);
                    walkDot2.setImageResource(R.mipmap.dot_grey);
                    walkDot3.setImageResource(R.mipmap.dot_grey);
                    walkDot4.setImageResource(R.mipmap.dot_yellow);
                    walkDot5.setImageResource(R.mipmap.dot_grey);
                    nextButton.setText(LocalizedText.getText("NextLabel"));
                    DbLogger.log("Walkthrough Screen 4", "Reply on the spot!");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("View_Walkthrough")
                            .setAction("View_Walkthrough_4").build());
                    break;
                case 4:
                    currentPage = 4;
                    skipView.setVisibility(View.INVISIBLE);
                    walkDot1.setImageResource(R.mipmap.dot_grey);
                    walkDot2.setImageResource(R.mipmap.dot_grey);
                    walkDot3.setImageResource(R.mipmap.dot_grey);
                    walkDot4.setImageResource(R.mipmap.dot_grey);
                    walkDot5.setImageResource(R.mipmap.dot_yellow);
                    nextButton.setText(LocalizedText.getText("GetStartedLabel"));
                    DbLogger.log("Walkthrough Screen 5", "Reply on the spot!");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("View_Walkthrough")
                            .setAction("View_Walkthrough_5").build());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pages are not inflated. Existing views from activity_walkthrough are moved into the pager by
     * id, each leaving its place in the layout first.
     */
    class PageAdapter extends PagerAdapter {
        /**
         * Each count equals the length of its id array below, which keeps the positions passed to
         * instantiateItem inside the array.
         */
        int phonePageCount = 3;
        int voicePageCount = 5;

        int[] phonePageIds = new int[]{R.id.page_one, R.id.page_three, R.id.page_five};
        /**
         * Voice pages lead with two voice-only layouts, followed by the same three layouts the
         * phone build shows.
         */
        int[] voicePageIds = new int[]{R.id.page_voice, R.id.page_voice_1, R.id.page_one, R.id.page_three, R.id.page_five};

        private PageAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the RelativeLayout itself, as returned by instantiateItem.
            RelativeLayout layout = (RelativeLayout) object;
            container.removeView(layout);
        }

        @Override
        public int getCount() {
            // Returns 5 or 3, which matches the pages shown by the dots that remain visible.
            if (isVoiceApp) {
                return voicePageCount;
            } else {
                return phonePageCount;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RelativeLayout layout;
            // The page for a position is looked up by id in the activity's views rather than
            // inflated, using the array for the current build.
            if (isVoiceApp) {
                layout = (RelativeLayout) findViewById(voicePageIds[position]);
            } else {
                layout = (RelativeLayout) findViewById(phonePageIds[position]);
            }
            // The page still sits in the layout that held it; it leaves that parent first.
            if (layout.getParent() != null) {
                ((ViewGroup) layout.getParent()).removeView(layout);
            }
            container.addView(layout);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view as its own key, so identity is the match test.
            return view == object;
        }

    }
}

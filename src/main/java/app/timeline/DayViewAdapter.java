/*
 * Binds a shared static list of NotificationItem objects into a day timeline RecyclerView made of
 * header rows and notification rows. getItemViewType picks the row kind from each item's read
 * flag, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. For
 * notification rows it builds one sub-layout per child notification at bind time. Touch-down on
 * most row parts records the item in static ApiUrls fields through attachTouchTracker, and clicks
 * route to dialing, launching the app or a reply dialog. The header's close control hides this
 * list, shows the month list and gives it a new MonthViewAdapter.
 */
package app.timeline;

import com.squareup.picasso.Picasso;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.HomeActivity;
import io.evravio.fragments.TimeLine;
import io.evravio.voice.R;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint({"NewApi", "ClickableViewAccessibility"})
public class DayViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

	// Static, so every adapter instance, EventFilter and other code share one list; binding reads
	// it by adapter position, so it must hold the same items the RecyclerView was last notified
	// about.
	public static ArrayList<NotificationItem> items = new ArrayList<>();
	// These five references are kept only to be handed, unchanged, to the MonthViewAdapter created
	// when a header's close control is clicked.
	Activity activity;
	RecyclerView timeList;
	RecyclerView monthList;
	TimeLine.PinchListener pinchListener;
	FragmentManager fragmentManager;

	public DayViewAdapter(Activity activity, RecyclerView timeList, RecyclerView monthList,
			TimeLine.PinchListener pinchListener, FragmentManager fragmentManager) {
		this.activity = activity;
		this.timeList = timeList;
		this.monthList = monthList;
		this.pinchListener = pinchListener;
		this.fragmentManager = fragmentManager;
	}

	// A null list is replaced by an empty one, giving a count of 0; any other exception also
	// yields 0.
	@Override
	public int getItemCount() {
		int size = 0;
		try {
			if (items == null)
				items = new ArrayList<>();
			size = items.size();
		} catch (Exception e) {
		}
		return size;
	}

	// The holder's class was fixed in onCreateViewHolder from getItemViewType, so a read item
	// reaches the header branch and an unread one the notification branch; every listener attached
	// below captures this item and position.
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,
			final int position) {
		// Any exception below is only logged, which can leave a recycled row partly bound with the
		// previous item's state, though not with its listeners.
		try {
			// An out-of-range position throws here and is caught by the outer catch, so nothing is
			// bound.
			final NotificationItem item = items.get(position);
			if (holder instanceof HeaderViewHolder) {
				HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
				// address needs at least one comma. For "A,B" the day shows "A" and the month
				// shows company + "  " + "B". A label without a comma throws here and the header
				// stays unbound.
				String[] dayParts = item.address.split(",");
				headerHolder.dayNameText.setText(dayParts[0].trim());
				headerHolder.monthNameText.setText(item.company + "  "
						+ dayParts[1]);
				// The listener is replaced on every bind, so a recycled header always closes with
				// the current adapter's lists.
				headerHolder.closeImage
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The screen flag is set before the swap so other code reading
								// HomeActivity.currentScreen sees the month view as current.
								HomeActivity.currentScreen = "MONTH";
								timeList.setVisibility(View.GONE);
								monthList.setVisibility(View.VISIBLE);
								monthList.setOnTouchListener(pinchListener);

								// Each close click builds a new layout manager and MonthViewAdapter
								// for the month list.
								LinearLayoutManager mLayoutManager = new LinearLayoutManager(
										activity);
								// Reverse layout makes the month list fill from the bottom, with
								// its first item at the bottom edge.
								mLayoutManager.setReverseLayout(true);
								monthList.setLayoutManager(mLayoutManager);
								monthList
										.setAdapter(new MonthViewAdapter(
												activity, timeList, monthList,
												pinchListener, fragmentManager));

							}
						});

			} else {
				// onCreateViewHolder builds a NotificationViewHolder for every view type other
				// than 0, which is what this cast relies on.
				NotificationViewHolder holder1 = (NotificationViewHolder) holder;
				// Cleared first, so a bind that stops early leaves no listener of the item the
				// recycled holder showed before.
				holder1.setClickListener(null);
				holder1.oneAppLayout.setOnClickListener(null);
				holder1.replyImage.setOnClickListener(null);
				holder1.appImage.setOnClickListener(null);
				holder1.profileImage.setOnClickListener(null);
				holder1.cardView.setOnTouchListener(null);
				holder1.oneAppLayout.setOnTouchListener(null);
				// Items whose package name equals this app's own package get the compact
				// single-card layout, filled from JSON, instead of the per-child layout.
				if (item.name.equalsIgnoreCase(activity.getPackageName())) {

					holder1.oneAppLayout.setVisibility(View.VISIBLE);
					holder1.mainLayout.setVisibility(View.GONE);
					holder1.oneAppSelectedImage.setVisibility(View.GONE);
					// summaryText must be a JSON object with "message" and "video_id" keys;
					// getString throws on a missing key, and the outer catch ends the bind there.
					JSONObject jObj = new JSONObject(item.summaryText);

					holder1.oneAppDetailsText.setText(jObj.getString("message"));
					// contentText must have at least three space-separated tokens; the second and
					// third are shown, so "x 10:30 AM" shows "10:30 AM".
					holder1.oneAppTimeText.setText(item.contentText.split(" ")[1]+" "+item.contentText.split(" ")[2]);
					String videoId = jObj.getString("video_id");

					// An empty id hides the image view; otherwise Picasso loads the thumbnail URL
					// into it and the view is shown.
					if (!videoId.equals("")) {
						Picasso.with(activity)
								.load(UrlBuilder.getThumbnailUrl(videoId))
								.into(holder1.oneAppLargeImage);
						holder1.oneAppLargeImage.setVisibility(View.VISIBLE);
					} else {
						holder1.oneAppLargeImage.setVisibility(View.GONE);
					}

					// Touch-down fires before the click, so the item is recorded in ApiUrls before
					// the click handler runs.
					attachTouchTracker(holder1.oneAppLayout, item);

					// The same four-way dispatch is used by the reply image and the row click:
					// default dialer calls a number; a matching call-group package goes to
					// ReplyDialogHelper; no action and not the default SMS app launches the app;
					// everything else opens the reply dialog.
					holder1.oneAppLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (item.name.equalsIgnoreCase(PackageUtils
									.getDefaultDialerPackage(activity))) {
								// The number is the sortKey of the last child, so children must be
								// non-empty here, or get(-1) throws inside the click.
								String phoneNumber = item.children
										.get(item.children.size() - 1).sortKey;
								ReplyDialogHelper.callNumber(activity,
										phoneNumber);
							} else if (item.name.contains("skype")
									&& item.group
											.equalsIgnoreCase("call")) {
								ReplyDialogHelper.callViaSkype(activity,
										item);
							} else if (item.action == null
									&& !item.name
											.equalsIgnoreCase(PackageUtils
													.getDefaultSmsPackage(activity)))
								NotificationLauncher.launchApp(activity,
										item);
							else
								ReplyDialogHelper.showReplyDialog(
										activity, item, 0, position,
										"DayView");

						}
					});
				} else {
					// Every other package uses the full layout, which is built again from scratch
					// on each bind.
					holder1.oneAppLayout.setVisibility(View.GONE);
					holder1.mainLayout.setVisibility(View.VISIBLE);

					// The extracted name is written back into the item itself, so later binds of
					// the same item run the extraction again on the already-shortened title.
					if (item.name.equalsIgnoreCase("com.facebook.katana")) {
						item.contentTitle = TextParser
								.extractSenderName(item.contentTitle);
					}

					// Each bind adds new child views to both containers, so they are emptied
					// first; otherwise a recycled holder would keep the rows of earlier items.
					holder1.textLayout.removeAllViews();
					holder1.messageLayout.removeAllViews();

					TextView headerTitle = new TextView(activity);

					headerTitle.setSingleLine(true);
					headerTitle.setEllipsize(TextUtils.TruncateAt.END);
					headerTitle.setLines(1);
					headerTitle.setTypeface(Typeface.DEFAULT_BOLD);
					headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					holder1.textLayout.addView(headerTitle);
					// getLayoutParams returns the LinearLayout params that addView just assigned;
					// read before addView it would be null.
					LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) headerTitle
							.getLayoutParams();
					// Margins here are raw pixels: items with birthday "S" are right-aligned with
					// no margin, others are left-aligned with an 80 px right margin.
					if (item.birthday.equals("S")) {
						layoutparams.setMargins(0, 0, 0, 0);
						headerTitle.setGravity(Gravity.RIGHT);
					} else {
						layoutparams.setMargins(0, 0, 80, 0);
						headerTitle.setGravity(Gravity.LEFT);
					}
					headerTitle.setLayoutParams(layoutparams);

					String title = item.contentTitle;
					// Any "~" characters are removed; a title that is exactly "-2" is shown as
					// "Private Number".
					if (title.contains("~")) {
						title = title.replace("~", "");

					} else if (title.equals("-2")) {
						title = "Private Number";
					}
					SearchHighlighter.setHighlightedText(title.trim(),
							HomeActivity.searchQuery, headerTitle);

					// One RelativeLayout is built per child and appended to messageLayout, in list
					// order.
					for (int a = 0; a < item.children.size(); a++) {

						final NotificationItem child = item.children.get(a);
						RelativeLayout childNotificationLayout = new RelativeLayout(
								activity);

						TextView toText = new TextView(activity);
						ImageView replyImage = new ImageView(activity);
						TextView headerDateText = new TextView(activity);
						// The holder field is replaced with a new TextView for each child, so
						// after the loop it refers to the last child's details view only.
						holder1.detailsText = new TextView(activity);

						headerDateText
								.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

						// View ids use offsets from the child index: time a+10, date a+100,
						// details a+200, reply a+300, to-line a+500. For a=2 that gives 12, 102,
						// 202, 302 and 502. The ranges stay distinct while a is below 90.
						headerDateText.setId(a + 100);
						headerDateText.setTextColor(activity.getResources()
								.getColor(R.color.colorLightGray));

						RelativeLayout.LayoutParams headerDateParam = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						headerDateParam.addRule(RelativeLayout.ALIGN_PARENT_TOP,
								RelativeLayout.TRUE);
						headerDateParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
								RelativeLayout.TRUE);
						headerDateParam.rightMargin = 50;

						TextView headerTimeText = new TextView(activity);

						headerTimeText.setId(a + 10);
						headerTimeText.setTextColor(activity.getResources()
								.getColor(R.color.colorLightGray));

						RelativeLayout.LayoutParams headerTimeParam = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						headerTimeParam.addRule(RelativeLayout.BELOW,
								headerDateText.getId());

						holder1.detailsText.setId(a + 200);

						RelativeLayout.LayoutParams detailsParam = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						detailsParam.rightMargin = 20;

						holder1.detailsText.setTextSize(
								TypedValue.COMPLEX_UNIT_SP, 12);

						headerTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								12);
						toText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						// INVISIBLE rather than GONE keeps the time view's width, so rules
						// anchored RIGHT_OF it still leave the same indent.
						if (child.birthday.equals("S")) {
							headerTimeText.setVisibility(View.INVISIBLE);
						} else {
							headerTimeText.setVisibility(View.VISIBLE);
						}

						headerTimeParam.rightMargin = 20;

						// Per-app line limit; -1 or no entry means unlimited multi-line text
						if (AppSettings.linesMap.size() > 0) {

							if (AppSettings.linesMap.containsKey(item.name)) {
								// A value that is not an integer throws NumberFormatException,
								// which the outer catch turns into an early end of the bind.
								int maxLines = Integer.parseInt(AppSettings.linesMap
										.get(item.name));
								if (maxLines != -1) {
									holder1.detailsText.setMaxLines(maxLines);
								} else {
									holder1.detailsText
											.setInputType(InputType.TYPE_CLASS_TEXT
													| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
								}

							} else {
								holder1.detailsText
										.setInputType(InputType.TYPE_CLASS_TEXT
												| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
							}
						} else {
							holder1.detailsText
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						}

						holder1.detailsText.setEllipsize(TextUtils.TruncateAt.END);
						// Children from this app's own package carry JSON, and only its "message"
						// field is shown.
						String message = child.summaryText;
						if (child.name.equalsIgnoreCase(activity
								.getPackageName())) {
							JSONObject jObj = new JSONObject(child.summaryText);
							message = jObj.getString("message");
						}

						SearchHighlighter.setHighlightedText(message.trim(),
								HomeActivity.searchQuery, holder1.detailsText);

						// Both sources are split on single spaces: items with birthday "S" use the
						// reformatted sender value, others use contentText.
						String[] dateParts = null;
						if (child.birthday.equals("S")) {
							String date = DateFormats
									.reformatDateTime(child.sender);
							dateParts = date.split(" ");
						} else {
							dateParts = child.contentText.split(" ");
						}

						String text = "";
						// Inside the loop the size test always holds, so only the group decides.
						// For other groups, "d t p" shows "d" as the date and "t p" as the time.
						// The "calender" group keeps the whole string as the date, and its time
						// view is never added.
						if (item.children.size() > 0
								&& !item.group.equalsIgnoreCase("calender")) {
							headerTimeText
									.setText(dateParts[1].trim() + " " + dateParts[2]);
							childNotificationLayout.addView(headerTimeText,
									headerTimeParam);
							detailsParam.addRule(RelativeLayout.RIGHT_OF,
									headerTimeText.getId());
							detailsParam.addRule(RelativeLayout.BELOW,
									headerDateText.getId());
							text = dateParts[0];
						} else {

							detailsParam.addRule(RelativeLayout.RIGHT_OF,
									headerTimeText.getId());
							detailsParam.addRule(RelativeLayout.BELOW,
									headerDateText.getId());
							if (child.birthday.equals("S")) {
								text = DateFormats.reformatDateTime(child.sender);
							} else
								text = child.contentText;
						}

						headerDateText.setText(text.trim());
						// For this one package each child gets its own reply image, which opens
						// the reply dialog for that child rather than for the whole item.
						if (item.name.equals("com.google.android.gm")) {
							replyImage.setId(a + 300);
							replyImage.setImageResource(R.mipmap.ic_replay_black);
							replyImage
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											ReplyDialogHelper
													.showReplyDialog(activity,
															child, 0, position,
															"DayView");

										}
									});

							RelativeLayout.LayoutParams replyParam = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							replyParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
									RelativeLayout.TRUE);
							replyParam.addRule(RelativeLayout.ALIGN_PARENT_TOP,
									RelativeLayout.TRUE);
							replyParam.rightMargin = 10;
							headerDateParam.addRule(
									RelativeLayout.RIGHT_OF,
									replyImage.getId());
							try {

								// The to-line is built only for a non-empty website value; a null
								// value throws, is logged, and the line is skipped.
								if (!child.website.equalsIgnoreCase("")) {

									if (AppSettings.linesMap.size() > 0) {

										if (AppSettings.linesMap.containsKey(item.name)) {

											int maxLines = Integer
													.parseInt(AppSettings.linesMap
															.get(item.name));
											// This repeats the line-limit lookup used for the
											// details text, except that one named package always
											// gets multi-line text.
											if (maxLines != -1
													&& !item.name
															.equalsIgnoreCase("com.viber.voip")) {
												toText.setMaxLines(maxLines);
											} else {

												toText.setInputType(InputType.TYPE_CLASS_TEXT
														| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
											}

										} else {

											toText.setInputType(InputType.TYPE_CLASS_TEXT
													| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
										}
									} else {
										toText.setInputType(InputType.TYPE_CLASS_TEXT
												| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
									}

									toText.setEllipsize(TextUtils.TruncateAt.END);
									toText.setId(a + 500);
									toText.setText(child.website.trim());

									RelativeLayout.LayoutParams toParam = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.MATCH_PARENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									toParam.addRule(RelativeLayout.BELOW,
											holder1.detailsText.getId());
									toParam.addRule(RelativeLayout.LEFT_OF,
											replyImage.getId());
									toParam.addRule(RelativeLayout.RIGHT_OF,
											headerTimeText.getId());

									// For birthday "S" children the details view is hidden, and
									// this line is right-aligned in its place.
									if (child.birthday.equals("S")) {
										toText.setGravity(Gravity.RIGHT);
										toParam.leftMargin = 10;
										holder1.detailsText
												.setVisibility(View.GONE);
									} else {
										toParam.rightMargin = 10;
										toText.setGravity(Gravity.LEFT);
										holder1.detailsText
												.setVisibility(View.VISIBLE);
									}
									childNotificationLayout.addView(toText,
											toParam);
									// Email addresses, phone numbers and web URLs in the to-line
									// become tappable links.
									Linkify.addLinks(toText,
											Linkify.EMAIL_ADDRESSES
													| Linkify.PHONE_NUMBERS
													| Linkify.WEB_URLS);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// The tracker is attached even when the to-line was never added to a
							// layout.
							attachTouchTracker(toText, item);

							if (!child.birthday.equals("S")) {
								detailsParam.addRule(RelativeLayout.LEFT_OF,
										replyImage.getId());
								// The first child relies on the holder's own reply image; later
								// children add their own image and hide the holder's, but the
								// holder's image is made visible again after the loop.
								if (a == 0)
									holder1.replyImage
											.setVisibility(View.VISIBLE);
								else {
									holder1.replyImage.setVisibility(View.GONE);
									childNotificationLayout.addView(replyImage,
											replyParam);
								}
							}

							RelativeLayout.LayoutParams textLayoutParam = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							// These are fresh params, so rules set on earlier binds are dropped
							// for this package.
							textLayoutParam.addRule(RelativeLayout.RIGHT_OF,
									holder1.profileImage.getId());
							textLayoutParam.leftMargin = 15;
							holder1.textLayout.setLayoutParams(textLayoutParam);
						} else {
							holder1.replyImage.setVisibility(View.VISIBLE);
							// The existing params object is changed in place, so rules added here
							// stay on it across later children and binds.
							RelativeLayout.LayoutParams textLayoutParam = (RelativeLayout.LayoutParams) holder1.textLayout
									.getLayoutParams();
							textLayoutParam.addRule(RelativeLayout.LEFT_OF,
									holder1.replyImage.getId());
							textLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP,
									RelativeLayout.TRUE);
							textLayoutParam.leftMargin = 15;
							holder1.textLayout.setLayoutParams(textLayoutParam);
						}

						// Only the first child's date view is attached; date views built for later
						// children are never added.
						if (a == 0)
							holder1.textLayout.addView(headerDateText,
									headerDateParam);

						if (child.birthday.equals("S")) {
							holder1.detailsText.setGravity(Gravity.RIGHT);

						} else {
							holder1.detailsText.setGravity(Gravity.LEFT);

						}

						// A 1 px divider is added between children, but not after the last one.
						if (a + 1 < item.children.size()) {
							View view = new View(activity);
							RelativeLayout.LayoutParams viewParam = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									1);
							view.setBackgroundColor(activity.getResources()
									.getColor(R.color.colorLightGray));

							viewParam.setMargins(0, 10, 20, 10);

							// For the package with a to-line, the divider goes under that line;
							// otherwise it goes under the details text.
							if (item.name.equals("com.google.android.gm")) {
								viewParam.addRule(RelativeLayout.BELOW,
										toText.getId());
							} else {
								viewParam.addRule(RelativeLayout.BELOW,
										holder1.detailsText.getId());
							}
							viewParam.addRule(RelativeLayout.RIGHT_OF,
									headerTimeText.getId());
							childNotificationLayout.addView(view, viewParam);
						}

						attachTouchTracker(holder1.detailsText, item);

						childNotificationLayout.addView(holder1.detailsText,
								detailsParam);
						holder1.messageLayout.addView(childNotificationLayout);
						// The reply layout is shown only when the item has more than one child;
						// every pass of the loop gives the same result.
						if (item.children.size() > 1) {
							holder1.replyLayout.setVisibility(View.VISIBLE);
						} else {
							holder1.replyLayout.setVisibility(View.GONE);
						}

						try {

							// Cached bitmaps are keyed by the item's count as a string, and the
							// large image is shown only when that key is present. For this app's
							// own package, Picasso loads the thumbnail from the child's JSON
							// instead, and an empty video id hides the image. Any exception hides
							// it as well.
							if (NotificationCache.bitmapCache.containsKey(String
									.valueOf(item.count))) {
								DisplayMetrics displaymetrics = new DisplayMetrics();
								activity.getWindowManager().getDefaultDisplay()
										.getMetrics(displaymetrics);
								holder1.largeImage
										.setScaleType(ImageView.ScaleType.FIT_XY);
								RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams) holder1.largeImage
										.getLayoutParams();
								if (item.name.equalsIgnoreCase(activity
										.getPackageName())) {
									JSONObject jObj = new JSONObject(
											child.summaryText);
									String videoId = jObj.getString("video_id");
									if (!videoId.equals("")) {
										Picasso
												.with(activity)
												.load(UrlBuilder.getThumbnailUrl(videoId))
												.into(holder1.largeImage);
									} else {
										holder1.largeImage
												.setVisibility(View.GONE);
									}
								} else {
									holder1.largeImage
											.setImageBitmap(NotificationCache.bitmapCache
													.get(String
															.valueOf(item.count)));
								}

								holder1.largeImage.setLayoutParams(imageParam);
								holder1.largeImage
										.setVisibility(ImageView.VISIBLE);
							} else {
								holder1.largeImage.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							holder1.largeImage.setVisibility(View.GONE);
							e.printStackTrace();
						}

					}

					// With a large icon, the profile shows it and the small badge shows the app
					// icon. Without one, the profile shows the app icon and the badge is hidden.
					// An unknown package makes getApplicationIcon throw, and this is only logged.
					if (item.largeIcon != null) {
						holder1.profileImage.setImageBitmap(item.largeIcon);
						try {
							holder1.appImage.setVisibility(View.VISIBLE);
							Drawable icon = activity.getPackageManager()
									.getApplicationIcon(item.name);
							holder1.appImage.setImageDrawable(icon);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						holder1.appImage.setVisibility(View.GONE);
						try {
							Drawable icon = activity.getPackageManager()
									.getApplicationIcon(item.name);
							holder1.profileImage.setImageDrawable(icon);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					holder1.appImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							NotificationLauncher.launchApp(activity, item);
						}
					});
					holder1.profileImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							NotificationLauncher.launchApp(activity, item);
						}
					});

					// This overrides any visibility the loop set on the holder's reply image.
					holder1.replyImage.setVisibility(View.VISIBLE);

					// The reply glyph is used when there is no framework action, or for the two packages
					// listed, unless the app is the default dialer. Otherwise the call glyph is
					// shown.
					if ((item.frameworkAction == null
							|| item.name
									.equalsIgnoreCase("com.google.android.talk")
							|| item.name.equalsIgnoreCase("com.linkedin.android"))
							&& !item.name
									.equalsIgnoreCase(PackageUtils
											.getDefaultDialerPackage(activity))) {
						holder1.replyImage.setImageResource(R.mipmap.ic_replay_black);
					} else {
						holder1.replyImage.setImageResource(R.mipmap.ic_call_black);
					}
					// Same dispatch as the compact card's click listener, chosen again here
					// because a recycled holder had its listener cleared at the start of the bind.
					holder1.replyImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (item.name.equalsIgnoreCase(PackageUtils
									.getDefaultDialerPackage(activity))) {
								String phoneNumber = item.children
										.get(item.children.size() - 1).sortKey;
								ReplyDialogHelper.callNumber(activity,
										phoneNumber);
							} else if (item.name.contains("skype")
									&& item.group.equalsIgnoreCase("call")) {
								ReplyDialogHelper.callViaSkype(activity, item);
							} else if (item.action == null
									&& !item.name.equalsIgnoreCase(PackageUtils
											.getDefaultSmsPackage(activity)))
								NotificationLauncher.launchApp(activity, item);
							else
								ReplyDialogHelper.showReplyDialog(activity,
										item, 0, position,
										"DayView");
						}
					});
					// The holder's root click calls this; the position parameter it receives is
					// hidden by the name, and the dialog gets the position captured at bind time.
					holder1.setClickListener(new ItemClickListener() {
						@Override
						public void onItemClick(View v, int position,
								boolean isLongClick) {

							if (item.name.equalsIgnoreCase(PackageUtils
									.getDefaultDialerPackage(activity))) {
								String phoneNumber = item.children

								.get(item.children.size() - 1).sortKey;
								ReplyDialogHelper.callNumber(activity,
										phoneNumber);
							} else if (item.name.contains("skype")
									&& item.group.equalsIgnoreCase("call")) {
								ReplyDialogHelper.callViaSkype(activity, item);
							} else if (item.action == null
									&& !item.name.equalsIgnoreCase(PackageUtils
											.getDefaultSmsPackage(activity)))
								NotificationLauncher.launchApp(activity, item);
							else
								ReplyDialogHelper.showReplyDialog(activity,
										item, 0, position,
										"DayView");
						}
					});
					// This acts on the last child's details view, the one the holder field refers
					// to after the loop.
					Linkify.addLinks(holder1.detailsText,
							Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS
									| Linkify.WEB_URLS);

					// The card view's touch listener was cleared at the start of the bind and is
					// set again here for the current item.
					attachTouchTracker(holder1.cardView, item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Remembers the touched notification and its display name on touch-down
	void attachTouchTracker(View view, final NotificationItem item) {
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_DOWN is acted on, and false is always returned, so the view still
				// gets its normal click and touch handling.
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// These are static fields, so each touch-down overwrites whatever the previous
					// touch stored.
					ApiUrls.lastNotification = item;
					ApiUrls.guestId = item.name;
					try {
						// A groupApp value of "yes" uses the app's name from appNames, any other
						// value uses the trimmed title, and packages missing from groupApp use
						// PackageUtils.getAppLabel. An exception is logged after lastNotification
						// and guestId are already set.
						if (AppSettings.groupApp.containsKey(item.name)) {
							if (AppSettings.groupApp.get(item.name)
									.equalsIgnoreCase("yes"))
								ApiUrls.deviceId = AppSettings.appNames.get(item.name);
							else
								ApiUrls.deviceId = item.contentTitle.trim();
						} else {
							ApiUrls.deviceId = PackageUtils.getAppLabel(
									activity, item.name, item.contentTitle);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				return false;
			}
		});
	}

	// Read items give type 0, which gets the header layout; unread items and any lookup failure
	// give type 1, which gets the notification layout.
	@Override
	public int getItemViewType(int position) {
		int viewType;
		try {
			NotificationItem item = items.get(position);
			viewType = item.read ? 0 : 1;
		} catch (Exception e) {
			e.printStackTrace();
			viewType = 1;
		}
		return viewType;
	}

	// If inflation throws, the exception is logged and null is returned.
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder holder = null;
		try {
			if (viewType == 0) {
				View convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_item_header_day_view, parent,
								false);
				holder = new HeaderViewHolder(convertView);
			} else {
				View convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_item_notification, parent, false);
				holder = new NotificationViewHolder(convertView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	// The root view is the click and touch target; a click forwards to clickListener with the
	// current adapter position.
	public static class NotificationViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, View.OnTouchListener {

		RelativeLayout oneAppLayout, mainLayout;
		protected ImageView replyImage, largeImage;
		ImageView oneAppLargeImage, oneAppSelectedImage;
		protected TextView titleText, detailsText, detailsEmailText,
				dateTimeText;
		TextView oneAppTimeText, oneAppDetailsText, oneAppTipText;

		protected CircleImageView profileImage, appImage;
		LinearLayout textLayout, messageLayout, replyLayout;
		private ItemTouchListener touchListener;
		private CardView cardView;

		/**
		 * Rows without a listener ignore a click that reaches the root.
		 */
		public void setClickListener(ItemClickListener itemClickListener) {
			this.clickListener = itemClickListener;
		}

		private ItemClickListener clickListener;

		/**
		 * Views are looked up by id in one try block, so a failure is logged and leaves every
		 * field after it null.
		 */
		public NotificationViewHolder(View convertView) {

			super(convertView);
			try {
				mainLayout = (RelativeLayout) convertView
						.findViewById(R.id.main);
				detailsEmailText = (TextView) convertView
						.findViewById(R.id.details_email);
				titleText = (TextView) convertView.findViewById(R.id.txt_title);
				detailsText = (TextView) convertView.findViewById(R.id.details);
				dateTimeText = (TextView) convertView
						.findViewById(R.id.date_time);
				profileImage = (CircleImageView) convertView
						.findViewById(R.id.img_profile);
				replyImage = (ImageView) convertView
						.findViewById(R.id.img_replay);
				appImage = (CircleImageView) convertView
						.findViewById(R.id.img_app);
				largeImage = (ImageView) convertView
						.findViewById(R.id.large_image);
				textLayout = (LinearLayout) convertView
						.findViewById(R.id.text_layout);
				messageLayout = (LinearLayout) convertView
						.findViewById(R.id.message_layout);
				replyLayout = (LinearLayout) convertView
						.findViewById(R.id.reply_layout);
				cardView = (CardView) convertView.findViewById(R.id.card_view);

				// The root listeners are set before the compact-card views are looked up, so they
				// stay in place even if a later lookup fails.
				convertView.setOnClickListener(this);
				convertView.setOnTouchListener(this);

				oneAppLayout = (RelativeLayout) convertView
						.findViewById(R.id.onePush);
				oneAppTimeText = (TextView) convertView
						.findViewById(R.id.time_oneAppTip);
				oneAppDetailsText = (TextView) convertView
						.findViewById(R.id.details_oneApp);
				oneAppLargeImage = (ImageView) convertView
						.findViewById(R.id.large_imageOneApp);
				oneAppSelectedImage = (ImageView) convertView
						.findViewById(R.id.img_selectedOneApp);
				oneAppTipText = (TextView) convertView
						.findViewById(R.id.txt_oneTip);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
			// removed or rebound.
			if (clickListener != null)
				clickListener.onItemClick(v, getAdapterPosition(), false);

		}

		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			// Rows without a listener leave the touch to the view.
			if (touchListener == null)
				return false;
			try {
				touchListener.onItemTouch(v, motionEvent);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// Returning true marks the touch as handled by the row's listener.
			return true;
		}
	}

	// An inner, non-static class, so each header holder keeps a reference to its adapter; it finds
	// the day text, month text and close image.
	class HeaderViewHolder extends RecyclerView.ViewHolder {

		TextView dayNameText, monthNameText;
		ImageView closeImage;

		public HeaderViewHolder(View convertView) {

			super(convertView);

			dayNameText = (TextView) convertView
					.findViewById(R.id.header_day_name);
			monthNameText = (TextView) convertView
					.findViewById(R.id.header_month_name);
			closeImage = (ImageView) convertView
					.findViewById(R.id.close_day_view);
		}

	}

	// Implemented in onBindViewHolder to route a row click to dialing, launching or the reply
	// dialog.
	public interface ItemClickListener {
		void onItemClick(View v, int pos, boolean isLongClick);
	}

	// The boolean result is ignored by NotificationViewHolder.onTouch, which returns true whenever
	// the call does not throw.
	public interface ItemTouchListener {
		boolean onItemTouch(View v, MotionEvent event);
	}

	// Each call builds a new EventFilter over this adapter and the shared static list.
	@Override
	public Filter getFilter() {
		return new EventFilter(this, items);
	}
}

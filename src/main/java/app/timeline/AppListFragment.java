/*
 * Shows a list of apps or contacts in a RecyclerView and rebuilds itself when a local broadcast
 * arrives. onCreateView sends a screen-view hit, registers a RefreshReceiver and calls
 * refreshList. When the receiver fires, it detaches and re-attaches the fragment, which runs
 * onCreateView again. refreshList chooses its source from two static fields. refreshNeeded loads
 * share-capable apps through loadInstalledApps; otherwise a non-empty searchQuery runs a contact
 * lookup. If nothing is found, it falls back to a single entry for Contacts.selectedApp. Lists are
 * sorted with LabelComparator, and installed apps are deduplicated with containsLabel.
 */
package app.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.evravio.activity.Contacts;
import io.evravio.utils.App;
import io.evravio.voice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListFragment extends Fragment
{
	RecyclerView recyclerView;
	SharedPreferences prefs;
	TextView emptyText;
	/**
	 * Static, so every instance shares it. refreshList reads it and resets it to false at its end,
	 * so it selects the installed-apps list for one refresh only.
	 */
	public static boolean refreshNeeded = false;
	/**
	 * The empty check uses the untrimmed text, so a query of only spaces passes the check and
	 * reaches the lookup as an empty string after trim.
	 */
	public static String searchQuery = "";

	final String screenName = "Application";
	Tracker tracker;

	RefreshReceiver refreshReceiver;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_application, container, false);

		// Runs on every onCreateView, including each rebuild caused by RefreshReceiver, so every
		// rebuild sends another screen-view hit.
		tracker = ((App) getActivity().getApplication()).getTracker();
		tracker.setScreenName("View_" + screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		emptyText = (TextView) v.findViewById(R.id.txt_app_not_exist);
		emptyText.setVisibility(View.GONE);

		refreshReceiver = new RefreshReceiver();
		// The receiver unregisters itself after its first broadcast, or with the view in
		// onDestroyView. Recreating the view registers a new one.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("REFRESH_APPLICATION_FRAGMENT"));

		recyclerView = (RecyclerView) v.findViewById(R.id.view_app);
		LinearLayoutManager layout = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layout);

		refreshList();

		return v;
	}

	@Override public void onDestroyView()
	{
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
	}

	/**
	 * The detach/attach pair runs onDestroyView and then onCreateView, so refreshList runs again
	 * with whatever the static fields hold at that moment.
	 */
	class RefreshReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Re-attach the fragment so its view is rebuilt, then stop listening
				android.support.v4.app.FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction().detach(AppListFragment.this);
				fragTransaction.attach(AppListFragment.this).commit();
				// Any exception ends the handler silently. If it is thrown before this line, this
				// receiver stays registered until the view is destroyed.
				LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
			}
			catch (Exception e)
			{

			}
		}
	}

	void refreshList()
	{
		ArrayList<AppItem> items = new ArrayList<>();

		if (refreshNeeded)
		{
			items = loadInstalledApps();
		}
		else
		{
			if (!searchQuery.equals(""))
			{
				ContactLookup lookup = new ContactLookup(this.getActivity());
				items = lookup.loadContacts(new AppItem(), EventQueries.getUserByNameOrNumberSql(searchQuery.trim(), this.getActivity()));
			}
		}

		// An empty result never makes emptyText visible here. With no usable selected contact, the
		// recycler keeps whatever adapter it already had.
		if (items.size() > 0)
		{
			emptyText.setVisibility(View.GONE);
			Collections.sort(items, new LabelComparator());
			AppListAdapter adapter = new AppListAdapter("L", this.getActivity(), items, tracker);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Fallback: a selected contact with a non-empty phone number becomes one entry that
			// pairs the number with the default SMS package.
			if (Contacts.selectedApp != null)
			{

				if (!Contacts.selectedApp.phoneNumber.equals(""))
				{

					AppItem app = new AppItem();
					app.phoneNumber = Contacts.selectedApp.phoneNumber;
					app.packageName = PackageUtils.getDefaultSmsPackage(this.getActivity());
					app.name = Contacts.selectedApp.name;
					app.contactKey = Contacts.selectedApp.phoneNumber;
					try
					{
						// If getApplicationIcon returns a drawable that is not a BitmapDrawable,
						// the cast throws and is caught, and profileBitmap stays unset, as it also
						// does on OutOfMemoryError.
						app.profileBitmap = ((BitmapDrawable) this.getActivity().getPackageManager().getApplicationIcon(app.packageName)).getBitmap();
					}
					catch (OutOfMemoryError outOfMemoryError)
					{
						outOfMemoryError.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					try
					{
						// The label comes from the cached AppSettings.appNames entry first, then
						// the package manager label, then getAppDisplayName when that label comes
						// back empty.
						if (AppSettings.appNames.containsKey(app.packageName))
						{
							app.appLabel = AppSettings.appNames.get(app.packageName);
						}
						else
						{
							app.appLabel = PackageUtils.getAppLabel(this.getActivity(), app.packageName, "");
							if (app.appLabel.equalsIgnoreCase(""))
							{
								app.appLabel = PackageUtils.getAppDisplayName(app.packageName);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					items.add(app);

					AppListAdapter adapter = new AppListAdapter("L", this.getActivity(), items, tracker);
					recyclerView.setAdapter(adapter);
				}
			}
		}

		refreshNeeded = false;
	}

	class LabelComparator implements Comparator<AppItem>
	{
		/**
		 * String.compareTo is case-sensitive and compares UTF-16 code units, so "Zeta" sorts
		 * before "alpha"; a null appLabel throws.
		 */
		public int compareLabels(AppItem a, AppItem b)
		{
			return a.appLabel.compareTo(b.appLabel);
		}

		@Override public int compare(AppItem o1, AppItem o2)
		{
			return compareLabels(o1, o2);
		}
	}

	private ArrayList<AppItem> loadInstalledApps()
	{
		prefs = this.getActivity().getSharedPreferences("showInAppView", Context.MODE_PRIVATE);
		ArrayList<AppItem> apps = new ArrayList<>();
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// Only activities that accept a plain-text ACTION_SEND are candidates. A package with
		// several such activities is visited once per activity, and the label check below
		// collapses the repeats.
		List<ResolveInfo> resInfos = this.getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);

		if (!resInfos.isEmpty())
		{
			for (ResolveInfo resInfo : resInfos)
			{
				String packageName = resInfo.activityInfo.packageName;

				// To be listed, a package must be in showInAppViewMap with the value "true" (in
				// any case) and also be in AppSettings.appPackages.
				if (!AppSettings.showInAppViewMap.containsKey(packageName)) continue;

				String showAppView = AppSettings.showInAppViewMap.get(packageName);

				if (showAppView.equalsIgnoreCase("true"))
				{
					AppItem app = new AppItem();
					app.appLabel = resInfo.activityInfo.loadLabel(this.getActivity().getPackageManager()).toString();
					app.iconDrawable = resInfo.loadIcon(this.getActivity().getPackageManager());
					app.packageName = packageName;
					// One package gets a fixed label instead of its loaded one, and that label is
					// what the duplicate check then uses.
					if (packageName.equals("com.trello"))
					{
						app.appLabel = "Trello";
					}
					if (!containsLabel(app.appLabel, apps))
					{
						if (AppSettings.appPackages.contains(app.packageName)) apps.add(app);
					}
				}
			}
		}

		Collections.sort(apps, new LabelComparator());
		return apps;
	}

	boolean containsLabel(String label, ArrayList<AppItem> items)
	{
		boolean found = false;

		for (AppItem item : items)
		{
			// This is a substring test: a new label counts as present when it contains any listed
			// label. For example, "Mail Pro" is skipped once "Mail" is listed, and an item with an
			// empty label matches every later one.
			if (label.contains(item.appLabel))
			{
				found = true;
				break;
			}
		}

		return found;
	}
}

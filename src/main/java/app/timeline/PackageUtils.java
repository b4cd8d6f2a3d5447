/*
 * Answers questions about installed apps through the PackageManager: which app handles dialling or
 * SMS, whether a package is installed, and what name to show for a package. The methods keep no
 * state, and those that take a Context use it only to reach the PackageManager or the telephony
 * provider.
 */
package app.timeline;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

public class PackageUtils {
    public static String getSkypePackage() {
        return "com.skype.raider";
    }

    public static String getDefaultDialerPackage(Context context) {
        String packageName = "";
        try {
            PackageManager packageManager = context.getPackageManager();

            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            // Every activity that handles ACTION_DIAL is listed; package names are de-duplicated
            // in resolution order and the first one is returned.
            List<ResolveInfo> installedPackages = packageManager.queryIntentActivities(dialIntent, 0);
            List<String> packages = new ArrayList<>();

            if (installedPackages != null) {
                for (ResolveInfo resolveInfo : installedPackages) {
                    String resolvedPackage = resolveInfo.activityInfo.packageName;
                    if (!packages.contains(resolvedPackage)) {
                        packages.add(resolvedPackage);
                    }
                }
            }

            // With no dial handler this get throws; the catch below then leaves the result as an
            // empty string.
            packageName = packages.get(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return packageName;
    }

    public static String getAppLabel(Context context, String packageName, String defaultName) {
        String displayName = "";

        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            try {
                // A package that is not installed gives null info and therefore an empty label.
                ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                ai = null;
            }
            // getApplicationLabel returns a CharSequence; a non-String value makes this cast
            // throw, which is caught and also ends in the default name.
            displayName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The default name is returned whenever no label could be found, including for an
        // installed app whose label is empty.
        if (!displayName.equalsIgnoreCase("")) {
            return displayName;
        } else {
            return defaultName;
        }
    }

    /**
     * Maps a fixed set of package names to short display names, with two pairs of packages sharing
     * one name; any other name is returned unchanged, and a null name makes the switch throw.
     */
    public static String getAppDisplayName(String packageName) {
        switch (packageName) {
            case "com.skype.raider":
                packageName = "Skype";
                break;
            case "com.skype.contacts.sync":
                packageName = "Skype";
                break;

            case "com.viber.voip":
                packageName = "Viber";
                break;
            case "com.tencent.mm":
                packageName = "We Chat";
                break;

            case "com.twitter.android":
                packageName = "Twitter";
                break;

            case "com.whatsapp":
                packageName = "WhatsUp";
                break;
            case "com.google.android.talk":
                packageName = "G-Talk";
                break;
            case "com.google.android.apps.hangouts":
                packageName = "Hangouts";
                break;
            case "com.Slack":
                packageName = "Slack";
                break;
            case "com.facebook.orca":
                packageName = "Messanger";
                break;
            case "com.facebook.katana":
                packageName = "Facebook";
                break;
            case "com.google.android.gm":
                packageName = "Gmail";
                break;
            case "com.linkedin.android":
                packageName = "Linkedin";
                break;
            case "com.android.mms":
                packageName = "SMS";
                break;
            case "com.android.calendar":
                packageName = "Calendar";
                break;
            case "com.google.android.calendar":
                packageName = "Calendar";
                break;
            case "jp.naver.line.android":
                packageName = "Line";
                break;
            case "org.telegram.messenger":
                packageName = "Telegram";
                break;
            default:
                break;
        }

        return packageName;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = context.getPackageManager();
        // Scans the full installed list for an exact, case-sensitive match, so the cost grows with
        // the number of installed apps.
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    public static String getDefaultSmsPackage(Context context) {
        String packageName;

        // From KitKat on, the system's chosen default SMS app is asked for directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {   // 4.4+

            // Get default Package.
            packageName = Telephony.Sms.getDefaultSmsPackage(context);
        } else {
            // For previous Android versions
            // Build an Intent with ACTION_VIEW action and the sms URI
            Intent sendIntent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setType("vnd.android-dir/mms-sms");

            // Get all Activities that resolve that Intent
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resInfos = pm.queryIntentActivities(sendIntent, 0);

            // Before KitKat the first activity handling the SMS/MMS view type wins, and with none
            // the stock messaging package name is used as the fallback.
            if (resInfos == null || resInfos.isEmpty()) {
                packageName = "com.android.mms";
            } else {
                packageName = resInfos.get(0).activityInfo.packageName;
            }

        }
        return packageName;
    }
}

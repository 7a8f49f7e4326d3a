package com.pelvera.internal.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class IntentHelper {
	/**
	 * Finds the intent that will best handle the provided action and appends the other handlers as
	 * initial intents into the extra intents.
	 * 
	 * @param context
	 *            the android context used for getting the package manager
	 * @param intent
	 *            the intent to find the best handler for with all the information in it
	 * @param chooserMessage
	 *            the text to display in the chooser dialog
	 * @param packageExclusionList
	 *            packages to exclude by <b>completely</b> (e.g. <tt>com.google.android.gm</tt> excludes
	 *            <tt>com.google.android.gm</tt>, but also <tt>com.google.android.gm.email</tt>)
	 * @param preferredPackage
	 *            a package name to prefer, matched against the package name or task affinity
	 * @return the chooser intent for the provided action
	 */
	public static Intent getChooserIntent(Context context, Intent intent, String chooserMessage,
			List<String> packageExclusionList, String preferredPackage) {
		if (intent == null) {
			throw new IllegalArgumentException("intent must not be null");
		}
		if (chooserMessage == null) {
			throw new IllegalArgumentException("chooserMessage must not be null");
		}

		PackageManager pm = context.getPackageManager();

		// Flags 0 lists every matching activity in the order the package manager returns them.
		List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

		if (packageExclusionList == null) {
			packageExclusionList = new ArrayList<String>();
		}

		boolean setPackage = false;
		ResolveInfo preferredHandler = null;
		for (ResolveInfo resInfo : resInfoList) {
			String packageName = resInfo.activityInfo.packageName;
			boolean excludePackage = false;
			for (String excludeName : packageExclusionList) {
				// This is a substring match, so any name containing the excluded text is dropped.
				// Exclusion is checked first, so an excluded package can never become the
				// preferred handler.
				if (packageName.contains(excludeName)) {
					excludePackage = true;
					break;
				}
			}
			if (excludePackage) {
				continue;
			}

			// A package-name match counts only while no handler is preferred yet. A task-affinity
			// match replaces the current choice every time, so the last affinity match wins.
			boolean jackpotPreferredMatch = preferredPackage != null && preferredHandler == null
					&& packageName.contains(preferredPackage);

			if (jackpotPreferredMatch
					|| (preferredPackage != null && resInfo.activityInfo.taskAffinity != null
							&& resInfo.activityInfo.taskAffinity.contains(preferredPackage))) {
				preferredHandler = resInfo;
				continue;
			}

			// The first remaining handler becomes the chooser's base intent. This changes the
			// caller's intent object, and every later handler becomes an extra initial intent.
			if (!setPackage) {
				intent.setPackage(packageName);
				setPackage = true;
				continue;
			}

			Intent newIntent = new Intent();
			newIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
			newIntent.setAction(intent.getAction());
			newIntent.setType(intent.getType());
			newIntent.putExtras(intent);
			LabeledIntent labeledIntent = new LabeledIntent(newIntent, packageName,
					resInfo.loadLabel(pm), resInfo.icon);
			intentList.add(labeledIntent);
		}
		if (preferredHandler != null) {
			String packageName = preferredHandler.activityInfo.packageName;
			// When the preferred handler is the only one left, it becomes the base intent instead
			// of an extra entry.
			if (!setPackage) {
				intent.setPackage(packageName);
			}
			else {
				Intent newIntent = new Intent();
				newIntent
						.setComponent(new ComponentName(packageName, preferredHandler.activityInfo.name));
				newIntent.setAction(intent.getAction());
				newIntent.setType(intent.getType());
				newIntent.putExtras(intent);
				LabeledIntent labeledIntent = new LabeledIntent(newIntent, packageName,
						preferredHandler.loadLabel(pm), preferredHandler.icon);
				// Index 0 puts the preferred handler ahead of the other extra intents.
				intentList.add(0, labeledIntent);
			}
		}
		// Build intent
		Intent chooserIntent = Intent.createChooser(intent, chooserMessage);
		// EXTRA_INITIAL_INTENTS is added only when there are extra entries.
		if (intentList.size() > 0) {
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					intentList.toArray(new LabeledIntent[intentList.size()]));
		}
		return chooserIntent;
	}

	/**
	 * Gives you the intent that will handle your provided action for the desired package
	 * 
	 * @param context
	 *            the android context used for getting the package manager
	 * @param intent
	 *            the intent without the component information in it
	 * @param desiredPackageName
	 *            a string to match against the package handler's name (e.g. "com.google.android")
	 * @return the intent for the provided action and desired handler, or null if none matches
	 */
	public static Intent getIntentForPackage(Context context, Intent intent, String desiredPackageName) {
		if (intent == null) {
			throw new IllegalArgumentException("intent must not be null");
		}
		if (desiredPackageName == null) {
			throw new IllegalArgumentException("desiredPackageName must not be null");
		}
		// Works on a copy, so the caller's intent is left unchanged.
		Intent newIntent = new Intent(intent);

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resInfo : resInfoList) {
			String packageName = resInfo.activityInfo.packageName;
			// This is a substring match; the first matching handler in query order wins.
			if (packageName.contains(desiredPackageName)) {
				newIntent.setComponent(new ComponentName(resInfo.activityInfo.applicationInfo.packageName,
						resInfo.activityInfo.name));
				return newIntent;
			}
		}

		// Null when no installed handler's package name contains desiredPackageName.
		return null;
	}

}

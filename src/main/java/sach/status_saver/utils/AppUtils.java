/*
 * Two stateless helpers: one sends a list of image URIs to any app that takes a multi-item send,
 * and one checks by package name whether an app is installed.
 */
package sach.status_saver.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class AppUtils
{
	public static void shareImages(Context context, final ArrayList imageUriList)
	{
		// A null list does nothing, so no empty share is started.
		if (imageUriList != null)
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("image/*");
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
			// NEW_TASK lets a non-Activity context, such as the application context, start the
			// share.
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(shareIntent);
		}
	}

	public static boolean isAppInstalled(Context context, String targetPackage)
	{
		List<ApplicationInfo> packages;
		PackageManager pm;

		pm = context.getPackageManager();
		// Flag 0 asks for no extra metadata; the list is searched linearly for an exact name
		// match.
		packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo: packages)
		{
			if(packageInfo.packageName.equals(targetPackage))
				return true;
		}

        return false;
	}
}

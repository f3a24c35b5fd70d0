/*
 * Dismisses a dialog only when one is given and it is showing.
 */
package sach.status_saver.utils;

import android.app.Dialog;

public final class DialogUtils
{
	public static void dismissDialog(Dialog dialog)
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
}

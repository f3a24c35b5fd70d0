/*
 * Makes destination files for saved statuses and moves bytes between files. Destinations go in a
 * "WhatsApp Status" folder under the external storage root and are named prefix, underscore, a
 * millisecond timestamp, then an extension. The timestamp comes from a synchronized counter that
 * never repeats within a process, so copies made in the same millisecond still get different
 * names. Both create methods return null when external storage is not mounted.
 */
package sach.status_saver.utils;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileUtils
{
	/**
	 * The last millisecond value handed out. It is read and written only inside the synchronized
	 * nextTimeStamp.
	 */
	private static long lastTime;

	/**
	 * The time to the millisecond, moved on past the last one given, so that several copies made
	 * within the same millisecond each get a name of their own.
	 */
	private static synchronized String nextTimeStamp()
	{
		// Example: two calls in millisecond 1000 give 1000 and 1001. If the clock moves back, the
		// value keeps rising from the last one.
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return new SimpleDateFormat(Constants.dateFormatPattern).format(new Date(lastTime));
	}

	/**
	 * Always ends in .jpg, whatever the source type, and returns null when storage is not mounted.
	 */
	public static File createStatusFile(String prefix)
	{

		File file = null;
		String root = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			root = Environment.getExternalStorageDirectory().toString();  // get the path of sdcard
			String timeStamp = nextTimeStamp();
			File myDir = new File(root + "/WhatsApp Status/");    // directory for saved statuses
			if (!myDir.exists())
			{
				// The result of mkdirs is ignored; if the folder cannot be made, the copy fails
				// later when the output is opened.
				myDir.mkdirs();
			}
			String path = myDir.getAbsolutePath();

			file = new File(path + "/" + prefix + "_" + timeStamp + Constants.jpgExtension);


		}
		return file;
	}

	/**
	 * The extension is added after a dot, so pass it without one: "mp4" gives "...mp4", while
	 * ".mp4" would give two dots.
	 */
	public static File createStatusFileWithExt(String prefix, String ext)
	{

		File file = null;
		String root = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			root = Environment.getExternalStorageDirectory().toString();  // get the path of sdcard
			String timeStamp = nextTimeStamp();
			File myDir = new File(root + "/WhatsApp Status/");    // directory for saved statuses
			if (!myDir.exists())
			{
				myDir.mkdirs();
			}
			String path = myDir.getAbsolutePath();

			file = new File(path + "/" + prefix + "_" + timeStamp + "." + ext);


		}
		return file;
	}

	public static void deleteFile(File file)
	{
		// The result of delete is ignored, so a failed delete is silent.
		File f = new File(file.getPath());
		if (f.exists())
		{
			f.delete();
		}
	}

	public static void copyFile(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		try
		{
			// The output is opened only after the input opened, so a missing source throws before
			// any destination file is created or cut short.
			OutputStream out = new FileOutputStream(dst);
			try
			{
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream; the loop stops there, and the nested finally
				// blocks close both streams even if a write throws.
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * URL-encoding first keeps spaces and symbols in a file name from stopping MimeTypeMap's
	 * parse. Example: "my clip.MP4" becomes "my%20clip.MP4", which yields "mp4".
	 */
	public static String getFileExtension(String url)
	{
		String out = url;
		try
		{
			// URLEncoder writes a space as "+", which is turned into "%20" so the name still reads
			// as a URL path.
			out = URLEncoder.encode(url, "UTF-8").replace("+", "%20");
		}
		catch(UnsupportedEncodingException e){}

		return MimeTypeMap.getFileExtensionFromUrl(out).toLowerCase();
	}

	/**
	 * Runs the same buffered byte loop and close order as copyFile.
	 */
	public static void copyFileFallback(File src, File dst)throws IOException
	{
		InputStream in = new FileInputStream(src);
		try
		{
			OutputStream out = new FileOutputStream(dst);
			try
			{
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}

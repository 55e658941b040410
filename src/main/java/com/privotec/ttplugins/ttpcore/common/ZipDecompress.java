/*
 * Extracts a zip archive's entries into a target directory. Once setActivity has been called, a
 * location containing "/cache/" is moved under the app's cache directory. The constructor creates
 * the given directory. unzip() makes the location end in a slash and creates it again, then reads
 * the entries in order. It skips any entry whose canonical path leaves the target, creates parent
 * folders and copies file data in 1 KB chunks. It returns true only if the whole archive is read
 * without an exception.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress
{
	private static final String TAG = ZipDecompress.class.getName();
	private final String mZipFile;
	private static final String CACHE_DIR = "/cache/";
	private String mLocation;
	private TTPAppInfo mAppInfo;

	public ZipDecompress(String zipFile, String location)
	{
		mZipFile = zipFile;
		mLocation = location;
		dirChecker("");
	}

	public void setActivity(Activity activity)
	{
		mAppInfo = new TTPAppInfo(activity);
	}

	public boolean unzip()
	{
		if (mAppInfo != null && mLocation.contains(CACHE_DIR))
		{
			// Keeps the part from the slash after "cache" onward, so "/a/cache/ads" becomes
			// cacheDir + "/ads/" (the +length-1 keeps that leading slash).
			mLocation = mAppInfo.getCacheDir() + mLocation.substring(mLocation.lastIndexOf(CACHE_DIR)+CACHE_DIR.length() - 1) + (mLocation.charAt(mLocation.length() - 1) != '/' ? "/" : "");
		}
		else
		{
			mLocation = mLocation + (mLocation.charAt(mLocation.length() - 1) != '/' ? "/" : "");
		}
		// The constructor made the given location; a re-rooted one may not exist yet.
		dirChecker("");

		try (FileInputStream fin = new FileInputStream(mZipFile); ZipInputStream zin = new ZipInputStream(fin))
		{
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null)
			{
				Log.v("ZipDecompress", "Unzipping " + ze.getName());

				String name = ze.getName();
				// Canonical resolution turns an entry like "../x" into a path outside the base, so
				// it is skipped.
				if (!isInsideLocation(name))
				{
					Log.w(TAG, "Skipping entry outside of target directory: " + name);
					continue;
				}
				int lastSlashIndex = name.lastIndexOf('/');
				// For "a/b/c.txt" this creates "a/b". A name starting with '/' or without one
				// creates nothing here.
				if (lastSlashIndex > 0)
				{
					dirChecker(name.substring(0, lastSlashIndex));
				}

				if (ze.isDirectory())
				{
					dirChecker(ze.getName());
				}
				else
				{
					try (FileOutputStream fout = new FileOutputStream(mLocation + ze.getName()))
					{
						byte[] buffer = new byte[1024];
						// read returns -1 at the end of the current entry, which ends the copy.
						for (int c = zin.read(buffer, 0, buffer.length); c>= 0; c = zin.read(buffer, 0, buffer.length))
						{
							fout.write(buffer, 0, c);
						}

						zin.closeEntry();
					}
				}
			}

			return true;
		}
		catch (Exception e)
		{
			Log.e("ZipDecompress", "unzip", e);
		}

	    return false;
	}
	
	private boolean isInsideLocation(String name) throws IOException
	{
		String base = new File(mLocation).getCanonicalPath();
		String target = new File(mLocation + name).getCanonicalPath();
		// Appending the separator stops a sibling such as "/t/outx" from matching the base
		// "/t/out".
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	private void dirChecker(String dir)
	{
		File f = new File(mLocation + dir);
		if(!f.isDirectory())
		{
			if (!f.mkdirs())
			{
				Log.v(TAG, "mkdir of : " + dir + " failed!");
			}
		}
	}
}

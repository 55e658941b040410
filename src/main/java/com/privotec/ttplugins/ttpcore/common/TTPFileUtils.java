/*
 * Moves bytes between app assets, streams and files under the app's cache folder, and every stream
 * copy goes through the private copy loop. Text is always decoded and encoded as UTF-8. A failure
 * gives a null, false or empty result plus a log line instead of an exception, so callers must
 * check the return value.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File and asset helpers. Paths are absolute unless a method says otherwise.
 */
public class TTPFileUtils
{
    private static final String TAG = TTPFileUtils.class.getSimpleName();

    /**
     * Reads assets through a package context made for the app's own package. If that package can't
     * be found, it falls back to the activity's own assets.
     */
    public static AssetManager getAssetManager(Activity activity)
    {
        try
        {
            return activity.createPackageContext(activity.getPackageName(), 0).getAssets();
        } catch (PackageManager.NameNotFoundException e)
        {
            return activity.getAssets();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; null on failure.
     */
    public String convertStreamToString(InputStream is)
    {
        // The try-with-resources takes ownership of the caller's stream, so the stream is closed
        // both on success and when reading fails.
        try (InputStream in = is)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e)
        {
            Log.e(TAG, "convertStreamToString: " + e.getMessage());
            return null;
        }
    }

    /**
     * The JSON asset at assetPath, or an empty object when it is missing or invalid.
     */
    public JSONObject getConfiguration(String assetPath, TTPAppInfo appInfo)
    {
        try
        {
            // A missing asset makes open throw an IOException, which is caught below. A null from
            // a failed read also falls through to the empty object.
            String json = convertStreamToString(getAssetManager(appInfo.getActivity()).open(assetPath));
            if (json != null)
            {
                return new JSONObject(json);
            }
        } catch (IOException | JSONException e)
        {
            Log.e(TAG, "getConfiguration: " + assetPath + " - " + e.getMessage());
        }
        // Callers always get a non-null object, so opt lookups on it just return their defaults.
        return new JSONObject();
    }

    public String getCacheDir(Activity activity)
    {
        return new TTPAppInfo(activity).getCacheDir();
    }

    /**
     * Copies an asset to dest, a path relative to getCacheDir, making its folders.
     */
    public boolean copyFromAssets(String asset, String dest, Activity activity)
    {
        // Example: dest "a/b.json" with cache "/x/cache" gives "/x/cache/a/b.json". mkdirs makes
        // "/x/cache/a" first and does nothing if it already exists.
        File file = new File(getCacheDir(activity) + "/" + dest);
        file.getParentFile().mkdirs();
        try (InputStream in = getAssetManager(activity).open(asset); OutputStream out = new FileOutputStream(file))
        {
            copy(in, out);
            return true;
        } catch (IOException e)
        {
            Log.e(TAG, "copyFromAssets: " + asset + " - " + e.getMessage());
            // Removes a partly written copy, so a later isFileExist check doesn't take it for a
            // complete one.
            file.delete();
            return false;
        }
    }

    public boolean isFileExist(String path)
    {
        return new File(path).exists();
    }

    /**
     * The file's text, or null when it is missing or unreadable.
     */
    public String getStringFromFile(String path)
    {
        File file = new File(path);
        // isFile is false for a folder as well as for a missing path, so both give null without
        // opening a stream.
        if (!file.isFile())
        {
            return null;
        }
        try
        {
            // convertStreamToString closes the FileInputStream and turns read errors into null, so
            // only opening the file can throw here.
            return convertStreamToString(new FileInputStream(file));
        } catch (IOException e)
        {
            return null;
        }
    }

    public boolean saveStringToFile(String path, String text)
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e)
        {
            Log.e(TAG, "saveStringToFile: " + path + " - " + e.getMessage());
            return false;
        }
    }

    public boolean makeDir(String path)
    {
        File dir = new File(path);
        // True when the folder already exists, so repeated calls don't report failure. mkdirs also
        // creates any missing parents.
        return dir.isDirectory() || dir.mkdirs();
    }

    public boolean removeFile(String path)
    {
        return new File(path).delete();
    }

    public boolean createNewFileIfNotExist(String path)
    {
        try
        {
            File file = new File(path);
            return file.exists() || file.createNewFile();
        } catch (IOException e)
        {
            Log.e(TAG, "createNewFileIfNotExist: " + path + " - " + e.getMessage());
            return false;
        }
    }

    /**
     * Adds the line with one "\n" after it; an empty line is not written.
     */
    public boolean appendLine(String path, String line)
    {
        if (line == null || line.isEmpty())
        {
            return true;
        }
        try (OutputStream out = new FileOutputStream(path, true))
        {
            // Example: "a" becomes "a\n", while "a\n" is written unchanged, so a line that already
            // ends in "\n" gets no second one.
            out.write((line.endsWith("\n") ? line : line + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e)
        {
            Log.e(TAG, "appendLine: " + path + " - " + e.getMessage());
            return false;
        }
    }

    public boolean rename(String from, String to)
    {
        return new File(from).renameTo(new File(to));
    }

    public File[] listFiles(String dir)
    {
        return new File(dir).listFiles();
    }

    /**
     * Deletes what the folder holds, keeping the folder.
     */
    public void clearDir(String dir)
    {
        // Null when dir is not a folder or can't be listed; nothing is deleted in that case.
        File[] files = listFiles(dir);
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.isDirectory())
            {
                // A folder must be emptied first because File.delete only removes empty folders.
                clearDir(file.getPath());
            }
            file.delete();
        }
    }

    /**
     * Copies everything in from, folders included, into to.
     */
    public boolean copyDirContent(String from, String to)
    {
        File[] files = listFiles(from);
        // makeDir creates the target tree as needed. A missing source fails before anything is
        // created.
        if (files == null || !makeDir(to))
        {
            return false;
        }
        for (File file : files)
        {
            String dest = to + "/" + file.getName();
            if (file.isDirectory())
            {
                // The recursive call creates the matching subfolder through makeDir. The first
                // failure stops the whole copy and leaves whatever was already copied.
                if (!copyDirContent(file.getPath(), dest))
                {
                    return false;
                }
                continue;
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(dest))
            {
                copy(in, out);
            } catch (IOException e)
            {
                Log.e(TAG, "copyDirContent: " + file + " - " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // read returns -1 only at the end of the stream. Each pass writes just the bytes read, not
        // the whole buffer.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }
}

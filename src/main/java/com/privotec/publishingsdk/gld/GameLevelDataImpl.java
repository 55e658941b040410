package com.privotec.publishingsdk.gld;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.xmlwise.Plist;
import com.privotec.xmlwise.XmlParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * This class serves level data files by looking in the downloaded update folder and in the bundled
 * assets. It tries a language folder first and falls back to the root of each.
 */
public class GameLevelDataImpl implements GameLevelData, Language
{
    private static final String TAG = "GameLevelDataImpl";

    private static final String PLIST_EXT = "plist";

    private final Context mContext;

    private String mLanguage;
    private String mLocalBaseDir;

    /**
     * Because the constructor is private, only code inside this class can create an instance.
     */
    private GameLevelDataImpl(Context context)
    {
        mContext = context;
    }

    /**
     * localBaseDir may be null or empty, in which case asset paths start at the asset root.
     */
    @Override
    public void init(String language, String localBaseDir)
    {
        mLanguage = language;
        mLocalBaseDir = localBaseDir;
        Log.d(TAG, "PSDK FULL VERSION 4.20.1.932.1");
    }

    /**
     * No lookup result is cached, so the next call already searches the new language folder.
     */
    @Override
    public void setLanguage(String language)
    {
        mLanguage = language;
    }

    /**
     * The extension is used exactly as given and fileName is not stripped here. Any exception
     * along the chain is logged and ends as null.
     */
    @Override
    public String getData(String fileName, String extension)
    {
        try
        {
            /*
            First we check if we have the requested file in the update folder
            with a directory that is named according to the current language.

            if so - we shall serve this one.
             */
            String content = getRemoteLanguageFileContent(fileName, extension);
            if(content != null)
            {
                Log.d(TAG, "getDataFileContent: data '" + fileName + "' was found in update for language '" + mLanguage + "'");
                return content;
            }

            /*
            Second, we check if we have the requested file in the local resources folder
            with a directory that is named according to the current language.

            if so - we shall serve this one.
             */
            content = getLocalLanguageFileContent(fileName, extension);
            if(content != null)
            {
                Log.d(TAG, "getDataFileContent: data '" + fileName + "' was found in local resources for language '" + mLanguage +"'");
                return content;
            }

            /*
            Third, we check if we have the requested file in the update folder
            in the root of the folder.

            if so - we shall serve this one.
             */
            content = getRemoteDefaultLanguageFileContent(fileName, extension);
            if(content != null)
            {
                Log.d(TAG, "getDataFileContent: data '" + fileName + "' was found in update for non specific language");
                return content;
            }


            /*
            Last, if 1 - 3 don't have it -> we try the local resources root folder.
             */
            content = getLocalDefaultLanguageFileContent(fileName, extension);
            if(content != null)
            {
                Log.d(TAG, "getDataFileContent: data '" + fileName + "' was found in local resources for non specific language");
                return content;
            }

            Log.d(TAG, "getDataFileContent: data '" + fileName + "' was not found!");

        } catch (Exception ex)
        {
            Log.e(TAG, "getDataFileContent: data '" + fileName + "' was not found! exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * This returns the parsed plist as a map, or null for a null name, when no location has the
     * file, or on any exception.
     */
    @Override
    public Map<String, Object> getData(String fileName)
    {
        if (fileName == null)
        {
            Log.d(TAG, "getData: failed - requested from data with file name: null");
            return null;
        }

        // Everything from the first ".plist" onward is cut off, wherever it appears in the name,
        // not only at the end. The path builders then append PLIST_EXT again after a dot.
        int index = fileName.indexOf("." + PLIST_EXT);
        if (index >= 0)
        {
            fileName = fileName.substring(0, index);
        }

        // The order decides which copy wins. A language folder beats the root, and within each
        // level the update folder beats the bundled assets. Reordering these steps changes which
        // file a game receives when several exist.
        try
        {
            /*
            First we check if we have the requested file in the update folder
            with a directory that is named according to the current language.

            if so - we shall serve this one.
             */
            Map<String, Object> data = getRemoteLanguageData(fileName, PLIST_EXT);
            if (data != null)
            {
                Log.d(TAG, "getData: data '" + fileName + "' was found in update for language '" + mLanguage + "'");
                return data;
            }

            /*
            Second, we check if we have the requested file in the local resources folder
            with a directory that is named according to the current language.

            if so - we shall serve this one.
             */
            data = getLocalLanguageData(fileName, PLIST_EXT);
            if (data != null)
            {
                Log.d(TAG, "getData: data '" + fileName + "' was found in local resources for language '" + mLanguage + "'");
                return data;
            }


            /*
            Third, we check if we have the requested file in the update folder
            in the root of the folder.

            if so - we shall serve this one.
             */
            data = getRemoteDefaultLanguageData(fileName, PLIST_EXT);
            if (data != null)
            {
                Log.d(TAG, "getData: data '" + fileName + "' was found in update for non specific language");
                return data;
            }


            /*
            Last, if 1 - 3 don't have it -> we try the local resources root folder.
             */
            data = getLocalDefaultLanguageData(fileName, PLIST_EXT);
            if (data != null)
            {
                Log.d(TAG, "getData: data '" + fileName + "' was found in local resources for non specific language");
                return data;
            }

            Log.d(TAG, "getData: data '" + fileName + "' was not found!");
        } catch (Exception ex)
        {
            Log.e(TAG, "getData: data '" + fileName + "' was not found! exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        return null;
    }

    private Map<String, Object> getRemoteData(String relativePath)
    {
        String absolutePath = ServiceManager.instance().getRuntimeConfig().relativeToAbsolute(relativePath);
        // If the update folder cannot be resolved, this level is skipped with null and the lookup
        // moves on to the local assets.
        if (absolutePath == null)
        {
            Log.d(TAG, "getRemoteData: failed to get absolute path for " + relativePath);
            return null;
        }

        Map<String, Object> data = null;
        try
        {
            // A parse or IO failure also ends as null, so a corrupt update file falls through to
            // the next location instead of failing the whole lookup.
            data = Plist.load(absolutePath);
        } catch (XmlParseException e)
        {
            Log.e(TAG, "getRemoteData: relativePath: " + relativePath + ", XmlParseException: " + e.getMessage());
            e.printStackTrace();

        } catch (IOException e)
        {
            Log.e(TAG, "getRemoteData: relativePath: " + relativePath + ", IOException: " + e.getMessage());
            e.printStackTrace();
        }
        return data;
    }

    private Map<String, Object> getRemoteLanguageData(String fileName, String extension)
    {
        // With no language set, both language-specific levels return null, and only the two
        // root-level locations can match.
        if (mLanguage == null || mLanguage.isEmpty())
        {
            Log.d(TAG, "getRemoteLanguageData: no language was set");
            return null;
        }

        String relativePath = getRemoteLanguageFilePath(fileName, extension);
        return getRemoteData(relativePath);
    }

    private String getRemoteLanguageFilePath(String fileName, String extension)
    {
        // Relative to the update folder, for example mLanguage "en", fileName "levels" and
        // extension "plist" give "en/levels.plist".
        return String.format("%s/%s.%s", mLanguage, fileName, extension);
    }

    private Map<String, Object> getRemoteDefaultLanguageData(String fileName, String extension)
    {
        String relativePath = getRemoteDefaultLanguageFilePath(fileName, extension);
        return getRemoteData(relativePath);
    }

    private String getRemoteDefaultLanguageFilePath(String fileName, String extension)
    {
        // The root-level update path has no language folder, for example "levels.plist".
        return String.format("%s.%s", fileName, extension);
    }

    private Map<String, Object> getLocalData(String filePath)
    {
        AssetManager assetManager = mContext.getAssets();

        Map<String, Object> data = null;
        try
        {
            // A missing asset makes open throw an IOException. It is caught below and turned into
            // null, which is how the chain moves on to the next candidate.
            InputStream is = assetManager.open(filePath);
            if (is != null)
            {
                data = Plist.load(is);
            } else
            {
                Log.e(TAG, "getLocalData: filePath: " + filePath + ", failed to get InputStrem");
            }
        } catch (XmlParseException e)
        {
            Log.e(TAG, "getLocalData: filePath: " + filePath + ", XmlParseException: " + e.getMessage());
            e.printStackTrace();

        } catch (IOException e)
        {
            Log.e(TAG, "getLocalData: filePath: " + filePath + ", IOException: " + e.getMessage());
            e.printStackTrace();
        }

        return data;
    }

    private Map<String, Object> getLocalLanguageData(String fileName, String extension)
    {
        if (mLanguage == null || mLanguage.isEmpty())
        {
            Log.d(TAG, "getLocalLanguageData: no language was set");
            return null;
        }

        String filePath = getLocalLanguageFilePath(fileName, extension);

        return getLocalData(filePath);
    }

    private String getLocalLanguageFilePath(String fileName, String extension)
    {
        String filePath;
        // A null or empty base dir roots the path at the asset root. With base "data" the path is
        // "data/en/levels.plist"; without one it is "en/levels.plist".
        if (mLocalBaseDir != null && !mLocalBaseDir.isEmpty())
        {
            filePath = String.format("%s/%s/%s.%s", mLocalBaseDir, mLanguage, fileName, extension);
        } else
        {
            filePath = String.format("%s/%s.%s", mLanguage, fileName, extension);
        }

        return filePath;
    }

    private Map<String, Object> getLocalDefaultLanguageData(String fileName, String extension)
    {
        String filePath = getLocalDefaultLanguageFilePath(fileName, extension);

        return getLocalData(filePath);
    }

    private String getLocalDefaultLanguageFilePath(String fileName, String extension)
    {
        String filePath;
        // The same base-dir rule applies without the language folder, giving "data/levels.plist"
        // or "levels.plist".
        if (mLocalBaseDir != null && !mLocalBaseDir.isEmpty())
        {
            filePath = String.format("%s/%s.%s", mLocalBaseDir, fileName, extension);
        } else
        {
            filePath = String.format("%s.%s", fileName, extension);
        }

        return filePath;
    }


    /**
     * This is the same lookup as getData(String), but it returns the raw text of the file instead
     * of parsing it.
     */
    @Override
    public String getDataFileContent(String fileName)
    {
        if (fileName == null)
        {
            Log.d(TAG, "getDataFileContent: failed - requested from data with file name: null");
            return null;
        }

        // This cuts the name at the first ".plist" the same way getData(String) does, so both
        // methods build the same candidate paths for a given name.
        int index = fileName.indexOf("." + PLIST_EXT);
        if (index >= 0)
        {
            fileName = fileName.substring(0, index);
        }

        try
        {
            /*
            First we check if we have the requested file in the update folder
            with a directory that is named according to the current language.

            if so - we shall serve this one.
             */
            String content = getRemoteLanguageFileContent(fileName, PLIST_EXT);
            if (content != null)
            {
                Log.d(TAG, "getDataFileContent: data '" + fileName + "' was found in update for language '" + mLanguage + "'");
                return content;
            }

            /*
            Second, we check if we have the requested file in the local resources folder
            with a directory that is named according to the current language.

            if so - we shall serve this one.
             */
            content = getLocalLanguageFileContent(fileName, PLIST_EXT);
            if (content != null)
            {
                Log.d(TAG, "getDataFileContent: data '" + fileName + "' was found in local resources for language '" + mLanguage + "'");
                return content;
            }


            /*
            Third, we check if we have the requested file in the update folder
            in the root of the folder.

            if so - we shall serve this one.
             */
            content = getRemoteDefaultLanguageFileContent(fileName, PLIST_EXT);
            if (content != null)
            {
                Log.d(TAG, "getDataFileContent: data '" + fileName + "' was found in update for non specific language");
                return content;
            }


            /*
            Last, if 1 - 3 don't have it -> we try the local resources root folder.
             */
            content = getLocalDefaultLanguageFileContent(fileName, PLIST_EXT);
            if (content != null)
            {
                Log.d(TAG, "getDataFileContent: data '" + fileName + "' was found in local resources for non specific language");
                return content;
            }

            Log.d(TAG, "getDataFileContent: data '" + fileName + "' was not found!");

        } catch (Exception ex)
        {
            Log.e(TAG, "getDataFileContent: data '" + fileName + "' was not found! exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        return null;
    }

    private String getRemoteLanguageFileContent(String fileName, String extension)
    {
        if (mLanguage == null || mLanguage.isEmpty())
        {
            Log.d(TAG, "getRemoteLanguageFileContent: no language was set");
            return null;
        }

        String relativePath = getRemoteLanguageFilePath(fileName, extension);
        return getRemoteFileContent(relativePath);
    }

    private String getRemoteDefaultLanguageFileContent(String fileName, String extension)
    {
        String relativePath = getRemoteDefaultLanguageFilePath(fileName, extension);
        return getRemoteFileContent(relativePath);
    }

    /**
     * The path is resolved the same way as in getRemoteData, so the text and map lookups check the
     * same update files.
     */
    private String getRemoteFileContent(String relativePath)
    {
        String absolutePath = ServiceManager.instance().getRuntimeConfig().relativeToAbsolute(relativePath);
        if (absolutePath == null)
        {
            Log.d(TAG, "getRemoteFileContent: failed to get absolute path for " + relativePath);
            return null;
        }

        return new PublishingSDKFileUtils().getStringFromFile(absolutePath);
    }

    private String getLocalLanguageFileContent(String fileName, String extension)
    {
        if (mLanguage == null || mLanguage.isEmpty())
        {
            Log.d(TAG, "getLocalLanguageFileContent: no language was set");
            return null;
        }

        String filePath = getLocalLanguageFilePath(fileName, extension);

        return getLocalFileContent(filePath);
    }

    private String getLocalDefaultLanguageFileContent(String fileName, String extension)
    {
        String filePath = getLocalDefaultLanguageFilePath(fileName, extension);

        return getLocalFileContent(filePath);
    }

    /**
     * The InputStreamReader below is built without a charset, so it decodes with the platform
     * default.
     */
    private String getLocalFileContent(String filePath)
    {
        AssetManager assetManager = mContext.getAssets();
        InputStream is = null;
        String content = null;

        try
        {
            is = assetManager.open(filePath);
            if (is == null)
            {
                Log.e(TAG, "getLocalFileContent: filePath: " + filePath + ", failed to get InputStrem");
            }
            content = getStringFromInputStream(is);
            // An empty asset yields "" rather than null, so the callers treat it as found and stop
            // the fallback chain there instead of trying the next location.
            if (content.isEmpty())
            {
                Log.e(TAG, "getLocalFileContent: filePath: " + filePath + ", failed to get read file from InputStrem");
            }

        } catch (IOException e)
        {
            Log.e(TAG, "getLocalFileContent: filePath: " + filePath + ", IOException: " + e.getMessage());
            e.printStackTrace();
        }

        return content;
    }

    @NonNull
    private String getStringFromInputStream(InputStream is)
    {
        BufferedReader bufferedReader = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            char[] buffer = new char[4096];
            int count;
            // The finally block closes this reader, which also closes the asset stream it wraps.
            bufferedReader = new BufferedReader(new InputStreamReader(is));

            // Read in blocks, not lines, so the content keeps its line breaks as in the file.
            while ((count = bufferedReader.read(buffer)) != -1)
            {
                sb.append(buffer, 0, count);
            }
        } catch (IOException e)
        {
            Log.e(TAG, "getStringFromInputStream: IOException: " + e.getMessage());
            e.printStackTrace();
        } finally
        {
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}

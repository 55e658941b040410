/*
 * Every request goes through one private open helper, which applies the timeouts and headers and
 * remembers the connection for getHeader. postData returns the code and body even for error
 * statuses. The startDownload overloads accept only 200 and either return the body as text or
 * stream it into a file. Every text body is decoded as UTF-8.
 */
package com.privotec.ttplugins.ttpcore.common.httpconnector;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking HTTP calls; call it off the UI thread. A URL without a scheme gets https:// or
 * http:// as the connector was made; a given scheme is kept.
 */
public class HttpConnector
{
	private static final String TAG = HttpConnector.class.getSimpleName();
	private static final int TIMEOUT_MS = 15000;
	private final boolean mUseHttps;
	/**
	 * Overwritten by every open, so getHeader reads the most recent request made by this
	 * connector, whichever method made it.
	 */
	private HttpURLConnection mLastConnection;

	public HttpConnector(boolean useHttps)
	{
		mUseHttps = useHttps;
	}

	/**
	 * Posts json; returns the status code and body, or null when the server can't be reached.
	 * addScheme puts the connector's scheme on a URL that has none.
	 */
	public Pair<Integer, String> postData(String url, String json, int timeoutMs, boolean addScheme)
	{
		try
		{
			// With addScheme false the url is used as given. If it has no scheme, new URL throws
			// MalformedURLException, which is an IOException, and null is returned.
			HttpURLConnection connection = open(addScheme ? withScheme(url) : url, timeoutMs, null);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			// Statuses of 400 and above carry their body on the error stream, and getInputStream
			// throws for them. Example: 404 reads getErrorStream, 201 reads getInputStream.
			InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			// getErrorStream can be null when the server sent no body, so the pair then holds an
			// empty string.
			return new Pair<>(code, in == null ? "" : read(in));
		} catch (IOException e)
		{
			Log.e(TAG, "postData: " + url + " - " + e);
			return null;
		}
	}

	/**
	 * The body of a GET, or null on an error.
	 */
	public String startDownload(String url)
	{
		// The cast picks the headers overload, since a bare null would match both the String and
		// the HashMap parameter.
		return startDownload(url, (HashMap<String, String>) null);
	}

	/**
	 * The body of a GET with the given headers, or null on an error or when nothing changed (304).
	 */
	public String startDownload(String url, HashMap<String, String> headers)
	{
		try
		{
			HttpURLConnection connection = open(withScheme(url), TIMEOUT_MS, headers);
			// Only 200 returns a body; 204, 304 and every other status give null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.d(TAG, "startDownload: " + url + " answered " + connection.getResponseCode());
				return null;
			}
			return read(connection.getInputStream());
		} catch (IOException e)
		{
			Log.e(TAG, "startDownload: " + url + " - " + e);
			return null;
		}
	}

	/**
	 * Saves the file at url as dir/<its last path segment, without the query>.
	 */
	public boolean startDownload(String url, String dir)
	{
		// Example: "host/img/a.png?v=2" is cut to "host/img/a.png", so the file is named "a.png".
		// A path with no '/' makes lastIndexOf return -1, so the whole path becomes the name.
		String path = url.split("\\?")[0];
		File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
		try
		{
			HttpURLConnection connection = open(withScheme(url), TIMEOUT_MS, null);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return false;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				copy(in, out);
			}
			return true;
		} catch (IOException e)
		{
			Log.e(TAG, "startDownload: " + url + " - " + e);
			// Removes a partial file after a failed transfer. dir must already exist, since
			// FileOutputStream creates no folders.
			file.delete();
			return false;
		}
	}

	/**
	 * A header of the last response, or null.
	 */
	public String getHeader(String name)
	{
		return mLastConnection == null ? null : mLastConnection.getHeaderField(name);
	}

	private String withScheme(String url)
	{
		return url.contains("://") ? url : (mUseHttps ? "https://" : "http://") + url;
	}

	private HttpURLConnection open(String url, int timeoutMs, Map<String, String> headers) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		mLastConnection = connection;
		return connection;
	}

	private static String read(InputStream is) throws IOException
	{
		try (InputStream in = is)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}
}

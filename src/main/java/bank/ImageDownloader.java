/*
 * Fetches one icon over HTTP on a separate thread, stores the bytes in BaseScreen.webIcons and
 * saves the icon cache. The constructor takes the URL template from setting id 50 and saves it as
 * "_resLoadUrl", or falls back to that saved value. It then stores the icon name as "icon_alias",
 * expands the template and starts a thread only when the result is non-empty. run() calls
 * queue.onStart first and queue.onStop on every path out, skips names already cached and empties
 * BaseScreen.iconQueue when the fetch or the save fails.
 */
package bank;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ImageDownloader extends Thread implements Runnable
{
	private String url;
	private String name;
	private DownloadQueue queue;
	private int redirects;

	ImageDownloader(String iconName, ListScreen owner, DownloadQueue queue)
	{
		url = "";
		name = "";
		setPriority(1);
		this.queue = queue;
		name = iconName;
		url = MBank.settings.getById(50, "");
		if (url.equals(""))
		{
			url = MBank.settings.get("_resLoadUrl", "");
		}
		else
		{
			MBank.settings.put("_resLoadUrl", url);
		}
		MBank.settings.put("icon_alias", iconName);
		UrlEncoder encoder = new UrlEncoder(this);
		url = encoder.expandTemplate(url, false);
		url = url.trim();
		if (url.equals(""))
		{
			return;
		}
		new StringBuffer().append("url=").append(url).toString();
		Log.debug();
		new Thread(this).start();
	}

	/**
	 * GETs url and returns the body, or null when it is too large or the status is not followed. A
	 * 301 to 307 with a Location header, or a 200 body without a PNG signature that has a
	 * content-base header, is fetched again recursively. redirects counts these hops and is reset
	 * by each 200 response. Any exception is logged and rethrown as a plain Exception carrying its
	 * text.
	 */
	private byte[] fetchBytes(String url) throws Exception
	{
		HttpConnection connection = null;
		InputStream inputStream = null;
		byte[] data = null;
		try
		{
			connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("User-Agent", "Midlet");
			connection.setRequestProperty("Connection", "close");
			int statusCode = connection.getResponseCode();
			new StringBuffer().append(name).append(" getResponseCode()=").append(statusCode).toString();
			Log.debug();
			if (statusCode == HttpConnection.HTTP_OK)
			{
				redirects = 0;
				inputStream = connection.openInputStream();
				// A declared length over 32000 is refused before reading; with no declared length
				// (-1) the same limit is checked as bytes arrive.
				int contentLength = (int)connection.getLength();
				if (contentLength > 32000)
				{
					new StringBuffer().append(name).append(" return null! very big cat! len=").append(contentLength).toString();
					Log.debug();
					return null;
				}
				if (contentLength == -1)
				{
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					int ch;
					while ((ch = inputStream.read()) != -1)
					{
						outputStream.write(ch);
						if (outputStream.size() <= 32000) continue;
						new StringBuffer().append(name).append(" return null! very big cat! len=").append(contentLength).toString();
						Log.debug();
						return null;
					}
					data = outputStream.toByteArray();
					outputStream.close();
				}
				else
				{
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					int ch;
					while ((ch = inputStream.read()) != -1)
					{
						outputStream.write(ch);
					}
					data = outputStream.toByteArray();
					outputStream.close();
					// not a PNG signature: follow the content-base header instead
					if (data.length < 4 || data[0] != -119 || data[1] != 80 || data[2] != 78 || data[3] != 71)
					{
						String altUrl = connection.getHeaderField("content-base");
						if (altUrl == null)
						{
							Log.debug();
						}
						else if (redirects < 3)
						{
							redirects++;
							data = fetchBytes(altUrl);
						}
					}
				}
				new StringBuffer().append(name).append(" res.len=").append(data == null ? 0 : data.length).toString();
				Log.debug();
			}
			else
			{
				url = connection.getHeaderField("location");
				if (url != null)
				{
					// Only 301 to 307 are followed; 300 and every other code leave data null.
					if (statusCode > 300 && statusCode <= 307 && redirects < 3)
					{
						redirects++;
						data = fetchBytes(url);
					}
				}
				else
				{
					Log.debug();
				}
			}
		}
		catch (Exception e)
		{
			new StringBuffer().append("Caught Exception:").append(e.toString()).toString();
			Log.debug();
			throw new Exception(e.toString());
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception ex) {}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex) {}
			}
		}
		return data;
	}

	public final void run()
	{
		queue.onStart(this);
		// Both caches are checked, so an icon that is already present is not fetched again.
		if (BaseScreen.webIcons.containsKey(name) || BaseScreen.imageCache.containsKey(name))
		{
			new StringBuffer().append(name).append(" already exist, return").toString();
			Log.debug();
			queue.onStop(this);
			return;
		}
		byte[] data = null;
		try
		{
			data = fetchBytes(url);
		}
		catch (Exception e)
		{
			Log.debug();
			// Replacing the vector drops every pending icon URL after a failure.
			BaseScreen.iconQueue.setQueue(new Vector());
			queue.onStop(this);
			return;
		}
		if (data == null || data.length == 0)
		{
			queue.onStop(this);
			return;
		}
		BaseScreen.webIcons.put(name, data);
		try
		{
			BaseScreen.saveIconCache();
			new StringBuffer().append(name).append(" saved").toString();
			Log.debug();
		}
		catch (Exception e)
		{
			Log.debug();
			BaseScreen.iconQueue.setQueue(new Vector());
			queue.onStop(this);
			return;
		}
		queue.onStop(this);
	}
}

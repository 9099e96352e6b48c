/*
 * Runs one list download at a time, using the static FormScreen.listLoading flag, so a loader
 * created while one is running starts no thread. The thread waits in one-second steps while
 * FormScreen.isLoadingNested() holds and expands the URL with the owner's parameter store. It then
 * fetches the text, clears the flag, and either shows an error alert or replaces every option in
 * the list with the parsed lines.
 */
package bank;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;

/**
 * Background loader that fills a choice list from "label;value" lines fetched over HTTP.
 */
final class UrlTextLoader extends Thread
{
	private String url;
	private ChoiceData list;
	private final FormScreen owner;

	private UrlTextLoader(FormScreen formScreen, String url, ChoiceData list, unnamed.FormWrapper wrapper, byte unused)
	{
		owner = formScreen;
		if (FormScreen.listLoading)
		{
			return;
		}
		FormScreen.listLoading = true;
		this.url = url;
		this.list = list;
		new Thread(this).start();
	}

	public final void run()
	{
		while (FormScreen.isLoadingNested())
		{
			try
			{
				Thread.sleep(1000L);
				continue;
			}
			catch (Exception e)
			{
			}
		}
		url = owner.paramStore.expandTemplate(url, false);
		String text = null;
		try
		{
			text = fetchText(url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Cleared whether or not the fetch succeeded, so a later loader can start.
			FormScreen.listLoading = false;
		}
		if (text == null)
		{
			Alert alert = new Alert("Error", Strings.get("$Err122"), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			MBank.showAlert(alert, owner.parent.getDisplayable());
			return;
		}
		// Removes from the front once per existing entry, keeping the ChoiceGroup and the items
		// vector in step.
		for (int i = list.items.size(); i > 0; i--)
		{
			((ChoiceGroup)list.item).delete(0);
			list.items.removeElementAt(0);
		}
		text = MBank.replace(text, "\r", "");
		String[] lines = MBank.split(text, "\n");
		for (int i = 0; i < lines.length; i++)
		{
			try
			{
				// The first empty line ends parsing, so lines after a blank one are dropped; a
				// line that fails to parse is logged and skipped.
				if (lines[i] != null && !lines[i].equals("\r") && !lines[i].equals("") && !lines[i].equals("\n"))
				{
					String[] parts = MBank.split(lines[i], ";");
					ChoiceOption item = new ChoiceOption(parts[0], parts[1].substring(0, parts[1].length()));
					list.items.addElement(item);
					((ChoiceGroup)list.item).append(item.text, null);
					continue;
				}
				break;
			}
			catch (Exception e)
			{
				new StringBuffer().append("Cant load from ").append(url).toString();
				Log.debug();
				continue;
			}
		}
		// Re-setting the label makes the changed list show.
		list.item.setLabel(list.item.getLabel());
	}

	/**
	 * Returns the body decoded as UTF-8 for a 200 response, and null for any other status or for
	 * an exception during the request. A failure while closing in finally propagates as
	 * IOException.
	 */
	private String fetchText(String url) throws IOException
	{
		new StringBuffer().append("url=").append(url).toString();
		Log.debug();
		HttpConnection connection = null;
		InputStream inputStream = null;
		StringBuffer responseBuffer = new StringBuffer();
		try
		{
			connection = (HttpConnection)Connector.open(url, Connector.READ, true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "Midlet");
			connection.setRequestProperty("Connection", "close");
			long contentLength = connection.getLength();
			new StringBuffer().append("len=").append(contentLength).toString();
			Log.debug();
			inputStream = connection.openInputStream();
			InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
			int statusCode = connection.getResponseCode();
			new StringBuffer().append("rc=").append(statusCode).toString();
			Log.debug();
			switch (statusCode)
			{
				case HttpConnection.HTTP_OK:
					int ch = 0;
					while ((ch = reader.read()) != -1)
					{
						responseBuffer.append((char)ch);
					}
					new StringBuffer().append("sb=").append(responseBuffer).toString();
					Log.debug();
					break;
				default:
					return null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
			if (connection != null)
			{
				connection.close();
			}
		}
		return responseBuffer.toString();
	}

	/**
	 * Passes a zero byte that the private constructor ignores.
	 */
	UrlTextLoader(FormScreen formScreen, String url, ChoiceData list, unnamed.FormWrapper wrapper)
	{
		this(formScreen, url, list, wrapper, (byte)0);
	}
}

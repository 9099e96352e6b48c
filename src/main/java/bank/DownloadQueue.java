/*
 * Feeds image downloads: URLs are queued once each, startNext() removes the head and starts an
 * ImageDownloader on it, and the downloader reports back through onStart and onStop. Progress is
 * shown as done over total. total is set to the queue size when a batch begins, and both counters
 * reset once the queue is found empty. When the active count drops to zero, threads waiting on
 * MBank.downloadLock are woken.
 */
package bank;

import java.util.Vector;

final class DownloadQueue
{
	private boolean running = false;
	private Vector queue = new Vector();
	private int total = 0;
	private int done = 0;
	private int active = 0;

	public DownloadQueue()
	{
	}

	public final Vector getQueue()
	{
		synchronized (queue)
		{
			return queue;
		}
	}

	public final void setQueue(Vector value)
	{
		synchronized (queue)
		{
			queue = value;
		}
	}

	public final boolean enqueue(String url)
	{
		synchronized (queue)
		{
			if (queue.indexOf(url) < 0)
			{
				queue.addElement(url);
			}
		}
		return true;
	}

	public final void startNext()
	{
		String url = null;
		synchronized (queue)
		{
			if (queue.size() > 0)
			{
				if (total == 0)
				{
					total = queue.size();
				}
				url = queue.elementAt(0).toString();
				queue.removeElementAt(0);
				done++;
				MBank.progress.setProgressRatio(done, total);
			}
			else
			{
				done = 0;
				total = 0;
			}
		}
		if (url != null)
		{
			new ImageDownloader(url, null, this);
		}
	}

	public final void onStart(ImageDownloader task)
	{
		active++;
		new StringBuffer().append("start ").append(task).append(" active=").append(active).toString();
		Log.debug();
	}

	public final void onStop(ImageDownloader task)
	{
		active--;
		if (active == 0)
		{
			synchronized (MBank.downloadLock)
			{
				MBank.downloadLock.notifyAll();
			}
		}
		new StringBuffer().append("stop ").append(task).append(" active=").append(active).toString();
		Log.debug();
	}
}

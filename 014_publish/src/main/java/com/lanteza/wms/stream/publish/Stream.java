/*
 * Runs one daemon thread per stream that takes playlist items one at a time and feeds each through
 * a provider into a single publisher. The publisher is published at creation, and it is
 * unpublished and closed when the thread ends. The playlist, index, switch and running state are
 * all guarded by one lock object, whose notifyAll wakes the thread from its waits. play starts the
 * thread lazily, close only clears the running flag, and closeAndWait also joins the thread.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A server-side stream: a publisher that publishes a live stream of an application made of a
 * playlist of files or live streams, played one after the other in real time (and from the
 * start again when repeat is on) until the stream is closed. A file item is read by a media reader, a live item is
 * copied from the live stream of that name. Start and length are in seconds (length below
 * zero: to the end).
 */
public class Stream implements Runnable
{
	private static final Class<Stream> logClass = Stream.class;

	protected Publisher publisher = null;
	protected String name = null;
	protected boolean repeat = false;
	protected List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * This is the index of the next item to play, not the current one: nextItem returns the item
	 * at it and then advances it.
	 */
	protected int playlistIndex = 0;
	/**
	 * A reset play sets this so the inner loop drops the current item; nextItem clears it again.
	 */
	protected boolean switchPending = false;
	protected boolean running = false;
	protected Thread thread = null;
	protected Object lock = new Object();
	/**
	 * Milliseconds between provider play calls. When the playlist is exhausted the idle wait is
	 * ten times this, 500 ms by default.
	 */
	protected int sleepTime = 50;

	protected Stream()
	{
	}

	public static Stream createInstance(IVHost vhost, String applicationName, String streamName)
	{
		// If no publisher can be made, null is returned. Otherwise the name is published at once,
		// before any item exists.
		Publisher publisher = Publisher.createInstance(vhost, applicationName);
		if (publisher == null)
			return null;

		Stream stream = new Stream();
		stream.publisher = publisher;
		stream.name = streamName;
		publisher.publish(streamName);
		return stream;
	}

	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher == null)
			return null;

		Stream stream = new Stream();
		stream.publisher = publisher;
		stream.name = streamName;
		publisher.publish(streamName);
		return stream;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public String getName()
	{
		return name;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	/**
	 * Adds an item to the playlist; with reset the playlist is cleared first and the new
	 * item starts at once.
	 */
	public void play(String itemName, int start, int length, boolean reset)
	{
		synchronized(lock)
		{
			if (reset)
			{
				playlist.clear();
				playlistIndex = 0;
				switchPending = true;
			}
			// The item's index is the list size before the add, e.g. 0 for the first item after a
			// reset.
			playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));
			lock.notifyAll();

			// A thread is started only when none is marked running, so later calls just add items
			// and wake the existing thread.
			if (!running)
			{
				running = true;
				thread = new Thread(this, ""+name);
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	public void close()
	{
		synchronized(lock)
		{
			running = false;
			lock.notifyAll();
		}
	}

	public void closeAndWait()
	{
		Thread runThread = null;
		synchronized(lock)
		{
			runThread = thread;
		}
		close();
		// Joining from the run thread itself would never return, so that case is skipped; an
		// interrupt during the join ends the wait silently.
		if (runThread != null && runThread != Thread.currentThread())
		{
			try
			{
				runThread.join();
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	private final PlaylistItem nextItem()
	{
		synchronized(lock)
		{
			switchPending = false;
			if (playlist.size() == 0)
				return null;
			// Past the end, repeat wraps the index to 0, so two items play 0, 1, 0, 1 and so on.
			// Without repeat, null is returned and the thread idles until more items arrive.
			if (playlistIndex >= playlist.size())
			{
				if (!repeat)
					return null;
				playlistIndex = 0;
			}
			return playlist.get(playlistIndex++);
		}
	}

	private final IPublishingProvider createProvider(PlaylistItem item, long offset)
	{
		IApplicationInstance appInstance = publisher.getAppInstance();
		String itemName = item.getName();
		IPublishingProvider provider = null;
		// A live stream with the item's name takes precedence over a file of the same name.
		if (appInstance != null && appInstance.getStreams().getStream(itemName) != null)
			provider = new PublishingProviderLive(publisher, offset, itemName);
		else
			provider = new PublishingProviderMediaReader(publisher, offset, itemName);

		// Start and length are seconds turned into ms, e.g. 5 becomes 5000. A start of 0 means no
		// seek, and a negative length keeps the provider's own duration.
		if (item.getStart() > 0)
			provider.seek(item.getStart()*1000L);
		if (item.getLength() >= 0)
			provider.setDuration(item.getLength()*1000L);
		provider.setRealTimeStartTime(System.currentTimeMillis());
		return provider;
	}

	public void run()
	{
		try
		{
			while(true)
			{
				PlaylistItem item = nextItem();
				if (item == null)
				{
					// the playlist has ended: wait for new items or for the close
					synchronized(lock)
					{
						if (!running)
							break;
						lock.wait(sleepTime*10);
					}
					continue;
				}

				// Each item gets the publisher's highest timecode so far as its offset, so the
				// next item continues after the previous one.
				long offset = publisher.getMaxTimecode();
				IPublishingProvider provider = createProvider(item, offset);
				try
				{
					while(true)
					{
						synchronized(lock)
						{
							if (!running || switchPending)
								break;
						}

						// A false return means the provider has nothing more, which ends this item
						// and moves on to the next.
						if (!provider.play(publisher))
							break;

						synchronized(lock)
						{
							// The flags are rechecked under the lock so a close or reset issued
							// during play is not slept through; notifyAll also cuts the wait
							// short.
							if (running && !switchPending)
								lock.wait(sleepTime);
						}
					}
				}
				finally
				{
					// The provider is closed even when the item is cut short or throws.
					provider.close();
				}

				synchronized(lock)
				{
					if (!running)
						break;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception ends the whole stream, not just the current item.
			WMSLoggerFactory.getLogger(logClass).error("Stream.run["+name+"]: "+e.toString());
		}
		finally
		{
			synchronized(lock)
			{
				running = false;
				thread = null;
			}
			// Teardown happens outside the lock, after the flags are cleared.
			publisher.unpublish();
			publisher.close();
		}
	}
}

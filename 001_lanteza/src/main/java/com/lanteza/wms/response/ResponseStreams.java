/*
 * Collects play streams that have media ready and, on output, lets each stream's player write to
 * the output stream. Duplicate adds are ignored. output copies the list and clears it under the
 * lock before writing, so streams added during output wait for the next call.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The play streams that have media to send on the next response.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public ResponseStreams()
	{
	}

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized (streams)
		{
			return streams.size() > 0;
		}
	}

	/**
	 * Lets each pending stream's player write its packets.
	 * @return the number of bytes written
	 */
	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> pending = null;
		synchronized (streams)
		{
			pending = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}
		int size = 0;
		for (IMediaStream stream : pending)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				if (player == null)
					continue;
				// Each play call gets a fresh eight-slot array; its contents are not read here.
				long[] streamInfo = new long[8];
				size += player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), streamInfo);
			}
			catch (Exception e)
			{
				// A failing stream is logged and skipped, and the remaining streams still write.
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
		}
		return size;
	}
}

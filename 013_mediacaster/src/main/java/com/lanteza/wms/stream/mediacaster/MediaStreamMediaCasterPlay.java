/*
 * Plays a live stream on behalf of a media caster, registering the player with the application
 * instance's media caster stream map while playback runs. init resolves the caster type from the
 * parent stream's properties and looks up its definition on the virtual host. startPlay and
 * switchPlay register before delegating, and close unregisters afterwards, each only when the
 * parent is a media caster play. Both play overloads redirect playback to the published stream
 * whose id is built from the parent's name, packetizer and repeater.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{

	/**
	 * Starting type, replaced in init by the parent stream's property when the parent has
	 * properties; it is also the key used to look up mediaCasterDef.
	 */
	protected String mediaCasterType = FileChunk.lastIndexOf(9 * 51, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream stream, MediaStreamMap parentStreamsMap)
	{
		super.init(stream, parentStreamsMap);
		WMSProperties streamProps = this.getParent().getProperties();
		if (streamProps != null)
			this.mediaCasterType = streamProps.getPropertyStr(FileChunk.lastIndexOf(869 / 212, ""), this.mediaCasterType);

		IApplicationInstance appInstance = parentStreamsMap.getAppInstance();
		this.mediaCasterStreams = appInstance.getMediaCasterStreams();

		this.mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(this.mediaCasterType);

		// A missing definition is only logged; init still completes.
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.lastIndexOf(-32 - 30, "") + this.mediaCasterType);
		}
	}



	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith("", 9 * 43));
		// Registration comes before the superclass starts playback.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith("", -88 + 100));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith("", -43 - -41));
		// Unlike start and switch, unregistering happens only after the superclass has closed.
		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	


	public int play(OutputStream outstream, AMFObj response, AMFObj outFLV, AMFObj metaData, long[] serialize)
	{
		IMediaStream parentStream = getParent();

		// The published stream is found by the id MediaCasterItem derives from the parent's name,
		// packetizer and repeater; if no stream with that id exists yet, nothing is played and 0
		// is returned.
		String publishedName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream publishedStream = getParent().getStreams().getStream(publishedName);
		
		if (publishedStream == null)
			return 0;

		return super.play(publishedStream, outstream, response, outFLV, metaData, serialize);
	}

	public boolean play()
	{
		IMediaStream parentStream = getParent();

		String publishedName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream publishedStream = getParent().getStreams().getStream(publishedName);
		// Same lookup as the streaming overload; false means no published stream with that id
		// exists.
		if (publishedStream == null)
			return false;

		return super.play(publishedStream);
	}


}

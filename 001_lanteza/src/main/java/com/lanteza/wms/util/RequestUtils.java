/*
 * Writes a diagnostic dump of a request buffer to a new text file under the virtual host's home
 * path. Header lines give the host, application and instance, client id, stream source and
 * per-track size, missing and timecode figures, the AMF object, length, position and error text. A
 * hex dump follows, with the line holding pos marked by its column offset. Any exception is logged
 * under RequestProcessData's logger and printed.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String instance, byte[] buf, int len, int pos, IVHost vhost, Client client, IMediaStream stream, AMFObj amfObj, String errStr)
	{
		try
		{
			String homePath = vhost.getHomePath();
	        Date now = new Date();
	        FastDateFormat formatter = FastDateFormat.getInstance(Base64.endsWith("", (644/112)), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	        // The file prefix joins the home path, the instance text and the current time
	        // formatted in the system's default zone and locale.
	        String filePrefix = homePath+FileChunk.lastIndexOf((19*11), "")+instance+FileChunk.lastIndexOf((29*39), "")+formatter.format(now);
	    
			File logDir = new File(homePath+FileChunk.lastIndexOf((1294/200), ""));
			// mkdir creates only the last directory; if its parent is missing, the directory is
			// not made and opening the file below throws into the catch.
			if (!logDir.exists())
				logDir.mkdir();
			
			// A counter is appended to the prefix until an unused name is found, so dumps made
			// within the same formatted time do not overwrite each other.
			int c=0;
			File out = new File(filePrefix+FileChunk.lastIndexOf((63-54), ""));
			while(out.exists())
				out=new File(filePrefix+""+ ++c+""+Base64.endsWith("", (215/62)));
			
			PrintWriter writer = new PrintWriter(new FileOutputStream(out, false));
			writer.println(FileChunk.lastIndexOf((13*53), "")+vhost.getName());
			// Client and stream details are optional; a null client or stream just omits its
			// lines, and application lines need a non-null app instance.
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					writer.println(FileChunk.lastIndexOf((72+122), "")+client.getApplication().getName());
					writer.println(Base64.endsWith("", (29+35))+client.getAppInstance().getName());
				}
				writer.println(FileChunk.lastIndexOf((104-70), "")+client.getClientId());
			}
			if (stream != null)
			{
				writer.println(FileChunk.lastIndexOf((17+8), "")+stream.getSrc());
				writer.println(FileChunk.lastIndexOf((15*31), "")+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				writer.println(Base64.endsWith("", (8+56))+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				writer.println(FileChunk.lastIndexOf((23*59), "")+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}
			if (amfObj != null)
				writer.println(FileChunk.lastIndexOf((-64-41), "")+amfObj.toString());
			writer.println(FileChunk.lastIndexOf((41*27), "")+len);
			writer.println(FileChunk.lastIndexOf((-1+9), "")+pos);
			writer.println(Base64.endsWith("", (-2+38))+errStr);
			writer.println("");
			
			// Only the first len bytes are dumped; len larger than buf's length throws and no dump
			// lines are written.
			byte[] tmpBuf=new byte[len];
			System.arraycopy(buf, 0, tmpBuf, 0, len);
			int dumpLine = pos/16;
			String dumpBytes=DebugUtils.formatBytes(tmpBuf);
			String[] lines=dumpBytes.split("\n");
			for(int i=0; i<lines.length; i++)
			{
				String linestart="";
				if (i==dumpLine)
					linestart=""+Integer.toHexString(pos%16)+"";
				else
					linestart=Base64.endsWith("", (55-14));
				writer.println(linestart+lines[i]);
			}
			writer.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("", (64+95))+e.toString());
			e.printStackTrace();
		}
	}
}

/*
 * Splits an incoming byte stream into a header block, periodic length-prefixed metadata blocks and
 * MP3 or AAC audio frames, and hands each result to a frame receiver. addData is the entry point.
 * It first collects bytes until a blank-line terminator closes the header block. It then
 * alternates between metaInterval bytes of audio and one metadata block, or treats every later
 * byte as audio when metaInterval is 0. Audio bytes are appended to a growable buffer, scanned
 * from readPos for frames, and the unconsumed tail is shifted back to index 0 after each pass. One
 * lock guards this state, and repeated decode failures hand a forced reset of the receiver to a
 * handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound on an accepted MP3 frame size; a decoded header whose calculated size is larger
	 * is counted as a sync error.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Number of audio bytes (10240) that must be buffered before the first-chunk sync search runs,
	 * for either codec.
	 */
	public static final int SYNCBLOCKSIZE = 1024 * 10;
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
	/**
	 * While true, addData routes bytes to the audio path; it is cleared again whenever
	 * metaBytesRead reaches metaInterval, so the next bytes are read as a metadata block.
	 */
	private boolean blockComplete = false;									// true when a complete header/metadata block has been read
	private byte[] pendingHeader = null;									// pending portion of a header
	private byte[] headerBlock = null;										// the data that is returned while blockComplete is true
	private byte[] audioBuffer = null;																//  Contains encoded audio data (aac or mp3)
	/**
	 * Count of valid bytes at the start of audioBuffer; the array itself can be longer because it
	 * is only ever grown and then reused.
	 */
	private long bufferedLength = 0;
	/**
	 * Offset in audioBuffer of the first unconsumed byte; each process pass ends by compacting the
	 * buffer and setting it back to 0.
	 */
	private long readPos = 0;
	
	/**
	 * Reused target that MP3BufferedDecoder fills with each synced header's fields.
	 */
	private MP3HeaderData mp3Header = new MP3HeaderData();
	
	private IShoutCastFrameReceiver frameReceiver = null;					// the receiver that allows converters to handle the source content
	private ShoutCastReceiver receiver = null;								// the shoutcast receiver that actually manages the connection for dropping packets, disconnects, reconnects, etc
	
	private byte[] syncBuffer = new byte[4];								// used to find frame sync words within an MP3 stream
	
	/**
	 * Guards addData and reset so the two cannot interleave on the buffers.
	 */
	private Object lock = new Object();
	
	private boolean needsFirstChunk = true;									// The MP3 or AAC first chunk has not been decoded yet
	private Map<String, String> headers = new HashMap<String, String>();	// Original Shoutcast headers parsed into a Map for easy access
	/**
	 * Audio bytes between metadata blocks, parsed from the header block; 0 means no metadata
	 * blocks are expected.
	 */
	private int metaInterval = 0;
	/**
	 * Audio bytes consumed since the last metadata block; it never exceeds metaInterval.
	 */
	private int metaBytesRead = 0;
	
	/**
	 * Selects header parsing in addData until the first header block has been handled.
	 */
	private boolean readingHeaders = true;
	private int format = SOUNDFORMAT_MP3;									// SOUNDFORMAT_AAC or SOUNDFORMAT_MP3
	private boolean codecConfigSent = true;									// true until the AAC codec config has been sent to the output
	
	private long lastWarningTime = -1;										// The last time a sendWarningReport call was approved
	/**
	 * Consecutive decode failures; any emitted frame sets it back to 0, and a sixth failure in a
	 * row makes a process method return false.
	 */
	private int errorCount = 0;
	
	// working fields for metadata block parsing
	private int aacFrameLength = -1;
	/**
	 * Holds the metadata block being collected; aacFrameLength is its byte length, or -1 until its
	 * length byte has been read.
	 */
	private byte aacBuffer[] = null;
	private int aacBufferPos = 0;
	
	/**
	 * frameReceiver may be null, and every callback checks it; receiver supplies the stream name,
	 * character encoding and thread pool used below.
	 */
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Allows streams to generate warnings on a periodic rate rather than on every processing loop
	 */
	public boolean sendWarningReport(long now)
	{
		// The first call is always approved; later calls only when more than 5000 ms have passed
		// since the last approval. Example: approved at 1000, a call at 6000 returns false and a
		// call at 6001 returns true.
		boolean warned = false;
		if (lastWarningTime == -1)
		{
			warned = true;
			lastWarningTime = now;
		}
		else if (now - lastWarningTime > 5000)
		{
			warned = true;
			lastWarningTime = now;
		}
		return warned;
	}
	
	/**
	 * Resets all of the working values and buffers for this decoder
	 */
	public void reset()
	{
		// needsFirstChunk, headers, metaInterval, metaBytesRead and readingHeaders are not changed
		// here.
		synchronized(lock)
		{
			this.blockComplete = false;
			this.headerBlock = null;
			this.pendingHeader = null;
			this.audioBuffer = null;
			this.bufferedLength = 0;
			this.readPos = 0;
			this.format = SOUNDFORMAT_MP3;
			this.codecConfigSent = true;
			// A fresh header object so no decoded fields carry over into the next sync.
			mp3Header = new MP3HeaderData();
		}		
	}
	
	/**
	 * Processes the data written to an OutputStream for a ShoutCast stream. The data field may contain
	 * portions of headers/metadata or chunks of the actual audio
	 */
	public void addData(byte[] data, int offset, int length)
	{
		// Set inside the lock but acted on after it is released, so logging and scheduling the
		// reset happen without holding the lock.
		boolean reset = false;
		synchronized(lock)
		{
			try
			{
				// Bytes of data consumed so far, relative to offset; the loop repeats until all
				// length bytes are consumed.
				int i = 0;
				do
				{
					// Read enough to get us to a complete block boundary or the end of the data buffer
					if (!blockComplete)
					{
						if (this.readingHeaders)
						{
							i += readHeaderBytes(data, offset + i, length - i);
							if (this.blockComplete)
							{
								// The header block has been copied into headerBlock; handleHeaders
								// sets format and metaInterval before any audio is processed.
								handleHeaders(this.headerBlock);
								readingHeaders = false;
								resetHeaderState();
							}
						}
						else
						{
							// In the metadata phase the first byte of a block gives its length;
							// readAacChunk may need several calls when a block spans buffers.
							i += readAacChunk(data, offset + i, length - i);
							if (this.blockComplete)
							{
								parseMetaData(this.headerBlock);
								// Clearing aacFrameLength to -1 makes the next metadata block
								// start by reading a new length byte.
								resetAacState();
							}
						}
					}
 					
 					// Once a block is complete we get some or all of the remaining length parsed. The length of the
 					// data that is parsed and exported can vary based on the amount of audio data we have read and 
 					// moved to the next metadata block
					if (i < length)
					{
						if (metaInterval > 0)
						{
							// The audio slice stops at the next metadata boundary. Example:
							// metaInterval 8192, metaBytesRead 8000, 500 bytes left: chunkSize
							// becomes 192, metaBytesRead reaches 8192, and the next pass reads a
							// metadata block from the remaining 308 bytes.
							int chunkSize = length - i;
							
							// take only a portion of the data block
							if (chunkSize >= metaInterval - metaBytesRead)
								chunkSize = metaInterval - metaBytesRead;
							
							// process the decoded bytes
							if (chunkSize > 0)
							{
								switch(format)
								{
									case SOUNDFORMAT_MP3:
										// A false result means more than five consecutive decode
										// errors; audio processing still continues for the rest of
										// this call.
										if (!processMp3(data, offset + i, chunkSize))
											reset = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!processAac(data, offset + i, chunkSize))
											reset = true;
										break;
								}
								
								i += chunkSize;
								metaBytesRead += chunkSize;
							}
							
							// move to the next metadata block
							if (metaBytesRead == metaInterval)
							{
								blockComplete = false;
								metaBytesRead = 0;
							}
						}
						else
						{   // take all of the data that we have to work with
							// With no metadata interval every remaining byte is audio.
							switch(format)
							{
								case SOUNDFORMAT_MP3:
									if (!processMp3(data, offset + i, length - i))
										reset = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAac(data, offset + i, length - i))
										reset = true;									
									break;
							}
							
							i += length - i;
						}
					}
				}
				while (i != length);
			}
			catch (Exception ex)
			{
				// Any exception drops the rest of this call's data without setting reset; only a
				// false return from a process method triggers one.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.lastIndexOf(53 * 55, "") + ex.toString());
				
				ex.printStackTrace();
			}
		}
		
		if (reset)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.lastIndexOf(23 * 29, "") + receiver.getStream().getName() + Base64.endsWith("", 3 - -60));

			// forceReset runs on a pool thread rather than this one.
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	/**
	 * Calls receiver.forceReset from a pool thread; exceptions are swallowed so a failing reset
	 * does not escape into the pool.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch (Exception ex) {}
		}
	}
	
	// METADATA BLOCK PARSING
	
	private final void resetAacState()
	{
		aacFrameLength = -1;
		aacBuffer = null;
		aacBufferPos = 0;
	}
	
	/**
	 * Reads one metadata block: the first byte times 16 is the block length. Example: a length
	 * byte of 0x02 gives 32 bytes, and 0x00 gives an empty block that completes at once. Returns
	 * the bytes consumed including the length byte, so addData can advance past them.
	 */
	private final int readAacChunk(byte[] data, int offset, int len)
	{
		int lenRead = 0;
		
		// check out the size of the block we will be reading
		if (aacFrameLength == -1)
		{
			aacFrameLength = (data[offset] & 0xff);
			aacFrameLength <<= 4;
			aacBuffer = new byte[aacFrameLength];
			aacBufferPos = 0;
			lenRead++;
			offset++;
			len--;
		}
		
		// copy the bytes that are available
		int amount = len;
		// Copy no more than the block still needs; the bytes after the block are left for the
		// audio path.
		if (amount > aacFrameLength - aacBufferPos)
			amount = aacFrameLength - aacBufferPos;
		
		if (amount > 0)
		{
			System.arraycopy(data, offset, aacBuffer, aacBufferPos, amount);
			aacBufferPos += amount;
			lenRead += amount;
		}
		
		// if the buffer is full then we are done. Process the data
		if (aacBufferPos == aacFrameLength)
			blockComplete = true;
		
		return lenRead;
	}
	
	/**
	 * Reads the collected aacBuffer, not its argument. The text is decoded with the receiver's
	 * encoding, split into entries, trimmed, and turned into key/value pairs; an empty block
	 * yields nothing.
	 */
	private final void parseMetaData(byte[] data)
	{
		if (aacBuffer != null && aacBuffer.length > 0)
		{
			try
			{
				Map<String, String> metaData = new HashMap<String, String>();
				String allMeta = new String(aacBuffer, receiver.getCharacterEncoding());
				String[] meta = allMeta.split(Base64.endsWith("", 63 - -49));
				for(int i = 0; i < meta.length; i++)
				{
					meta[i] = meta[i].trim();
					if (meta[i].length() <= 0)
						continue;
					
					int pos = meta[i].indexOf("");
					// Only an entry whose separator position is after at least one character gives
					// a pair; the value is the text after that position.
					if (pos > 0)
					{
						String key = meta[i].substring(0, pos);
						String value = meta[i].substring(pos + 1);
						if (value.length() >= 2)
						{
							// Surrounding single quotes are removed. Example: 'Song' becomes Song,
							// while a lone quote, shorter than two characters, is kept.
							if (value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
							{
								value = value.substring(1, value.length() - 1);
							}
						}
						
						metaData.put(key, value);
					}
				}
				
				// The receiver is only called when at least one pair was found.
				if (metaData.size() > 0 && frameReceiver != null)
				{
					frameReceiver.onMetaData(metaData);
				}
				
			}
			catch (Exception ex)
			{
				// Decoding or parsing errors drop this metadata block; audio parsing is not
				// affected.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.lastIndexOf(17 + 79, "") + ex.toString());
			}
		}
	}
	
	// HEADER/METADATA bytes

	private final void resetHeaderState()
	{
		this.headerBlock = null;
		this.metaBytesRead = 0;
	}
	
	/**
	 * Joins any pending bytes with the new data and scans for one of three four-byte terminators.
	 * It returns how many bytes of this call's data it consumed. Example: 50 pending bytes plus 20
	 * new bytes, with the terminator at index 55, gives 55 + 4 - 50 = 9, so 11 new bytes are left
	 * for the audio path.
	 */
	private final int readHeaderBytes(byte[] data, int offset, int len)
	{
		int prevLen = 0;
		byte[] b;
		
		
		if (pendingHeader != null)
		{
			// combine the extra bytes with the pending bytes (if we need to)
			// TODO: Check this to make sure it is necessary
			prevLen = pendingHeader.length;
			b = new byte[pendingHeader.length + len];
			System.arraycopy(pendingHeader, 0, b, 0, pendingHeader.length);
			System.arraycopy(data, offset, b, pendingHeader.length, len);
			pendingHeader = null;
		}
		else
		{
			b = new byte[len];
			System.arraycopy(data, offset, b, 0, len);
		}
		
		// find the block end instances (blank line separators at the end of headers and metadata blocks)
		int i = 0;
		for(; i <= b.length - 4; i++)
		{
			// Accepted terminators are CR LF CR LF, four LFs, or four CRs.
			if (b[i] == 0xd && b[i+1] == 0xa && b[i+2] == 0xd && b[i+3] == 0xa)
			{
				blockComplete = true;
				break;
			}
			else if (b[i] == 0xa && b[i+1] == 0xa && b[i+2] == 0xa && b[i+3] == 0xa)
			{
				blockComplete = true;
				break;
			}
			else if (b[i] == 0xd && b[i+1] == 0xd && b[i+2] == 0xd && b[i+3] == 0xd)
			{
				blockComplete = true;
				break;
			}
		}
		
		if (!blockComplete)
		{   // save the data for later if we are not done
			pendingHeader = b;
			// After an unmatched scan over at least four bytes, i is b.length - 3; taking one off
			// makes the return value equal len, so all input counts as consumed.
			i -= 1;
		}
		else
		{   // clear the pending data, we are going to parse the headers
			pendingHeader = null;
			// The terminator itself is left out of headerBlock.
			headerBlock = new byte[i];
			System.arraycopy(b, 0, headerBlock, 0, i);
		}
				
		// we return the number of bytes that we actually processed, not the value passed in
		return i + 4 - prevLen; 
	}
	
	/**
	 * Parses the header block, then chooses the format from the content_type prefix and reads
	 * metaInterval. Depending on url and icy_status, it then redirects the receiver, passes the
	 * headers to frameReceiver, or logs a warning.
	 */
	private final void handleHeaders(byte[] data)
	{
		Map<String, String> headers = parseHeaders(data);
		
		String url = headers.get(FileChunk.lastIndexOf(-38 - -47, ""));
		String icy_status = headers.get(Base64.endsWith("", 47 * 45));
		// this.headers is the same map parseHeaders just filled and returned, so this reads the
		// fresh values.
		String content_type = this.headers.get(Base64.endsWith("", 87 - 35));
		
		this.format = SOUNDFORMAT_MP3;
		if (content_type != null && content_type.toLowerCase().startsWith(FileChunk.lastIndexOf(1278 / 251, "")))
		{
			format = SOUNDFORMAT_AAC;
		}
		
		// meta
		metaInterval = 0;
		String metaIntervalString = headers.get(Base64.endsWith("", -5 - 21));
		if (metaIntervalString != null)
		{
			try
			{
				// A value that is not numeric leaves metaInterval at 0, so every later byte is
				// treated as audio.
				metaInterval = Integer.parseInt(metaIntervalString);
			}
			catch (Exception ex) {}
		}
		
		if (url != null && icy_status != null)
		{
			// For this url prefix, one status value leads to a redirect through another header, a
			// second passes the headers on, and any other value is only logged.
			if (url.toLowerCase().startsWith(Base64.endsWith("", -8 - 11)))
			{
				if (icy_status.equals(Base64.endsWith("", 26 + 2)))
				{
					String newUrl = headers.get(FileChunk.lastIndexOf(19 + 83, ""));
					if (newUrl != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.lastIndexOf(43 * 19, "") + receiver.getStream().getName() + Base64.endsWith("", 21 * 11) + newUrl);
						receiver.doRedirect(newUrl);
					}
				}
				else if (icy_status.equals(FileChunk.lastIndexOf(69 - 52, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.lastIndexOf(1236 / 226, "") + receiver.getStream().getName() + FileChunk.lastIndexOf(105 + 42, ""));
					
					if (frameReceiver != null)
					{
						frameReceiver.onHeaderData(headers);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.lastIndexOf(316 / 94, "") + receiver.getStream().getName() + Base64.endsWith("", 11 * 13) + icy_status);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.lastIndexOf(73 + 33, "") + receiver.getStream().getName() + FileChunk.lastIndexOf(1030 / 205, "") + headers.get(Base64.endsWith("", -45 - 52)));
				
				if (icy_status.startsWith(""))
				{
					if (frameReceiver != null)
					{
						frameReceiver.onHeaderData(headers);
					}
				}
			}
		}
	}
	
	/**
	 * Clears and refills the shared headers field and returns it, so each call replaces the
	 * previous result. Line endings are normalised to \n before splitting into lines.
	 */
	private final Map<String, String> parseHeaders(byte[] data)
	{
		headers.clear();
		Object value = null;
		
		String[] headerParts = null;

		try
		{
			// If decoding fails, headerParts stays null and an empty map is returned.
			headerParts = new String(data, receiver.getCharacterEncoding()).replace(FileChunk.lastIndexOf(55 + 64, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith("", 3 - -27) + ex.toString());
		}
		
		if (headerParts != null)
		{
			for (int i = 0; i < headerParts.length; i++)
			{
				if (headerParts[i].length() == 0)
					continue;

				// Only index 0 is treated as the first line; if it is empty it is skipped and the
				// next line is parsed as a name/value pair.
				if (i == 0)
				{
					try
					{
						// The whole first line and its first three space-separated fields are
						// stored; with fewer than three fields an index exception is logged and
						// the fields already stored remain.
						String[] urlParts = headerParts[i].split(" ");
						headers.put(Base64.endsWith("", 30 - 44), headerParts[i]);
						headers.put(Base64.endsWith("", 53 * 55), urlParts[0]);
						headers.put(Base64.endsWith("", 63 + 125), urlParts[1]);
						headers.put(FileChunk.lastIndexOf(-54 - -9, ""), urlParts[2]);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith("", 284 / 73) + ex.toString());
					}
					
					continue;
				}

				try
				{
					String[] nvp = headerParts[i].split(Base64.endsWith("", 801 / 119));
					if (nvp.length != 2)
						nvp = headerParts[i].split("");
					// Lines that do not split into exactly two parts are skipped; names are
					// lowercased for lookup and values are stored as they are.
					if (nvp.length == 2)
					{
						headers.put(nvp[0].toLowerCase(), nvp[1]);
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith("", 9 * 9) + ex.toString());
				}
			}
			
		}
		return headers;
	}
	
	// Audio parsing and output
	
	private final void copyFromBuffer(byte[] b, int offset, int len)
	{
		// Callers check getAvailableBytes first; readPos advances by len.
		System.arraycopy(audioBuffer, (int)readPos, b, offset, len);
		readPos += len;
	}

	private final long getReadPos()
	{
		return readPos;
	}

	private final void setReadPos(long readPos)
	{
		this.readPos = readPos;
	}

	private final long getAvailableBytes()
	{
		return bufferedLength - readPos;
	}

	/**
	 * Channels come from the header mode: 3 means one channel, 0 to 2 mean two. The one-byte audio
	 * parameters combine 2 in the upper nibble, bit 1 set, bit 0 for stereo, and bits 2-3 for the
	 * rate class. Example: 44100 Hz stereo gives 0x23 | 0x0C = 0x2F; 22050 Hz mono gives 0x22 |
	 * 0x08 = 0x2A.
	 */
	private final void emitMp3Frame(MP3HeaderData h, int header, int frame_size)
	{
		int channels = 0;
		int freq = MP3BufferedDecoder.frequency(h);
		int samples_per_frame = MP3BufferedDecoder.samples_per_frame(h);

		switch (h.h_mode)
		{
			case 0 :
				channels = 2;
			break;
			case 1 :
				channels = 2;
			break;
			case 2 :
				channels = 2;
			break;
			case 3 :
				channels = 1;
			break;
		}

		byte[] mp3FrameHdr = new byte[4];
		byte[] audioParams = new byte[1];
		audioParams[0] = 2 << 4;
		audioParams[0] += 2;		// size = 1
		audioParams[0] += (channels - 1);		// stereo ? 1 : 0
		if (freq > 22050)
		{
			audioParams[0] = (byte)(audioParams[0] | (0x3 << 2));
		}
		else if (freq > 11025)
		{
			audioParams[0] = (byte)(audioParams[0] | (0x2 << 2));
		}
		else if (freq > 8000)
		{
			audioParams[0] = (byte)(audioParams[0] | (0x1 << 2));
		}

		// The 32-bit sync header is stored big-endian, most significant byte first.
		mp3FrameHdr[3] = (byte)(0xff & header);
		mp3FrameHdr[2] = (byte)(0xff & (header >> 8));
		mp3FrameHdr[1] = (byte)(0xff & (header >> 16));
		mp3FrameHdr[0] = (byte)(0xff & (header >> 24));

		// readPos sits just past the four header bytes, so the frame data copied is the frameSize
		// bytes after the header.
		byte[] frameData = new byte[frame_size];
		copyFromBuffer(frameData, 0, frame_size);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(freq, samples_per_frame, channels, mp3FrameHdr, audioParams, frameData);
	}

	private final boolean processAac(byte b[], int off, int len)
	{
		boolean noError = true;
		try
		{
			// The first buffer is sized to the first chunk; it then grows to exactly
			// bufferedLength + len when needed, copying only the valid bytes.
			if (audioBuffer == null)
			{
				audioBuffer = new byte[len];
			}

			int needed = (int)(bufferedLength+len);
			if (audioBuffer.length < needed)
			{
				byte[] t1 = new byte[needed];
				System.arraycopy(audioBuffer, 0, t1, 0, (int)bufferedLength);
				audioBuffer = t1;
			}

			System.arraycopy(b, off, audioBuffer, (int)bufferedLength , len);
			bufferedLength += len;

			if (needsFirstChunk)
			{
				// Until enough bytes are buffered for the first-chunk search, data is only kept,
				// and the call reports success.
				if (bufferedLength < SYNCBLOCKSIZE)
					return noError;
				
				// The first-chunk search returns the offset where frame parsing starts.
				setReadPos(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength));
				needsFirstChunk = false;
			}

			int cnt = 0;
			AACFrame frame = null;

			while(true)
			{
				long available = this.getAvailableBytes();
				// At least 7 bytes must be available before a frame decode is tried; a frame
				// larger than what is buffered waits for more data.
				if (available < 7)
					break;

				frame = AACUtils.decodeFrame(audioBuffer, getReadPos());
				if (frame == null)
				{
					// A failed decode forces a new first-chunk search on a later call; more than
					// five in a row report failure so addData schedules a reset.
					needsFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith("", 934 / 149) + receiver.getStream().getName() + Base64.endsWith("", 747 / 145));

						noError = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith("", 72 + 112) + receiver.getStream().getName() + FileChunk.lastIndexOf(82 + 81, ""));
					}

					break;
				}
				else if (available < frame.getSize())
					break;

				// Despite its name, codecConfigSent is true until the first frame has been sent as
				// codec config, and it is only set back to true by reset.
				if (codecConfigSent)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPos());
					
					codecConfigSent = false;
				}

				// Receivers get the shared buffer and an offset, not a copy; those bytes are
				// overwritten by the compaction at the end of this call.
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, audioBuffer, getReadPos());

				setReadPos(getReadPos() + frame.getSize());
				cnt++;
				errorCount = 0;
			}

			if (cnt > 0)
			{
				// onTrim only follows a pass that emitted at least one frame.
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			// Moves the unconsumed tail to index 0. Example: bufferedLength 5000 and readPos 4200
			// move 800 bytes, leaving bufferedLength 800 and readPos 0.
			System.arraycopy(audioBuffer, (int)readPos , audioBuffer, 0, (int)(bufferedLength - readPos));
			bufferedLength -= readPos;
			readPos = 0;
		}
		catch(Exception ex)
		{
			// Exceptions are logged at a limited rate but leave noError true, so they do not
			// trigger a reset.
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.lastIndexOf(25 * 21, "") + off + Base64.endsWith("", 939 / 207) + len + Base64.endsWith("", 829 / 223) + ex.toString());
			
			ex.printStackTrace();
		}

		return noError;
	}

	private final boolean processMp3(byte b[], int off, int len)
	{
		boolean noError = true;
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[len];

			int needed = (int)(bufferedLength+len);
			if (audioBuffer.length < needed)
			{
				byte[] t1 = new byte[needed];
				System.arraycopy(audioBuffer, 0, t1, 0, (int)bufferedLength);
				audioBuffer = t1;
			}

			System.arraycopy(b, off, audioBuffer, (int)bufferedLength, len);
			bufferedLength += len;

			if (needsFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return noError;

				int expectedBitrate = -1;
				// The expected bitrate comes from a header; it stays -1 when the header is absent
				// or not numeric.
				String bitrateString = headers.get(FileChunk.lastIndexOf(173 / 31, ""));
				if (bitrateString != null)
				{
					try
					{
						expectedBitrate = Integer.parseInt(bitrateString);
					}
					catch(Exception e)
					{
						expectedBitrate = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.endsWith("", 802 / 165) + bitrateString);
					}
				}

				int firstFrameOffset = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, expectedBitrate);
				// A negative result from the first-chunk search falls back to offset 0.
				if (firstFrameOffset < 0)
					firstFrameOffset = 0;

				setReadPos(firstFrameOffset);

				needsFirstChunk = false;
			}

			int cnt = 0;

			long available = this.getAvailableBytes();
			if (available >= 4)
			{
				// syncBuffer is a four-byte sliding window; each miss shifts it by one byte, so
				// sync is searched one byte at a time.
				this.copyFromBuffer(syncBuffer, 0, 4);
				available -= 4;
				while(true)
				{
					int header = MP3BufferedDecoder.syncHeader((byte)0, syncBuffer, mp3Header);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
						// TODO: if we want to verify some of the header details (sample rate, etc)
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitrate = mp3Header.bitrate_instant();

						// Rejects headers with an impossible size, bitrate or sample count; the
						// window is not advanced, and a first-chunk search is forced next call.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || (bitrate <= 0 || samplesPerFrame <= 0))
						{
							needsFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith("", 35 * 27) + receiver.getStream().getName() + FileChunk.lastIndexOf(874 / 254, ""));

								noError = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.lastIndexOf(78 + 84, "") + receiver.getStream().getName() + FileChunk.lastIndexOf(19 + 50, ""));
							}

							break;
						}

						// A full frame plus the next four bytes must be buffered. Otherwise
						// readPos backs up four bytes, so compaction keeps the header for the next
						// call.
						if (frameSize + 4 > available)
						{
							this.setReadPos(getReadPos() - 4);
							break;
						}

						this.emitMp3Frame(mp3Header, header, frameSize);
						cnt++;
						errorCount = 0;

						// Refills window slots 1 to 3; the shift below plus a one-byte read then
						// leaves the four bytes that follow the frame in the window.
						this.copyFromBuffer(syncBuffer, 1, 3);
						available -= frameSize + 3;
					}
					else if (sendWarningReport(System.currentTimeMillis()))
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith("", 63 * 55) + receiver.getStream().getName() + FileChunk.lastIndexOf(59 * 9, ""));

					if (available == 0)
						break;

					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
					this.copyFromBuffer(syncBuffer, 3, 1);

					available -= 1;
				}
			}

			if (cnt > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			System.arraycopy(audioBuffer, (int)readPos , audioBuffer, 0, (int)(bufferedLength - readPos));
			bufferedLength -= readPos;
			readPos = 0;
		}
		catch(Exception ex)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.lastIndexOf(842 / 127, "") + off + Base64.endsWith("", 46 - 24) + len + Base64.endsWith("", -43 - -40) + ex.toString());
			
			ex.printStackTrace();
		}

		return noError;
	}

}

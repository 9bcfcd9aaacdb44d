/*
 * 11/19/04  1.0 moved to LGPL.
 * 
 * 11/17/04	 Uncomplete frames discarded. E.B, javalayer@javazoom.net 
 *
 * 12/05/03	 ID3v2 tag returned. E.B, javalayer@javazoom.net 
 *
 * 12/12/99	 Based on Ibitstream. Exceptions thrown on errors,
 *			 Temporary removed seek functionality. mdm@techie.com
 *
 * 02/12/99 : Java Conversion by E.B , javalayer@javazoom.net
 *
 * 04/14/97 : Added function prototypes for new syncing and seeking
 * mechanisms. Also made this file portable. Changes made by Jeff Tsay
 *
 *  @(#) ibitstream.h 1.5, last edit: 6/15/94 16:55:34
 *  @(#) Copyright (C) 1993, 1994 Tobias Bading (bading@cs.tu-berlin.de)
 *  @(#) Berlin University of Technology
 *-----------------------------------------------------------------------
 *   This program is free software; you can redistribute it and/or modify
 *   it under the terms of the GNU Library General Public License as published
 *   by the Free Software Foundation; either version 2 of the License, or
 *   (at your option) any later version.
 *
 *   This program is distributed in the hope that it will be useful,
 *   but WITHOUT ANY WARRANTY; without even the implied warranty of
 *   MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the
 *   GNU Library General Public License for more details.
 *
 *   You should have received a copy of the GNU Library General Public
 *   License along with this program; if not, write to the Free Software
 *   Foundation, Inc., 675 Mass Ave, Cambridge, MA 02139, USA.
 *----------------------------------------------------------------------
 *
 * Modified for the server: reads from an IRandomAccessReader too (without read-ahead, so that the reader's
 * position is the position in the stream), rewind() and tail_size() added, framesize and frame_bytes public.
 */

package javazoom.jl.decoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import com.lanteza.io.IRandomAccessReader;


/**
 * The <code>Bistream</code> class is responsible for parsing
 * an MPEG audio bitstream.
 *
 * <b>REVIEW:</b> much of the parsing currently occurs in the
 * various decoders. This should be moved into this class and associated
 * inner classes.
 */
public final class Bitstream implements BitstreamErrors
{
	/**
	 * Synchronization control constant for the initial
	 * synchronization to the start of a frame.
	 */
	static byte		INITIAL_SYNC = 0;

	/**
	 * Synchronization control constant for non-initial frame
	 * synchronizations.
	 */
	static byte		STRICT_SYNC = 1;

	// max. 1730 bytes per frame: 144 * 384kbit/s / 32000 Hz + 2 Bytes CRC
	/**
	 * Maximum size of the frame buffer.
	 */
	private static final int	BUFFER_INT_SIZE = 433;

	/**
	 * The frame buffer that holds the data for the current frame.
	 */
	private final int[]		framebuffer = new int[BUFFER_INT_SIZE];

	/**
	 * Number of valid bytes in the frame buffer.
	 */
	public int				framesize;

	/**
	 * The bytes read from the stream.
	 */
	public byte[]			frame_bytes = new byte[BUFFER_INT_SIZE*4];

	/**
	 * Index into <code>framebuffer</code> where the next bits are
	 * retrieved.
	 */
	private int				wordpointer;

	/**
	 * Number (0-31, from MSB to LSB) of next bit for get_bits()
	 */
	private int				bitindex;

	/**
	 * The current specified syncword
	 */
	private int				syncword;
	
	/**
	 * Audio header position in stream.
	 */
	private int				header_pos = 0;

	/**
	 *
	 */
	private boolean			single_ch_mode;
  //private int 			current_frame_number;
  //private int				last_frame_number;

	private final int		bitmask[] = {0,	// dummy
	 0x00000001, 0x00000003, 0x00000007, 0x0000000F,
	 0x0000001F, 0x0000003F, 0x0000007F, 0x000000FF,
	 0x000001FF, 0x000003FF, 0x000007FF, 0x00000FFF,
	 0x00001FFF, 0x00003FFF, 0x00007FFF, 0x0000FFFF,
     0x0001FFFF };

	/**
	 * Where the bytes come from: a stream that can take back bytes read.
	 */
	private interface Source
	{
		/**
		 * Returns the number of bytes read, or -1 at end of input; readFully and readBytes stop
		 * only on -1.
		 */
		int read(byte[] b, int offs, int len) throws IOException;
		void unread(byte[] b, int offs, int len) throws IOException;
		void close() throws IOException;
	}

	/**
	 * Source over a pushback stream. The constructor sizes the pushback buffer to
	 * BUFFER_INT_SIZE*4 (1732 bytes), so a whole frame can be pushed back and read again.
	 */
	private static final class StreamSource implements Source
	{
		private final PushbackInputStream in;

		StreamSource(PushbackInputStream in)
		{
			this.in = in;
		}

		public int read(byte[] b, int offs, int len) throws IOException
		{
			return in.read(b, offs, len);
		}

		public void unread(byte[] b, int offs, int len) throws IOException
		{
			in.unread(b, offs, len);
		}

		public void close() throws IOException
		{
			in.close();
		}
	}

	// reads straight from the reader; bytes are taken back by seeking back
	private static final class ReaderSource implements Source
	{
		private final IRandomAccessReader reader;

		ReaderSource(IRandomAccessReader reader)
		{
			this.reader = reader;
		}

		public int read(byte[] b, int offs, int len) throws IOException
		{
			// A zero-length request returns 0 rather than -1, so it is not mistaken for end of
			// input.
			if (len <= 0)
				return 0;
			int n = reader.read(b, offs, len);
			// The reader's zero or negative result at the end becomes -1, the only end marker the
			// read loops stop on.
			return n <= 0 ? -1 : n;
		}

		public void unread(byte[] b, int offs, int len) throws IOException
		{
			// Seeking back by len is enough because this source never reads ahead: the bytes just
			// returned are exactly the len bytes before the file pointer. Example: a 4-byte sync
			// peek at offset 100 leaves the pointer at 104, and unread moves it back to 100.
			reader.seek(reader.getFilePointer() - len);
		}

		public void close() throws IOException
		{
			reader.close();
		}
	}

	/**
	 * Every read and unread goes through source. reader is also kept for the reader constructor,
	 * rewind and tail_size, and is null when reading from an input stream.
	 */
	private final Source			source;

	private final IRandomAccessReader	reader;

	/**
	 * The same Header instance is returned for every frame, so its contents change on the next
	 * read.
	 */
	private final Header			header = new Header();

	/**
	 * Scratch bytes for sync checks: syncHeader fills the first three and then slides new bytes
	 * through the fourth, and isSyncCurrentPosition uses all four.
	 */
	private final byte				syncbuf[] = new byte[4];

	private Crc16[]					crc = new Crc16[1];

	/**
	 * Holds the tag bytes including the tag's own 10-byte header, or null when no tag was found.
	 */
	private byte[]					rawid3v2 = null;

	/**
	 * True until a frame is first returned, when readFrame parses VBR information from it. The
	 * constructors set it, and rewind does not reset it.
	 */
	private boolean					firstframe = true;


	/**
	 * Construct a IBitstream that reads data from a
	 * given InputStream.
	 *
	 * @param in	The InputStream to read from.
	 */
	public Bitstream(InputStream in)
	{
		// Null is rejected before any wrapping or reading happens.
		if (in==null) throw new NullPointerException("in");
		in = new BufferedInputStream(in);		
		// The ID3v2 tag is consumed from the buffered stream, using its mark and reset, before the
		// pushback wrapper is built. The first read through source therefore starts at the first
		// byte after the tag.
		loadID3v2(in);
		firstframe = true;
		//source = new PushbackInputStream(in, 1024);
		source = new StreamSource(new PushbackInputStream(in, BUFFER_INT_SIZE*4));
		// No random access reader here, so rewind returns at once and tail_size reports 0.
		reader = null;
		
		// framesize -1 marks that no frame is loaded, so the first readFrame reads one.
		closeFrame();
		//current_frame_number = -1;
		//last_frame_number = -1;
	}

	/**
	 * Construct a Bitstream that reads data from a random access reader, from its start. The reader is read
	 * without read-ahead: after a frame is read its position is the end of that frame.
	 *
	 * @param reader	The reader to read from.
	 */
	public Bitstream(IRandomAccessReader reader)
	{
		if (reader==null) throw new NullPointerException("reader");
		this.reader = reader;
		this.source = new ReaderSource(reader);
		// Reading always starts from offset 0, whatever position the reader had.
		reader.seek(0);
		try
		{
			byte[] id3header = new byte[10];
			int size = 0;
			// Fewer than 10 bytes leave size 0, meaning no tag. readID3v2Header also returns 0
			// when the first three bytes are not the ID3 marker.
			if (readBytes(id3header, 0, 10) == 10)
				size = readID3v2Header(new ByteArrayInputStream(id3header));
			// header_pos is where frames start and where rewind goes back to.
			header_pos = size;
			if (size > 0)
			{
				// The 10 header bytes were just consumed, so the tag is read again from 0 and
				// rawid3v2 includes them.
				reader.seek(0);
				rawid3v2 = new byte[size];
				readBytes(rawid3v2, 0, size);
			}
		}
		catch (IOException e)
		{}
		catch (BitstreamException e)
		{}
		// Both exceptions are swallowed. If reading the tag fails before header_pos is set, it
		// stays 0 and frames are read from the start of the reader.
		reader.seek(header_pos);
		firstframe = true;
		closeFrame();
	}

	/**
	 * Goes back to the first audio frame (after the ID3v2 tag). Only a Bitstream reading from a random access
	 * reader can go back.
	 */
	public void rewind()
	{
		// An input stream cannot seek, so rewind does nothing for it.
		if (reader == null)
			return;
		// The loaded frame is dropped, but firstframe is not reset, so VBR information is not
		// parsed again after a rewind.
		reader.seek(header_pos);
		closeFrame();
	}

	/**
	 * Size of the ID3v1 tag at the end of the stream (128 bytes, or 0 if there is none, or if the Bitstream reads
	 * from an input stream).
	 */
	public int tail_size()
	{
		if (reader == null)
			return 0;
		long length = reader.length();
		// Fewer than 128 bytes after the ID3v2 tag cannot hold an ID3v1 tag, so the answer is 0
		// without any seek.
		if (length - header_pos < 128)
			return 0;
		// The position is saved and restored, so calling this between frames does not disturb
		// reading.
		long pos = reader.getFilePointer();
		byte[] tag = new byte[3];
		int read = 0;
		try
		{
			reader.seek(length - 128);
			read = readBytes(tag, 0, 3);
		}
		catch (BitstreamException e)
		{}
		reader.seek(pos);
		// An ID3v1 tag is the last 128 bytes of the file and begins with the ASCII letters TAG.
		return (read == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') ? 128 : 0;
	}

	/**
	 * Return position of the first audio header.
	 * @return size of ID3v2 tag frames.
	 */
	public int header_pos()
	{
		return header_pos;
	}
	
	/**
	 * Load ID3v2 frames.
	 * @param in MP3 InputStream.
	 * @author JavaZOOM
	 */
	private void loadID3v2(InputStream in)
	{		
		// size stays -1 if reading the header throws, which skips loading the tag below.
		int size = -1;
		try
		{
			// Read ID3v2 header (10 bytes).
			in.mark(10);			
			// mark(10) lets reset return to the start of the 10 header bytes. The tag is then read
			// again from its first byte, so rawid3v2 holds header and frames together.
			size = readID3v2Header(in);
			header_pos = size;			
		}
		catch (IOException e)
		{}
		finally
		{
			try
			{
				// Unread ID3v2 header (10 bytes).
				in.reset();
			}
			catch (IOException e)
			{}
		}
		// Load ID3v2 tags.
		try
		{
			if (size > 0)
			{
				rawid3v2 = new byte[size];
				in.read(rawid3v2,0,rawid3v2.length);
			}			
		}
		catch (IOException e)
		{}
	}
	
	/**
	 * Parse ID3v2 tag header to find out size of ID3v2 frames. 
	 * @param in MP3 InputStream
	 * @return size of ID3v2 frames + header
	 * @throws IOException
	 * @author JavaZOOM
	 */
	private int readID3v2Header(InputStream in) throws IOException
	{		
		byte[] id3header = new byte[4];
		// Starts at -10 so that input with no tag yields 0 after the final +10.
		int size = -10;
		in.read(id3header,0,3);
		// Look for ID3v2
		if ( (id3header[0]=='I') && (id3header[1]=='D') && (id3header[2]=='3'))
		{
			// The three bytes after the marker are the major version, the revision and a flags
			// byte. Only the four size bytes that follow are used.
			in.read(id3header,0,3);
			int majorVersion = id3header[0];
			int revision = id3header[1];
			in.read(id3header,0,4);
			// Each size byte carries seven bits, most significant first. Example: size bytes 0, 0,
			// 2, 1 give 2*128 + 1 = 257, and the method returns 267 once the 10-byte header is
			// added.
			size = (int) (id3header[0] << 21) + (id3header[1] << 14) + (id3header[2] << 7) + (id3header[3]);
		}
		return (size+10);
	}
	
	/**
	 * Return raw ID3v2 frames + header.
	 * @return ID3v2 InputStream or null if ID3v2 frames are not available.
	 */
	public InputStream getRawID3v2()
	{
		if (rawid3v2 == null) return null;
		else
		{
			// Each call returns a fresh stream over the same stored bytes, so the tag can be read
			// more than once.
			ByteArrayInputStream bain = new ByteArrayInputStream(rawid3v2);		
			return bain;
		}
	}

	/**
	 * Close the Bitstream.
	 * @throws BitstreamException
	 */
	public void close() throws BitstreamException
	{
		try
		{
			// Closes the underlying pushback stream or random access reader; the Bitstream cannot
			// read afterwards.
			source.close();
		}
		catch (IOException ex)
		{
			throw newBitstreamException(STREAM_ERROR, ex);
		}
	}

	/**
	 * Reads and parses the next frame from the input source.
	 * @return the Header describing details of the frame read,
	 *	or null if the end of the stream has been reached.
	 */
	public Header readFrame() throws BitstreamException
	{
		Header result = null;
		try
		{
			result = readNextFrame();
			// E.B, Parse VBR (if any) first frame.
			if (firstframe == true)
			{
				// Only the first frame returned is scanned for VBR information, using the bytes
				// read_frame_data left in frame_bytes. If that first read throws, firstframe stays
				// true for the next call.
				result.parseVBR(frame_bytes);
				firstframe = false;
			}			
		}
		catch (BitstreamException ex)
		{
			// An invalid frame is dropped and one more frame is tried. End of stream, in that
			// retry or in the first read, gives null instead of an exception. Any other error is
			// rethrown with the same code, wrapping the cause.
			if ((ex.getErrorCode()==INVALIDFRAME))
			{
				// Try to skip this frame.
				//System.out.println("INVALIDFRAME");
				try
				{
					// closeFrame sets framesize back to -1; without it, readNextFrame would return
					// the rejected header again without reading.
					closeFrame();
					result = readNextFrame();
				}
				catch (BitstreamException e)
				{
					if ((e.getErrorCode()!=STREAM_EOF))
					{
						// wrap original exception so stack trace is maintained.
						throw newBitstreamException(e.getErrorCode(), e);
					}
				}
			}
			else if ((ex.getErrorCode()!=STREAM_EOF))
			{
				// wrap original exception so stack trace is maintained.
				throw newBitstreamException(ex.getErrorCode(), ex);
			}
		}
		return result;
	}

	/**
	 * Read next MP3 frame.
	 * @return MP3 frame header.
	 * @throws BitstreamException
	 */
	private Header readNextFrame() throws BitstreamException
	{
		// framesize -1 means no frame is loaded. Otherwise the header already held is returned
		// without reading, so callers must call closeFrame after each frame.
		if (framesize == -1)
		{
			nextFrame();
		}
		return header;
	}


	/**
	 * Read next MP3 frame.
	 * @throws BitstreamException
	 */
	private void nextFrame() throws BitstreamException
	{
		// entire frame is read by the header class.
		header.read_header(this, crc);
	}

	/**
	 * Unreads the bytes read from the frame.
	 * @throws BitstreamException
	 */
	// REVIEW: add new error codes for this.
	public void unreadFrame() throws BitstreamException
	{
		// This is only possible between read_frame_data and parse_frame, while wordpointer and
		// bitindex are still -1. The frame bytes are pushed back so the next read sees them again.
		if (wordpointer==-1 && bitindex==-1 && (framesize>0))
		{
			try
			{
				source.unread(frame_bytes, 0, framesize);
			}
			catch (IOException ex)
			{
				throw newBitstreamException(STREAM_ERROR);
			}
		}
	}

	/**
	 * Close MP3 frame.
	 */
	public void closeFrame()
	{
		// All three -1 values together mean no frame is loaded and none is parsed; readNextFrame
		// and unreadFrame both test for them.
		framesize = -1;
		wordpointer = -1;
		bitindex = -1;
	}

	/**
	 * Determines if the next 4 bytes of the stream represent a
	 * frame header.
	 */
	public boolean isSyncCurrentPosition(int syncmode) throws BitstreamException
	{
		// Peeks four bytes and gives them back, so the stream position is unchanged afterwards.
		int read = readBytes(syncbuf, 0, 4);
		// Each byte is masked after shifting because Java bytes are signed: a byte of 0xFF would
		// otherwise spread ones into the higher bits.
		int headerstring = ((syncbuf[0] << 24) & 0xFF000000) | ((syncbuf[1] << 16) & 0x00FF0000) | ((syncbuf[2] << 8) & 0x0000FF00) | ((syncbuf[3] << 0) & 0x000000FF);

		try
		{
			source.unread(syncbuf, 0, read);
		}
		catch (IOException ex)
		{
		}

		boolean sync = false;
		switch (read)
		{
			// End of input counts as in sync. One to three leftover bytes count as not in sync.
			case 0:
				sync = true;
				break;
			case 4:
				sync = isSyncMark(headerstring, syncmode, syncword);
				break;
		}

		return sync;
	}


	// REVIEW: this class should provide inner classes to
	// parse the frame contents. Eventually, readBits will
	// be removed.
	public int readBits(int n)
	{
		// Reads from the words filled by parse_frame, so parse_frame must have run for the current
		// frame.
		return get_bits(n);
	}

	public int readCheckedBits(int n)
	{
		// REVIEW: implement CRC check.
		return get_bits(n);
	}

	protected BitstreamException newBitstreamException(int errorcode)
	{
		return new BitstreamException(errorcode, null);
	}
	protected BitstreamException newBitstreamException(int errorcode, Throwable throwable)
	{
		return new BitstreamException(errorcode, throwable);
	}

  /**
   * Get next 32 bits from bitstream.
   * They are stored in the headerstring.
   * syncmod allows Synchro flag ID
   * The returned value is False at the end of stream.
   */

	int syncHeader(byte syncmode) throws BitstreamException
	{
		boolean sync;
		int headerstring;
		// read additional 2 bytes
		int bytesRead = readBytes(syncbuf, 0, 3);

		// Fewer than three bytes means end of input, thrown as STREAM_EOF, which readFrame turns
		// into null.
		if (bytesRead!=3) throw newBitstreamException(STREAM_EOF, null);

		headerstring = ((syncbuf[0] << 16) & 0x00FF0000) | ((syncbuf[1] << 8) & 0x0000FF00) | ((syncbuf[2] << 0) & 0x000000FF);

		do
		{
			// Each pass shifts out the oldest byte and appends one new byte, so the 32-bit window
			// slides one byte at a time until isSyncMark accepts it. Example: window AA BB CC DD
			// becomes BB CC DD EE.
			headerstring <<= 8;

			if (readBytes(syncbuf, 3, 1)!=1)
				throw newBitstreamException(STREAM_EOF, null);

			headerstring |= (syncbuf[3] & 0x000000FF);

			sync = isSyncMark(headerstring, syncmode, syncword);
		}
		while (!sync);

		//current_frame_number++;
		//if (last_frame_number < current_frame_number) last_frame_number = current_frame_number;

		return headerstring;
	}

	public boolean isSyncMark(int headerstring, int syncmode, int word)
	{
		boolean sync = false;

		// The first sync needs only the top 11 bits set (mask 0xFFE00000). Later syncs must match
		// the stored syncword under mask 0xFFF80C00, and must agree with single_ch_mode on whether
		// both bits of 0xC0 are set.
		if (syncmode == INITIAL_SYNC)
		{
			//sync =  ((headerstring & 0xFFF00000) == 0xFFF00000);
			sync =  ((headerstring & 0xFFE00000) == 0xFFE00000);	// SZD: MPEG 2.5
		}
		else
		{
			sync =  ((headerstring & 0xFFF80C00) == word) &&
			    (((headerstring & 0x000000C0) == 0x000000C0) == single_ch_mode);
		}

		// filter out invalid sample rate
		if (sync)
			sync = (((headerstring >>> 10) & 3)!=3);
		// filter out invalid layer
		if (sync)
			sync = (((headerstring >>> 17) & 3)!=0);
		// filter out invalid version
		if (sync)
			sync = (((headerstring >>> 19) & 3)!=1);

		return sync;
	}

	/**
	 * Reads the data for the next frame. The frame is not parsed
	 * until parse frame is called.
	 */
	int read_frame_data(int bytesize) throws BitstreamException
	{
 		int	numread = 0;
		// readFully zero-fills past end of input, so frame_bytes always holds bytesize bytes,
		// while numread tells how many came from the stream.
		numread = readFully(frame_bytes, 0, bytesize);
		// Setting framesize marks the frame as loaded. The -1 pointers mean not yet parsed, which
		// unreadFrame checks.
		framesize = bytesize;
		wordpointer = -1;
	    bitindex = -1;
	    return numread;
	}

  /**
   * Parses the data previously read with read_frame_data().
   */
  void parse_frame() throws BitstreamException
  {
	// Convert Bytes read to int
	int	b=0;
	byte[] byteread = frame_bytes;
	int bytesize = framesize;

	// Check ID3v1 TAG (True only if last frame).
	//for (int t=0;t<(byteread.length)-2;t++)
	//{
	//	if ((byteread[t]=='T') && (byteread[t+1]=='A') && (byteread[t+2]=='G'))
	//	{
	//		System.out.println("ID3v1 detected at offset "+t);
	//		throw newBitstreamException(INVALIDFRAME, null);
	//	} 	
	//}
	
	for (int k=0;k<bytesize;k=k+4)
	{
		// Packs the bytes big-endian, four per int, zero-padding a final partial word. Example: 6
		// bytes fill word 0 and the top two bytes of word 1, leaving its low two bytes 0.
		int convert = 0;
		byte b0 = 0;
		byte b1 = 0;
		byte b2 = 0;
		byte b3 = 0;
		b0 = byteread[k];
		if (k+1<bytesize) b1 = byteread[k+1];
		if (k+2<bytesize) b2 = byteread[k+2];
		if (k+3<bytesize) b3 = byteread[k+3];
		framebuffer[b++] = ((b0 << 24) &0xFF000000) | ((b1 << 16) & 0x00FF0000) | ((b2 << 8) & 0x0000FF00) | (b3 & 0x000000FF);
	}
	// Bit reading starts at the top bit of word 0. Non-negative pointers also tell unreadFrame the
	// frame has been parsed.
	wordpointer = 0;
    bitindex = 0;
  }

  /**
   * Read bits from buffer into the lower bits of an unsigned int.
   * The LSB contains the latest read bit of the stream.
   * (1 <= number_of_bits <= 16)
   */
  public int get_bits(int number_of_bits)
  {
  	int				returnvalue = 0;
  	// sum is the bit position just after this read within the current word; more than 32 means the
  	// read crosses into the next word.
  	int 			sum = bitindex + number_of_bits;

	// E.B
	// There is a problem here, wordpointer could be -1 ?!
    if (wordpointer < 0) wordpointer = 0;
    // E.B : End.

  	if (sum <= 32)
  	{
	   // all bits contained in *wordpointer
	   returnvalue = (framebuffer[wordpointer] >>> (32 - sum)) & bitmask[number_of_bits];
	   // returnvalue = (wordpointer[0] >> (32 - sum)) & bitmask[number_of_bits];
	   if ((bitindex += number_of_bits) == 32)
	   {
		 // A read that ends exactly on a word boundary moves on to the next word.
		 bitindex = 0;
		 wordpointer++; // added by me!
	   }
	   return returnvalue;
    }

    // E.B : Check that ?
    //((short[])&returnvalue)[0] = ((short[])wordpointer + 1)[0];
    //wordpointer++; // Added by me!
    //((short[])&returnvalue + 1)[0] = ((short[])wordpointer)[0];
	int Right = (framebuffer[wordpointer] & 0x0000FFFF);
	// For a read that crosses a word, the low 16 bits of this word and the high 16 bits of the
	// next form one 32-bit value, which is shifted right by 48 - sum. Example: bitindex 28 and 8
	// bits give sum 36 and a shift of 12, keeping the last 4 bits of the first word and the first
	// 4 of the next; bitindex becomes 4. This works because at most 16 bits are read, so no more
	// than 16 are needed from each word.
	wordpointer++;
	int Left = (framebuffer[wordpointer] & 0xFFFF0000);
	returnvalue = ((Right << 16) & 0xFFFF0000) | ((Left >>> 16)& 0x0000FFFF);

    returnvalue >>>= 48 - sum;	// returnvalue >>= 16 - (number_of_bits - (32 - bitindex))
    returnvalue &= bitmask[number_of_bits];
    bitindex = sum - 32;
    return returnvalue;
}

	/**
	 * Set the word we want to sync the header to.
	 * In Big-Endian byte order
	 */
	void set_syncword(int syncword0)
	{
		// Stores the syncword with both bits of mask 0xC0 cleared, and records separately in
		// single_ch_mode whether both were set; isSyncMark compares the two parts separately.
		syncword = syncword0 & 0xFFFFFF3F;
		single_ch_mode = ((syncword0 & 0x000000C0) == 0x000000C0);
	}
	/**
	 * Reads the exact number of bytes from the source
	 * input stream into a byte array.
	 *
	 * @param b		The byte array to read the specified number
	 *				of bytes into.
	 * @param offs	The index in the array where the first byte
	 *				read should be stored.
	 * @param len	the number of bytes to read.
	 *
	 * @exception BitstreamException is thrown if the specified
	 *		number of bytes could not be read from the stream.
	 */
	private int readFully(byte[] b, int offs, int len)
		throws BitstreamException
	{		
		int nRead = 0;
		try
		{
			// Loops because one source read may return fewer bytes than asked for.
			while (len > 0)
			{
				int bytesread = source.read(b, offs, len);
				if (bytesread == -1)
				{
					// At end of input the rest of the range is zero-filled and the loop ends. The
					// count returned covers only the bytes actually read.
					while (len-->0)
					{
						b[offs++] = 0;
					}
					break;
					//throw newBitstreamException(UNEXPECTED_EOF, new EOFException());
				}
				nRead = nRead + bytesread;
				offs += bytesread;
				len -= bytesread;
			}
		}
		catch (IOException ex)
		{
			throw newBitstreamException(STREAM_ERROR, ex);
		}
		return nRead;
	}

	/**
	 * Simlar to readFully, but doesn't throw exception when
	 * EOF is reached.
	 */
	private int readBytes(byte[] b, int offs, int len)
		throws BitstreamException
	{
		int totalBytesRead = 0;
		try
		{
			while (len > 0)
			{
				int bytesread = source.read(b, offs, len);
				if (bytesread == -1)
				{
					// Stops at end of input and returns the short count; callers compare it with
					// the length they asked for.
					break;
				}
				totalBytesRead += bytesread;
				offs += bytesread;
				len -= bytesread;
			}
		}
		catch (IOException ex)
		{
			throw newBitstreamException(STREAM_ERROR, ex);
		}
		return totalBytesRead;
	}
}

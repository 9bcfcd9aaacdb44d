/*
 * Writes and rewrites QuickTime-style atom trees (a 32-bit size, a four-byte type and a payload
 * that may hold further atoms) in a RandomAccessFile, and loads an existing file's movie atom so
 * that new samples can be appended to it. Each atom is opened by startAtom, which leaves an 8-byte
 * zero placeholder, and closed by stopAtom, which measures the payload from the file pointer and
 * writes the header back. Containers that span several calls keep their start positions on
 * QTWriterContext's push/pop stack, so opens and closes must nest. A new file gets
 * writeNewFileHeader, then sample data through the context, then flush, then writeMOOVAtom. For
 * appending, loadForAppend copies the old movie atom into a side file, parses it with the
 * loadForAppendParse* chain in the PARSETEMP_OPEN pass and cuts the media file after its media
 * data; flushForAppend later patches the media-data size and runs the PARSETEMP_CLOSE pass, and
 * the write* methods then emit the loaded table blocks ahead of the new entries.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Holds only static members; all per-file state lives in the QTWriterContext and its tracks, which
 * every method receives.
 */
public class QTWriterUtils
{
    /**
     * Pass value for the loadForAppendParse* methods under which they read the movie and track
     * headers, handler types, sample descriptions and the STTS and STSC tables, and create the
     * tracks; loadForAppend parses with it.
     */
    public static final int PARSETEMP_OPEN = 0;
    /**
     * Pass value for the later parse that flushForAppend runs, passing the literal 1; under it
     * only the STSS, STSZ, CTTS and chunk-offset tables are registered with the track.
     */
    public static final int PARSETEMP_CLOSE = 1;

    /**
     * Closes an atom begun by startAtom: start must be the payload position that startAtom
     * returned, and the file pointer must sit at the atom's end. The header goes back into the
     * 8-byte placeholder or, when the size needs more than 32 bits, into a 16-byte header that
     * also takes over the 8 bytes just before the placeholder. On return the pointer is again at
     * the atom's end, so callers can keep writing or close an enclosing atom. Exceptions are
     * logged and not rethrown.
     */
    public static void stopAtom(RandomAccessFile out, QTWriterContext ctx, String type, long start)
    {
        try
        {
            // Payload bytes only; the 8-byte placeholder lies before start, so the atom's full
            // size is totalSize+8.
            long totalSize = (out.getFilePointer() - start);

            // Shared scratch array from the context; the large-size path fills 16 bytes of it and
            // the normal path 8.
            byte[] tmp = ctx.getWorkBuffer();

            // A 32-bit size field stops at 0xffffffff, so a larger atom needs the form with size 1
            // and a 64-bit size after the type.
            if ((totalSize+8) > 0xffffffffL)
            {
            	// too big for a 32-bit size: check the reserved header in front of the atom
            	out.seek((out.getFilePointer()-totalSize-16)+4);
            	// The seek above lands on start-12, which is the type field of an 8-byte atom
            	// sitting directly before the placeholder; these 4 bytes decide whether that
            	// neighbour may be overwritten.
            	byte[] b = new byte[4];
            	out.read(b, 0, 4);

            	// Fallback kept when the bytes cannot be decoded with the charset named in the
            	// next constructor call.
            	String sBigAtom = FileChunk.lastIndexOf(-45-6, "");

            	try
            	{
                	sBigAtom = new String(b, FileChunk.lastIndexOf(23*27, ""));
            	}
            	catch(Exception es) {}

            	// After the 4-byte read the pointer is at start-8; stepping back 8 puts it at
            	// start-16, the first byte of the neighbouring 8-byte atom.
            	out.seek(out.getFilePointer()-8);
               	// Only when the neighbour has one of the two expected types are its 8 bytes and
               	// the placeholder merged into one 16-byte header.
               	if (sBigAtom.equals(FileChunk.lastIndexOf(-29+19, "")) || sBigAtom.equals(FileChunk.lastIndexOf(42+43, "")))
               	{
               		// Size field 1 says that the real size follows the type as a 64-bit value.
               		BufferUtils.intToByteArray(1, tmp, 0, 4);

               		System.arraycopy(type.getBytes(), 0, tmp, 4, 4);
            		// The payload plus the 16-byte header: a payload of 5,000,000,000 bytes is
            		// recorded as 5,000,000,016.
            		BufferUtils.longToByteArray(totalSize+16, tmp, 8, 8);

            		out.write(tmp, 0, 16);
            		// Skips over the payload so the pointer ends at the atom's end again.
            		out.seek(out.getFilePointer()+totalSize);
               	}
               	else
               	{
               		// The header stays zero; start-16 plus totalSize+16 brings the pointer back to
               		// the atom's end before the warning is logged.
               		out.seek(out.getFilePointer()+totalSize+16);
               		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", -51+20)+ctx.getOutPath()+FileChunk.lastIndexOf(1067/249, "")+sBigAtom);
               	}
            }
            else
            {
            	// Normal case: start-8 is the placeholder that startAtom wrote.
            	out.seek(out.getFilePointer()-totalSize-8);
	            // Example: start at 40 with 100 payload bytes leaves the pointer at 140, so the
	            // header goes to 140-100-8 = 32 with size 108.
	            BufferUtils.intToByteArray((int)(totalSize+8), tmp, 0, 4);
	            System.arraycopy(type.getBytes(), 0, tmp, 4, 4);
	            out.write(tmp, 0, 8);

	            // Back at the atom's end, 32+8+100 = 140 in the example, so the next write follows
	            // the atom.
	            out.seek(out.getFilePointer()+totalSize);
            }
        }
        catch(Exception e)
        {
            // An I/O failure or a type shorter than 4 bytes ends here, with the header left as it
            // was.
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 328/97)+ctx.getOutPath()+FileChunk.lastIndexOf(5*13, "")+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Writes the 8 zero bytes that stopAtom later replaces with size and type, and returns the
     * position right after them, the value stopAtom expects as start; returns 0 if the write
     * fails.
     */
    public static long startAtom(RandomAccessFile out, QTWriterContext ctx)
    {
    	long ret = 0;
        try
        {
	    	out.writeLong(0x0);
	    	ret = out.getFilePointer();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(23*59, "")+ctx.getOutPath()+Base64.endsWith("", 33*55)+e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes the major brand, its 4-byte version and every compatible brand as one atom; each
     * brand goes out with getBytes and must be 4 bytes long for the fields to line up.
     */
    public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long atomStart = startAtom(out, ctx);

            out.write(ctx.getMajorBrand().getBytes());
            out.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));

            String[] compatBrands = ctx.getCompatibleBrands();
            // Brands follow one another with no count; the atom's size alone tells a reader how
            // many there are.
            for(int i=0;i<compatBrands.length;i++)
            {
                out.write(compatBrands[i].getBytes());
            }

            stopAtom(out, ctx, FileChunk.lastIndexOf(-2-44, ""), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(17*51, "")+ctx.getOutPath()+FileChunk.lastIndexOf(1107/183, "")+e.toString());
        }
    }

    /**
     * Writes an atom with no payload, 8 bytes in all. writeNewFileHeader puts it directly before
     * the media-data placeholder, where the large-size paths of stopAtom and writeAppendMDAT look
     * for an 8-byte neighbour they can absorb.
     */
    public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long atomStart = startAtom(out, ctx);
            stopAtom(out, ctx, Base64.endsWith("", 11*45), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(608/181, "")+ctx.getOutPath()+Base64.endsWith("", 1072/185)+e.toString());
        }
    }

    /**
     * Opens the media-data atom and leaves it open: its start goes on the context stack until
     * writeStopMDAT pops it after the samples have been written behind it.
     */
    public static void writeStartMDAT(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long atomStart;
            atomStart = startAtom(out, ctx);
            ctx.pushStartLoc(atomStart);
            // Right after startAtom the pointer equals atomStart, so the recorded location is the
            // first payload byte, where sample data begins.
            ctx.setMdatLocation(out.getFilePointer());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", -44-10)+ctx.getOutPath()+Base64.endsWith("", -60-28)+e.toString());
        }
    }

    /**
     * Rewrites the size of the media-data atom found by loadForAppend so that it covers everything
     * from its header to the current end of the data, then returns the pointer. With no such atom
     * recorded only the final seek happens.
     */
    public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
        	// End of the newly appended data; the pointer returns here at the end so later writes
        	// continue from it.
        	long oldLoc = out.getFilePointer();
        	QTAtom mdatAtom = ctx.getMdatAppendAtom();

            long atomSize;

			if (mdatAtom != null)
			{
				// Measured from the header's first byte, so this is the full atom size: header at
				// 48 and pointer at 1048 give 1000.
				atomSize = (oldLoc - mdatAtom.getOffset());

				// The loaded atom already uses the 64-bit form, so the new size goes into the 8
				// bytes after its size and type fields.
				if (mdatAtom.getHeaderSize() > 8)
				{
					// 64-bit size field follows the type
					out.seek(mdatAtom.getOffset()+8);
					byte[] tmp = new byte[8];
	            	BufferUtils.longToByteArray(atomSize, tmp, 0, 8);
	            	out.write(tmp);
				}
				else if (atomSize > 0xffffffffL)
				{
					// The atom has an 8-byte header and the size no longer fits 32 bits; the 4
					// bytes at offset-4 are the type of an 8-byte neighbour placed directly before
					// it.
					out.seek(mdatAtom.getOffset()-4);
					byte[] b = new byte[4];
					out.read(b, 0, 4);

					String sBigAtom = FileChunk.lastIndexOf(110-99, "");

					try
					{
	                	sBigAtom = new String(b, FileChunk.lastIndexOf(57-28, ""));
					}
					catch(Exception es) {}

					byte[] tmp = new byte[16];

					// After the read the pointer is at the atom's offset; going back 8 reaches the
					// neighbour's first byte.
					out.seek(out.getFilePointer()-8);

	               	// On a match the neighbour and the old header are replaced by a 16-byte header
	               	// starting at offset-8.
	               	if (sBigAtom.equals(Base64.endsWith("", 261/60)) || sBigAtom.equals(Base64.endsWith("", -10-24)))
					{
	               		BufferUtils.intToByteArray(1, tmp, 0, 4);

	               		System.arraycopy(FileChunk.lastIndexOf(26-54, "").getBytes(), 0, tmp, 4, 4);
	            		// The new header begins 8 bytes earlier than the old one, so 8 is added:
	            		// 5,000,000,000 payload bytes behind an 8-byte header give atomSize
	            		// 5,000,000,008 and a written size of 5,000,000,016.
	            		BufferUtils.longToByteArray(atomSize+8, tmp, 8, 8);

	            		out.write(tmp, 0, 16);
					}
	               	else
					{
						// No usable neighbour: the old size field stays as it is and only a
						// warning is logged.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.lastIndexOf(457/111, "")+ctx.getOutPath()+FileChunk.lastIndexOf(57*29, "")+sBigAtom);
					}
				}
				else
				{
					// The size fits 32 bits, so only the size field at the start of the header is
					// overwritten.
					out.seek(mdatAtom.getOffset());
					byte[] tmp = new byte[4];

	            	BufferUtils.longToByteArray(atomSize, tmp, 0, 4);
					out.write(tmp);
				}
			}

			out.seek(oldLoc);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 26+86)+ctx.getOutPath()+FileChunk.lastIndexOf(-1+38, "")+e.toString());
        }
    }

    /**
     * Closes the media-data atom by popping the start pushed by writeStartMDAT; every atom pushed
     * after it must already have been popped, or the wrong start would be used.
     */
    public static void writeStopMDAT(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long atomStart;
            atomStart = ctx.popStartLoc();
            stopAtom(out, ctx, FileChunk.lastIndexOf(31-42, ""), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(62+118, "")+ctx.getOutPath()+FileChunk.lastIndexOf(850/158, "")+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Opens the movie atom and pushes its start; writeStopMOOV pops it once all track atoms are
     * closed.
     */
    public static void writeStartMOOV(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long atomStart;
            atomStart = startAtom(out, ctx);
            ctx.pushStartLoc(atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", -10+72)+ctx.getOutPath()+FileChunk.lastIndexOf(21*49, "")+e.toString());
        }
    }

    /**
     * Pops the movie atom's start and writes its size, which then covers every track written in
     * between.
     */
    public static void writeStopMOOV(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long atomStart;
            atomStart = ctx.popStartLoc();
            stopAtom(out, ctx, Base64.endsWith("", 496/79), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 32+119)+ctx.getOutPath()+Base64.endsWith("", 384/124)+e.toString());
        }
    }

    /**
     * Writes the movie header with version, times, movie timescale and duration, unity rate and
     * volume, a unity matrix and the next track ID; the version, and with it the width of the time
     * and duration fields, depends on the duration.
     */
    public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long atomStart = startAtom(out, ctx);
            long time = ctx.getTime();
            long duration = ctx.getDuration();
            int atomVersion;

            // Version 1 once the duration needs more than 32 bits: 0xffffffff keeps version 0 with
            // 4-byte fields, 0x100000000 switches to 8-byte fields.
            if (duration >= 0x100000000L)
            	atomVersion = 1;
            else
            	atomVersion = 0;

            // Recorded so that writeMOOVAtom can warn when any header used the 64-bit form.
            ctx.updateHighestAtomVersion(atomVersion);

            out.write(atomVersion); //1 byte version
            out.write(BufferUtils.intToByteArray(0, 3)); //3 bytes flags

            if(atomVersion > 0)
            {
                out.write(BufferUtils.longToByteArray(time)); //8 bytes creation_time
                out.write(BufferUtils.longToByteArray(time)); //8 bytes modification_time
            }
            else
            {
	            out.write(BufferUtils.longToByteArray(time, 4)); //4 bytes creation_time
	            out.write(BufferUtils.longToByteArray(time, 4)); //4 bytes modification_time
            }

            // The movie timescale is cast to int and written in 4 bytes; writeAtomTKHD passes the
            // same timescale when it asks each track for its duration.
            out.write(BufferUtils.intToByteArray((int)ctx.getTimescale())); //4 bytes timescale

            if(atomVersion > 0)
            {
                out.write(BufferUtils.longToByteArray(duration)); //8 bytes duration of the longest track in track timescale
            }
            else
            {
            	out.write(BufferUtils.longToByteArray(duration, 4)); //4 bytes duration of the longest track in track timescale
            }

            out.write(BufferUtils.intToByteArray((int)65536)); //4 bytes value regarding fixed-point 16.16 preferred rate; 1.0 = normal rate
            out.write(BufferUtils.intToByteArray((int)256, 2)); //2 bytes value regarding fixed-point 8.8 preferred volume; 1.0 = full
            out.write(BufferUtils.intToByteArray((int)0, 2)); //2 bytes reserved
            out.write(BufferUtils.intToByteArray((int)0)); //4 bytes reserved
            out.write(BufferUtils.intToByteArray((int)0)); //4 bytes reserved

            // The nine 4-byte values form the unity matrix: 65536 is 1.0 in 16.16 fixed point for
            // the two scale entries, and 1073741824 (0x40000000) is 1.0 in the 2.30 format of the
            // last entry.
            out.write(BufferUtils.intToByteArray((int)65536)); //transform matrix start
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));

            out.write(BufferUtils.intToByteArray((int)65536));
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));

            out.write(BufferUtils.intToByteArray((int)1073741824)); //transform matrix end

            out.write(BufferUtils.intToByteArray((int)0)); //6 x 4 bytes zero
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));

            // Taken from the context as it is; the IDs that writeAtomTKHD gives the tracks run
            // from 1 upward.
            out.write(BufferUtils.intToByteArray((int)ctx.getNextTrackId())); //4 bytes track ID of the next track added to this presentation

            stopAtom(out, ctx, FileChunk.lastIndexOf(29+42, ""), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 7+64)+ctx.getOutPath()+FileChunk.lastIndexOf(12+122, "")+e.toString());
        }
    }

    /**
     * Opens a track atom and pushes its start on the context stack; writeStopTRAK pops it.
     */
    public static void writeStartTRAK(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long atomStart;
            atomStart = startAtom(out, ctx);
            ctx.pushStartLoc(atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", -32+40)+ctx.getOutPath()+Base64.endsWith("", 23*51)+e.toString());
        }
    }

	/**
	 * Pops the track atom's start; every atom pushed inside the track must already be popped,
	 * otherwise this would close the wrong atom.
	 */
	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStart;
			atomStart = ctx.popStartLoc();
			stopAtom(out, ctx, Base64.endsWith("", 553/178), atomStart);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 47*43)+ctx.getOutPath()+Base64.endsWith("", 123-7)+e.toString());
		}
	}

    /**
     * Writes the track header for the track that writeMOOVAtom numbers trackIdx. The duration is
     * asked of the track with the movie timescale, and version and field widths follow it as in
     * writeAtomMVHD; width and height are 16.16 values for video and zero for every other track.
     */
    public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track, int trackIdx)
    {
        try
        {
            long atomStart = startAtom(out, ctx);
            long time = ctx.getTime();
            // Asked for with the movie timescale as argument, whereas writeAtomMDHD uses the
            // no-argument form next to the track's own timescale.
            long duration = track.getDuration(ctx.getTimescale());
            int atomVersion;

            if (duration >= 0x100000000L)
            	atomVersion = 1;
            else
            	atomVersion = 0;

            ctx.updateHighestAtomVersion(atomVersion);

            out.write(atomVersion); //1 byte version

            // Bit 1 is always set; audio and video add bits 2 and 4, giving 7, while other tracks
            // get 1.
            int atomFlags = 1;
            if (track.getTrackType() == QTWriterContextTrack.TRACKTYPE_VIDEO || track.getTrackType() == QTWriterContextTrack.TRACKTYPE_AUDIO) // video or audio
            	atomFlags = atomFlags | 2 | 4;

            out.write(BufferUtils.intToByteArray(atomFlags, 3)); //3 bytes flags

            if(atomVersion > 0)
            {
                out.write(BufferUtils.longToByteArray(time)); //8 bytes creation_time
                out.write(BufferUtils.longToByteArray(time)); //8 bytes modification_time
            }
            else
            {
                out.write(BufferUtils.longToByteArray(time, 4)); //4 bytes creation_time
                out.write(BufferUtils.longToByteArray(time, 4)); //4 bytes modification_time
            }

            // trackIdx counts only the tracks writeMOOVAtom actually writes, so skipped empty
            // tracks leave no gaps; writeAtomSTSD uses the same value+1 as the ID in the AAC
            // descriptor.
            out.write(BufferUtils.intToByteArray(trackIdx+1)); //4 bytes  track id, count starts with 1
            out.write(BufferUtils.intToByteArray((int)0)); //4 bytes  reserved

            if(atomVersion > 0)
            {
                out.write(BufferUtils.longToByteArray(duration)); //8 bytes duration
            }
            else
            {
            	out.write(BufferUtils.longToByteArray(duration, 4)); //4 bytes duration
            }

            out.write(BufferUtils.intToByteArray((int)0)); //4 bytes  reserved
            out.write(BufferUtils.intToByteArray((int)0)); //4 bytes  reserved
            out.write(BufferUtils.intToByteArray((int)0)); //4 bytes  reserved

            out.write(BufferUtils.intToByteArray((int)256, 2)); //2 bytes audio volume 1.0 = full
            out.write(BufferUtils.intToByteArray((int)0, 2)); //2 bytes reserved

            out.write(BufferUtils.intToByteArray((int)65536)); //transform matrix start
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));

            out.write(BufferUtils.intToByteArray((int)65536));
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));
            out.write(BufferUtils.intToByteArray((int)0));

            out.write(BufferUtils.intToByteArray((int)1073741824)); //transform matrix end

            if (track.getTrackType() == QTWriterContextTrack.TRACKTYPE_VIDEO) // video
            {
            	int w = track.getWidth();
            	int h = track.getHeight();
                out.write(BufferUtils.intToByteArray((int)(w << 16))); // 4 bytes 16.16 fixed point of track width.  1920.0 if 1920 video
                out.write(BufferUtils.intToByteArray((int)(h << 16))); // 4 bytes 16.16 fixed point of track height.  1080.0 if 1080 video
            }
			else
			{
                out.write(BufferUtils.intToByteArray((int)0)); //4 bytes 16.16 fixed point of track width
                out.write(BufferUtils.intToByteArray((int)0)); //4 bytes 16.16 fixed point of track height
			}

            stopAtom(out, ctx, FileChunk.lastIndexOf(37-46, ""), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(21*15, "")+ctx.getOutPath()+FileChunk.lastIndexOf(46+57, "")+e.toString());
        }
    }

    /**
     * Opens the media atom and pushes its start for writeStopMDIA.
     */
    public static void writeStartMDIA(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long atomStart;
            atomStart = startAtom(out, ctx);
            ctx.pushStartLoc(atomStart);
        }
        catch(Exception e){
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 19*37)+ctx.getOutPath()+FileChunk.lastIndexOf(25*17, "")+e.toString());
        }
    }

	/**
	 * Pops the media atom's start; its size then covers the media header, handler and media
	 * information atoms.
	 */
	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStart;
			atomStart = ctx.popStartLoc();
			stopAtom(out, ctx, Base64.endsWith("", 42-23), atomStart);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(560/94, "")+ctx.getOutPath()+Base64.endsWith("", -14-22)+e.toString());
		}
	}

    /**
     * Writes the media header with the track's own timescale and the duration the track reports
     * without a timescale argument; version and field widths follow that duration as in
     * writeAtomMVHD.
     */
    public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long atomStart = startAtom(out, ctx);
            long time = ctx.getTime();
            long duration = track.getDuration();
            int atomVersion;

            if (duration >= 0x100000000L)
            	atomVersion = 1;
            else
            	atomVersion = 0;

            ctx.updateHighestAtomVersion(atomVersion);

            out.write(atomVersion); // 1 byte version
            out.write(BufferUtils.intToByteArray((int)0, 3)); // 3 bytes flags

            if(atomVersion > 0)
            {
                out.write(BufferUtils.longToByteArray(time)); // 8 bytes creation_time
                out.write(BufferUtils.longToByteArray(time)); // 8 bytes modification_time
            }
            else
            {
                out.write(BufferUtils.longToByteArray(time, 4)); // 4 bytes creation_time
                out.write(BufferUtils.longToByteArray(time, 4)); // 4 bytes modification_time
            }

            // writeAtomSTTS converts the movie duration into this timescale when it stretches the
            // last loaded entry, and the AAC sample entry repeats it as the requested rate.
            out.write(BufferUtils.intToByteArray((int)track.getTimescale())); //4 bytes timescale

            if(atomVersion > 0)
            {
                out.write(BufferUtils.longToByteArray(duration)); //8 bytes duration
            }
            else
            {
            	out.write(BufferUtils.longToByteArray(duration, 4)); //4 bytes duration
            }

            out.write(BufferUtils.intToByteArray((int)5575, 2)); //2 bytes language code
            out.write(BufferUtils.intToByteArray((int)0, 2)); //2 bytes reserved

            stopAtom(out, ctx, Base64.endsWith("", 3*31), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(149/47, "")+ctx.getOutPath()+Base64.endsWith("", 693/117)+e.toString());
        }
    }

    /**
     * Writes the handler atom: zero version, flags and 4-byte field, a 4-byte component type
     * picked by track type, three zero words, a fixed name string and a final zero byte. The
     * component type sits at payload+8, which is where loadForAppendParseMDIA reads it back to set
     * the track type.
     */
    public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long atomStart = startAtom(out, ctx);

            out.write(0); //1 byte version
            out.write(BufferUtils.intToByteArray(0, 3)); //3 bytes flags

            out.write(BufferUtils.intToByteArray(0));

            // Video and audio get their own type string; every other track type, data tracks
            // included, gets the default one.
            switch (track.getTrackType())
            {
			case QTWriterContextTrack.TRACKTYPE_VIDEO: // video
				out.write(FileChunk.lastIndexOf(5*45, "").getBytes()); // 4 bytes component type
				break;
			case QTWriterContextTrack.TRACKTYPE_AUDIO: // audio
				out.write(FileChunk.lastIndexOf(26+7, "").getBytes()); // 4 bytes component type
				break;
			default:
				out.write(FileChunk.lastIndexOf(751/203, "").getBytes()); // 4 bytes component type
				break;
			}

            out.write(BufferUtils.intToByteArray(0)); // 4 bytes component sub-type - 0
            out.write(BufferUtils.intToByteArray(0)); // 4 bytes component manufacturer
            out.write(BufferUtils.intToByteArray(0)); // 4 bytes component flags
            out.write(FileChunk.lastIndexOf(655/113, "").getBytes());

            out.write(0); // 1 byte component name

            stopAtom(out, ctx, Base64.endsWith("", 48+89), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(61*37, "")+ctx.getOutPath()+Base64.endsWith("", -2+7)+e.toString());
        }
    }

	/**
	 * Opens the media information atom and pushes its start for writeStopMINF.
	 */
	public static void writeStartMINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
	{
        try
        {
            long atomStart;
            atomStart = startAtom(out, ctx);
            ctx.pushStartLoc(atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 30+74)+ctx.getOutPath()+Base64.endsWith("", 61*33)+e.toString());
        }
	}

	/**
	 * Pops the media information atom's start; the media header, data information and sample table
	 * atoms end up inside it.
	 */
	public static void writeStopMINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStart;
			atomStart = ctx.popStartLoc();
			stopAtom(out, ctx, FileChunk.lastIndexOf(49+99, ""), atomStart);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 61*25)+ctx.getOutPath()+Base64.endsWith("", 26+48)+e.toString());
		}
	}

	/**
	 * Sound media header: version and flags, then balance 0 and a reserved field, 8 payload bytes;
	 * writeMOOVAtom uses it for audio tracks.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
            long atomStart = startAtom(out, ctx);

            out.write(0); // 1 byte version
            out.write(BufferUtils.intToByteArray(0, 3)); // 3 bytes flags

            out.write(BufferUtils.intToByteArray(0, 2)); // 2 bytes balance
            out.write(BufferUtils.intToByteArray(0, 2)); // 2 bytes reserved

            stopAtom(out, ctx, Base64.endsWith("", -11-34), atomStart);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 63*59)+ctx.getOutPath()+FileChunk.lastIndexOf(216/55, "")+e.toString());
		}
	}

	/**
	 * Video media header with flags 1 and graphics mode and all three opcolor values 0, 12 payload
	 * bytes; writeMOOVAtom uses it for video tracks.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
            long atomStart = startAtom(out, ctx);

            out.write(0); // 1 byte version
            out.write(BufferUtils.intToByteArray(1, 3)); // 3 bytes flags

            out.write(BufferUtils.intToByteArray(0, 2)); // 2 bytes graphics mode
            out.write(BufferUtils.intToByteArray(0, 2)); // 2 bytes opcolor[0]
            out.write(BufferUtils.intToByteArray(0, 2)); // 2 bytes opcolor[1]
            out.write(BufferUtils.intToByteArray(0, 2)); // 2 bytes opcolor[2]

            stopAtom(out, ctx, Base64.endsWith("", 654/183), atomStart);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 13*39)+ctx.getOutPath()+Base64.endsWith("", 25+122)+e.toString());
		}
	}

	/**
	 * Null media header with only version and flags, 4 payload bytes; writeMOOVAtom uses it for
	 * data tracks.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
            long atomStart = startAtom(out, ctx);

            out.write(0); // 1 byte version
            out.write(BufferUtils.intToByteArray(0, 3)); // 3 bytes flags

            stopAtom(out, ctx, Base64.endsWith("", 53-15), atomStart);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 156/47)+ctx.getOutPath()+FileChunk.lastIndexOf(3-44, "")+e.toString());
		}
	}

	/**
	 * Writes three atoms nested inside one another in a single call, a data information atom
	 * holding a reference list with one entry; the three starts stay in local variables, so the
	 * context stack is not touched.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long dinfAtomStart = startAtom(out, ctx);
			long drefAtomStart = startAtom(out, ctx);

            out.write(0); // 1 byte version
            out.write(BufferUtils.intToByteArray(0, 3)); // 3 bytes flags
            // Entry count 1 matches the single child atom opened next.
            out.write(BufferUtils.intToByteArray(1)); // 4 bytes entry count

            long urlAtomStart = startAtom(out, ctx);

            out.write(0); // 1 byte version
            // Flag 1 on the entry marks, in the ISO base media format, that the media data lives
            // in this same file, so the entry carries no location.
            out.write(BufferUtils.intToByteArray(1, 3)); // 3 bytes flags

            // Closed innermost first: each stopAtom measures back from the current pointer, so
            // closing the outer atoms last makes their sizes include the inner ones.
            stopAtom(out, ctx, Base64.endsWith("", 516/77), urlAtomStart);
            stopAtom(out, ctx, FileChunk.lastIndexOf(-27-18, ""), drefAtomStart);
            stopAtom(out, ctx, FileChunk.lastIndexOf(39*7, ""), dinfAtomStart);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 43+30)+ctx.getOutPath()+FileChunk.lastIndexOf(25-35, "")+e.toString());
		}
	}

	/**
	 * Opens the sample table atom and pushes its start for writeStopSTBL.
	 */
	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
	{
        try
        {
            long atomStart;
            atomStart = startAtom(out, ctx);
            ctx.pushStartLoc(atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(381/58, "")+ctx.getOutPath()+FileChunk.lastIndexOf(59+123, "")+e.toString());
        }
	}

	/**
	 * Pops the sample table atom's start after the description, timing, chunk, size, offset and
	 * sync tables have been written.
	 */
	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStart;
			atomStart = ctx.popStartLoc();
			stopAtom(out, ctx, Base64.endsWith("", -44+22), atomStart);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(28+81, "")+ctx.getOutPath()+Base64.endsWith("", 57*43)+e.toString());
		}
	}

    /**
     * Writes the sample description atom: an entry count, then entries shaped by the track's
     * sample type (0 video, 1 AAC, 2 MP3, 3 and 4 one bare entry per data type). Configs that
     * loadForAppendParseSTBL read from an existing file are copied out as raw bytes.
     */
    public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track, int trackIdx)
    {
        try
        {
            long atomStart = startAtom(out, ctx);

            out.write(0); // 1 byte version
            out.write(BufferUtils.intToByteArray(0, 3)); //3 bytes flags

            // Comes from the track and is not recomputed from the loop below, so it must agree
            // with the entries the loop writes.
            out.write(BufferUtils.intToByteArray(track.getCodecConfigCount())); // 4 bytes value that gives the number of entries in the following table.

            Iterator<QTWriterContextTrackCodecConfig> o = track.getCodecConfigs().iterator();
            int cIdx = 0;
            while(o.hasNext())
            {
                QTWriterContextTrackCodecConfig c = o.next();
                if (c == null)
                	continue;

                if (c.isPreFormatted())
                {
                	// entries loaded for append are written as they are and not counted
                	out.write(c.getBytes());
                	continue;
                }
            	else if (track.getSampleType() == 3 || track.getSampleType() == 4)
            	{
                	// Each data type string becomes its own 16-byte entry: the 8-byte header, 6
                	// reserved bytes and the 2-byte data reference index.
                	for(String dataType : c.getDataTypes())
                	{
	                    long entryStart = startAtom(out, ctx);

	                    out.write(BufferUtils.intToByteArray(0)); // 4 bytes reserved
	                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes reserved

	                    // cIdx counts configs handled by the branches below, so the first of them
	                    // refers to 1; all entries produced from one config share the same value.
	                    out.write(BufferUtils.intToByteArray((int)(cIdx+1), 2)); // 2 bytes value that is the index of the Data Reference to use to retrieve the data associated with samples that use this sample description.

	                    stopAtom(out, ctx, dataType, entryStart);
                	}
            	}
            	else if (track.getSampleType() == 0) // H.264
            	{
                    // Visual sample entry: the fixed fields below follow the entry header, then a
                    // nested atom carries the codec configuration bytes.
                    String descriptionFormat = Base64.endsWith("", 116-94);
                    long entryStart = startAtom(out, ctx);

                    out.write(BufferUtils.intToByteArray(0)); // 4 bytes reserved
                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes reserved
                    out.write(BufferUtils.intToByteArray((int)(cIdx+1), 2)); // 2 bytes value that is the index of the Data Reference to use to retrieve the data associated with samples that use this sample description.

                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes version
                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes revision
                    out.write(BufferUtils.intToByteArray((int)0)); // 4 bytes vendor

                    out.write(BufferUtils.intToByteArray((int)0)); // 4 bytes temporal quality
                    out.write(BufferUtils.intToByteArray((int)0)); // 4 bytes spatial quality

                    out.write(BufferUtils.intToByteArray((int)c.getVideoWidth(), 2)); // 2 bytes width of the record in pixels
                    out.write(BufferUtils.intToByteArray((int)c.getVideoHeight(), 2)); // 2 bytes height of the record in pixels

                    // 4718592 is 0x00480000, which is 72.0 in 16.16 fixed point.
                    out.write(BufferUtils.intToByteArray((int)4718592)); // 4 bytes horizontal resolution of the image
                    out.write(BufferUtils.intToByteArray((int)4718592)); // 4 bytes vertical resolution of the image
                    out.write(BufferUtils.intToByteArray((int)0)); // 4 bytes reserved
                    out.write(BufferUtils.intToByteArray((int)1, 2)); // 2 bytes frame count

                    // Compressor name as a 32-byte length-prefixed string: byte 0 holds the
                    // length, the name follows and the rest stays zero, so a name longer than 31
                    // characters would not fit the array.
                    String sName = FileChunk.lastIndexOf(112+120, "");
                    byte[] b = new byte[32];
                    b[0] = (byte)((sName).length() & 0xff);
                    System.arraycopy(sName.getBytes(), 0, b, 1, (sName).length());
                    out.write(b); // 32 bytes name of compressor

                    out.write(BufferUtils.intToByteArray((int)24, 2)); // 2 bytes depth of the uncompressed image
                    out.write(BufferUtils.intToByteArray((int)0xffff, 2)); // 2 bytes color table id

                    // Nested atom opened inside the still-open entry; it holds the stored H.264
                    // configuration bytes unchanged.
                    long avcCAtomStart = startAtom(out, ctx);
                    out.write(c.getH264CodecConfig());
					stopAtom(out, ctx, FileChunk.lastIndexOf(-43+29, ""), avcCAtomStart);

                    // The entry closes after its child so that its size includes the nested
                    // configuration atom.
                    stopAtom(out, ctx, descriptionFormat, entryStart);
            	}
            	else if (track.getSampleType() == 1) // AAC
            	{
                    // Sound sample entry followed by a nested descriptor atom built from the AAC
                    // configuration and the track's buffer size and bitrates.
                    String descriptionFormat = FileChunk.lastIndexOf(25+52, "");
                    long entryStart = startAtom(out, ctx);

                    out.write(BufferUtils.intToByteArray(0)); // 4 bytes reserved
                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes reserved
                    out.write(BufferUtils.intToByteArray((int)(cIdx+1), 2)); // 2 bytes value that is the index of the Data Reference to use to retrieve the data associated with samples that use this sample description.
                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes packet version 0
                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes revision level
                    out.write(BufferUtils.intToByteArray((int)0)); // 4 bytes vendor

                    out.write(BufferUtils.intToByteArray((int)c.getAudioChannelCount(), 2)); // 2 bytes number of channels of sound in the sample
                    out.write(BufferUtils.intToByteArray((int)16, 2)); // 2 bytes The number of bits in each uncompressed sample represented in the stream.

                    // Only the integer rate is written, as the upper half of a 16.16 value: 44100
                    // becomes 0xAC44 followed by two zero bytes.
                    out.write(BufferUtils.intToByteArray((int)c.getAudioSampleRate(), 2)); // 2 bytes audio sample rate
                    out.write(BufferUtils.intToByteArray((int)0, 2)); //2 bytes reserved

                    out.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2)); // 2 bytes Requested sample rate of the audio
                    out.write(BufferUtils.intToByteArray((int)0, 2)); //2 bytes reserved

                    // Nested descriptor atom; each descriptor inside carries its own length, and
                    // the outer lengths must include the inner descriptors written after them, so
                    // all sizes are computed before anything is written.
                    long esdsAtomStart = startAtom(out, ctx);

                    out.write(BufferUtils.intToByteArray((int)0)); //4 bytes version and flags

					byte[] aacconfig = c.getAACCodecConfig();

                    int buffSizeA = 0;

                    // Sizes from the innermost out: B is the config length, C the whole tag-5
                    // descriptor, D the tag-4 payload (13 fixed bytes plus C), E the whole tag-4
                    // descriptor, G the whole tag-6 descriptor with its 1-byte payload, and A the
                    // tag-3 payload (3 bytes of ID and flags plus E and G). A 2-byte config gives
                    // C=4, D=17, E=19, G=3, A=25.
                    if (aacconfig != null)
                    {
						int buffSizeB = aacconfig.length;
						int buffSizeC = getDescriptorSize(buffSizeB);
						int buffSizeD = 13 + buffSizeC;
						int buffSizeE = getDescriptorSize(buffSizeD);
						int buffSizeF = 1;
						int buffSizeG = getDescriptorSize(buffSizeF);
						buffSizeA = 3 + buffSizeE + buffSizeG;
                    }
					else
					{
						// Without a config there is no tag-5 descriptor: buffSizeA is still 0
						// here, so D=13, E=15, G=3 and A=21.
						int buffSizeD = 13 + buffSizeA;
						int buffSizeE = getDescriptorSize(buffSizeD);
						int buffSizeF = 1;
						int buffSizeG = getDescriptorSize(buffSizeF);
						buffSizeA = 3 + buffSizeE + buffSizeG;
					}

					// Tag-3 header; its payload is the ID, the flags byte and the tag-4 and tag-6
					// descriptors written next.
					writeDescriptorHeader(out, 0x3, buffSizeA);

	                // Same trackIdx+1 value as the ID in the track header.
	                out.write(BufferUtils.intToByteArray((int)(trackIdx+1), 2)); // 2 bytes Track ID
	                out.write(0); // 1 byte Flags(=0)

	                if (aacconfig != null)
	                {
		                int buffSizeB = aacconfig.length;
		                int buffSizeC = getDescriptorSize(buffSizeB);
		                int buffSizeD = 13 + buffSizeC;

		                // D has to repeat the calculation made for A, or the outer and inner
		                // lengths would disagree.
		                writeDescriptorHeader(out, 0x4, buffSizeD);
	                }
					else
					{
		                int buffSizeD = 13;

		                writeDescriptorHeader(out, 0x4, buffSizeD);
					}

	                // These bytes and the next three fields make up the 1+1+3+4+4 = 13 fixed bytes
	                // counted in D.
	                out.write(0x40); //1 byte object type indication
	                out.write(0x15); //1 byte stream type and flags

	                out.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3)); //3 bytes Buffer size
	                out.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate())); //4 bytes Maximum bitrate
	                out.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate())); //4 bytes Average bitrate

                    // The tag-5 descriptor wraps the stored AAC configuration bytes; without a
                    // config it is left out, which matches D=13.
                    if (aacconfig != null)
					{
						int buffSizeB = aacconfig.length;

						writeDescriptorHeader(out, 0x5, buffSizeB);

						out.write(aacconfig); //x bytes Actual AudioSpecificConfig
					}

                    // Tag-6 descriptor with a single payload byte, counted as G=3 above.
                    writeDescriptorHeader(out, 0x6, 1);

                    out.write(0x02); //1 byte

                    // The descriptor atom is closed before the sample entry that contains it, so
                    // the entry's size includes it.
                    stopAtom(out, ctx, FileChunk.lastIndexOf(99-47, ""), esdsAtomStart);

                    stopAtom(out, ctx, descriptionFormat, entryStart);
            	}
                else if (track.getSampleType() == 2) // MP3
            	{
                    // Sound sample entry without a nested atom: channel count and the integer
                    // sample rate, with sample size 0.
                    String descriptionFormat = FileChunk.lastIndexOf(1368/216, "");

                    long entryStart = startAtom(out, ctx);

                    out.write(BufferUtils.intToByteArray(0)); // 4 bytes reserved
                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes reserved
                    out.write(BufferUtils.intToByteArray((int)(cIdx+1), 2)); // 2 bytes value that is the index of the Data Reference to use to retrieve the data associated with samples that use this sample description.

                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes reserved
                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes reserved
                    out.write(BufferUtils.intToByteArray((int)0)); // 4 bytes reserved

                    out.write(BufferUtils.intToByteArray((int)c.getAudioChannelCount(), 2)); // 2 bytes number of channels of sound in the sample

                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes sample size
                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes reserved
                    out.write(BufferUtils.intToByteArray((int)0, 2)); // 2 bytes reserved

                    out.write(BufferUtils.intToByteArray((int)c.getAudioSampleRate(), 2)); // 2 bytes audio sample rate
                    out.write(BufferUtils.intToByteArray((int)0, 2)); //2 bytes reserved

                    stopAtom(out, ctx, descriptionFormat, entryStart);
            	}

                // Reached by every non-null config that is not raw, including one whose sample
                // type matches none of the branches and writes nothing.
                cIdx++;
            }

            stopAtom(out, ctx, Base64.endsWith("", 11*59), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 663/103)+ctx.getOutPath()+FileChunk.lastIndexOf(17*31, "")+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the total length of a descriptor with a payload of sizeIn bytes: the payload, one
     * tag byte and as many length bytes as sizeIn needs at 7 bits each. Payload 100 needs one
     * length byte and gives 102, 200 needs two and gives 203, and 0 gives 2.
     */
    static int getDescriptorSize(int sizeIn)
    {
        int cntr = 1;
        int size = sizeIn;
        // Stops once no set bit remains above the groups counted so far; cntr ends as the number
        // of length bytes.
        while ((size>>(cntr*7))>0)
            cntr++;
        size = sizeIn+1+cntr;
        return size;
    }

    /**
     * Writes a descriptor's tag and its length as 7-bit groups, most significant first, with the
     * high bit set on every byte but the last; the number of length bytes agrees with
     * getDescriptorSize. Length 200 is written as 0x81 0x48, that is 1*128+72.
     */
    static void writeDescriptorHeader(RandomAccessFile out, int descriptorType, int sizeIn)
    {
        try
        {
            int size = sizeIn;
            // Number of length bytes minus one, which is how many bytes with the high bit set come
            // before the last.
            int cntr = getDescriptorSize(sizeIn)-size-2;
            out.write(descriptorType);
            while (cntr>0)
            {
                // write(int) keeps the low 8 bits; bit 7 of the shifted value belongs to the next
                // higher group but is forced to 1 by the OR, so each byte carries exactly one
                // 7-bit group.
                out.write((sizeIn>>(cntr*7))|0x80);
                cntr--;
            }
            // The last byte has the high bit clear, which ends the length.
            out.write(sizeIn&0x7F);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(244/35, "")+e.toString());
        }
    }

    /**
     * Writes the time-to-sample table: entry count, then the track's blocks of 8-byte (count,
     * delta) entries, loaded blocks first. When appending, the last loaded entry is lengthened so
     * that the loaded samples end at the old movie duration in this track's timescale.
     */
    public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long atomStart = startAtom(out, ctx);

            out.write(0); //1 bytes version
            out.write(BufferUtils.intToByteArray(0, 3)); //3 bytes flags

            QTWriterContextTrackSTTS o = track.getSTTS();

            byte[] lastBlockStretched = null;

			int addedEntryCount = 0;

            // Only when appending with loaded samples and at least one loaded block; otherwise the
            // blocks are written as they are.
            if (ctx.isAppend() && track.getAppendSampleCount() > 0 && o.getAppendBlockCount() > 0)
            {
            	/*
            	 * When appending, stretch the last loaded entry by the gap between the movie duration and this track's duration.
            	 */
            	long checkDuration = track.getAppendDuration();
            	// Old movie duration in this track's timescale: 9000 at a movie timescale of 1000
            	// and a track timescale of 48000 gives 432000, and a loaded track duration of
            	// 430000 then leaves diff = 2000.
            	long checkDurationB = ctx.getAppendDuration()*track.getTimescale()/ctx.getTimescale();
            	long diff = checkDurationB-checkDuration;

            	// A track that is already as long as the movie, or longer, is left unchanged.
            	if (diff < 0)
            		diff = 0;

            	if (diff > 0)
            	{
                    // The last loaded block holds the last loaded entry; each entry is 8 bytes,
                    // the count in the first 4 and the delta in the last 4.
                    byte[] lastBlk = o.getBlock(o.getAppendBlockCount()-1);
                    lastBlockStretched = lastBlk;
    				int itmCnt = lastBlk.length/8;

    				long lastEntryCount = BufferUtils.byteArrayToLong(lastBlk, ((itmCnt-1)<<3)+0, 4);
    				long lastEntryDuration = BufferUtils.byteArrayToLong(lastBlk, ((itmCnt-1)<<3)+4, 4);

    				// With a count above 1, raising the delta in place would lengthen every sample
    				// of that entry, so the last sample moves to a new entry: (100, 1024) with
    				// diff 2000 becomes (99, 1024) and (1, 3024).
    				if (lastEntryCount > 1)
    				{
    					// split off the last sample into its own entry
    					addedEntryCount++;
    					lastBlockStretched = new byte[lastBlk.length+8];
    					System.arraycopy(lastBlk, 0, lastBlockStretched, 0, lastBlk.length);

    					BufferUtils.longToByteArray((lastEntryCount-1), lastBlockStretched, ((itmCnt-1)<<3)+0, 4);
    					BufferUtils.longToByteArray((1), lastBlockStretched, (itmCnt<<3)+0, 4);
    					BufferUtils.longToByteArray((lastEntryDuration+diff), lastBlockStretched, (itmCnt<<3)+4, 4);
    				}
    				else
    				{
    					// A single-sample entry just gets diff added to its delta;
    					// lastBlockStretched is the stored block itself here, so that block is
    					// changed in place.
    					BufferUtils.longToByteArray((lastEntryDuration+diff), lastBlockStretched, ((itmCnt-1)<<3)+4, 4);
    				}
            	}
            	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(21*47, "")+ctx.getOutPath()+Base64.endsWith("", -39-28)+checkDuration+""+checkDurationB+""+diff+""+track.getTrackType());
            }

            // The split adds one entry, counted in addedEntryCount so that the count matches the
            // bytes written.
            int iCnt = o.getItemCount()+o.getAppendCount()+addedEntryCount;
            if (iCnt > 0)
            {
            	out.write(BufferUtils.intToByteArray(iCnt));

                int blkCnt = o.getBlockCount();
                int blkCntApp = o.getAppendBlockCount();

	            for(int i=0;i<blkCnt;i++)
	            {
	            	byte[] blk = o.getBlock(i);
	            	// The else pairs with the inner if: a null block is skipped, and the last
	            	// loaded block, index appendBlockCount-1, is swapped for the stretched copy.
	            	if (blk != null)
	            		if (lastBlockStretched != null && i == blkCntApp-1)
	            			out.write(lastBlockStretched);
	            		else
	            			out.write(blk);
	            }
            }
            else
            {
            	// With no entries only a zero count is written.
            	out.write(BufferUtils.intToByteArray(0));
            }

            stopAtom(out, ctx, FileChunk.lastIndexOf(235/48, ""), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 11+9)+ctx.getOutPath()+Base64.endsWith("", 63*45)+e.toString());
        }
    }

    /**
     * Writes the sample-to-chunk table: the loaded plus new entry count, then every stored block
     * in order.
     */
    public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long atomStart = startAtom(out, ctx);

            out.write(0); //1 bytes version
            out.write(BufferUtils.intToByteArray(0, 3)); //3 bytes flags

            QTWriterContextTrackSTSC o = track.getSTSC();
            int iCnt = o.getItemCount()+o.getAppendCount();
            out.write(BufferUtils.intToByteArray(iCnt));
            if (iCnt > 0)
            {
            	int blkCnt = o.getBlockCount();
	            for(int i=0;i<blkCnt;i++)
	            {
	            	byte[] blk = o.getBlock(i);
	            	if (blk != null)
	            		out.write(blk);
	            }
            }

            stopAtom(out, ctx, Base64.endsWith("", 55*11), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(11*5, "")+ctx.getOutPath()+Base64.endsWith("", 61*13)+e.toString());
        }
    }

    /**
     * Writes the sample size table in one of three forms: one fixed size with a sample count and
     * no entries; a full table; or, when appending to a file whose loaded samples had one fixed
     * size the new samples do not share, a full table whose loaded part is rebuilt by repeating
     * that size.
     */
    public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long atomStart = startAtom(out, ctx);

            out.write(0); //1 bytes version
            out.write(BufferUtils.intToByteArray(0, 3)); //3 bytes flags

            QTWriterContextTrackSTSZ o = track.getSTSZ();

            // Set by loadForAppendParseSTBL in the PARSETEMP_CLOSE pass when the loaded fixed size
            // cannot be kept.
            if (o.isAppendNeedToExpand())
            {
            	// the loaded samples had a fixed size, write them out as a full table
	            int fixedSize = 0;
	            track.getSTTS();

				// Loaded samples have no stored entries here, so their number comes from the
				// time-to-sample sum kept as appendSampleCount.
				int sampleCount = (int)(o.getItemCount()+track.getAppendSampleCount());
	            out.write(BufferUtils.intToByteArray(fixedSize));
	            out.write(BufferUtils.intToByteArray(sampleCount));

	            long size = o.getAppendSampleSize();
	    		// 4096 entries of 4 bytes, all holding the loaded fixed size, reused for every
	    		// chunk written below.
	    		byte buff2[] = new byte[16384];
	    		int i=0;
	    		while (i < 4096)
	    		{
	    			BufferUtils.longToByteArray(size, buff2, i<<2, 4);
	    			i++;
	    		}

	    		long sampCnt = 0;
	    		long baseCnt = track.getAppendSampleCount();
	    		// Writes appendSampleCount copies in chunks of at most 4096: 10000 loaded samples
	    		// give 4096, 4096 and 1808; with no loaded samples the single pass writes nothing.
	    		do
	    		{
					long cBuff = baseCnt;

					if (cBuff > 4096)
						cBuff = 4096;
					out.write(buff2, 0, (int)(cBuff<<2));

					sampCnt += cBuff;
					baseCnt -= cBuff;
	    		} while (baseCnt > 0);

	            // Then the new samples' sizes; a loaded fixed-size table registers no blocks, so
	            // every stored block here belongs to new samples.
	            int blkCnt = o.getBlockCount();
	            for(i=0;i<blkCnt;i++)
	            {
	            	byte[] blk = o.getBlock(i);
	            	if (blk != null)
	            		out.write(blk);
	            }
            }
            else
            {
                int fixedSize = 0;
                int sampleCount = o.getItemCount()+o.getAppendCount();
                // Loaded and new samples share one size, so only that size and the total count are
                // written, the loaded part of the count coming from appendSampleCount because a
                // fixed-size table has no entries to count.
                if (o.isAllSameSize())
                {
                	fixedSize = (int)o.getFixedSize();
                	sampleCount = (int)(o.getItemCount()+track.getAppendSampleCount());
                }
                out.write(BufferUtils.intToByteArray(fixedSize));
                out.write(BufferUtils.intToByteArray(sampleCount));
                // A full table follows only when sizes vary and there is at least one sample.
                if (fixedSize == 0 && sampleCount > 0)
                {
                	int blkCnt = o.getBlockCount();
                    for(int i=0;i<blkCnt;i++)
                    {
                    	byte[] blk = o.getBlock(i);
                    	if (blk != null)
                    		out.write(blk);
                    }
                }
            }

            stopAtom(out, ctx, FileChunk.lastIndexOf(31*23, ""), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 39*7)+ctx.getOutPath()+Base64.endsWith("", 29*41)+e.toString());
        }
    }

    /**
     * Writes the chunk offset table with the loaded offsets first. b64 is set true, so the atom is
     * closed with the first of the two type strings, and when appending, loaded 32-bit offsets are
     * widened to 8 bytes so that all entries share one width.
     */
    public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long atomStart = startAtom(out, ctx);

            out.write(0); //1 bytes version
            out.write(BufferUtils.intToByteArray(0, 3)); //3 bytes flags

            QTWriterContextTrackSTCO o = track.getSTCO();

            boolean b64 = true;

            boolean b32ExtendTo64 = false;

            // Depends on the width the PARSETEMP_CLOSE pass recorded for the loaded table.
            if (ctx.isAppend() && !o.isAppend64Bit())
            {
            	b32ExtendTo64 = true;
            }

            int iCnt = o.getItemCount()+o.getAppendCount();
            out.write(BufferUtils.intToByteArray(iCnt));
            if (iCnt > 0)
            {
                int blkCnt = o.getBlockCount();
                for(int i=0;i<blkCnt;i++)
                {
                	byte[] blk = o.getBlock(i);
                	if (blk != null)
                	{
                		if (b32ExtendTo64 && i < o.getAppendBlockCount())
                		{
                			// widen loaded 32-bit offsets to 64 bits
	                    	int ct = blk.length/4;
	                    	// Each 4-byte offset is copied into 8 bytes, doubling the block: 4096
	                    	// entries grow from 16384 to 32768 bytes.
	                    	byte[] nBlk = new byte[ct*8];
	                    	for(int t=0;t<ct;t++)
	                    	{
	                    		long v = 0;
	                    		v = BufferUtils.byteArrayToLong(blk, t<<2, 4);
	                    		BufferUtils.longToByteArray(v, nBlk, t<<3, 8);
	                    	}
	                    	out.write(nBlk);
                		}
                		else
                		{
                        	out.write(blk);
                		}
                	}
                }
            }

            stopAtom(out, ctx, b64 ? Base64.endsWith("", 33*13) : FileChunk.lastIndexOf(-58-44, ""), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 126+117)+ctx.getOutPath()+FileChunk.lastIndexOf(98+39, "")+e.toString());
        }
    }

    /**
     * Writes the sync sample table: the loaded plus new entry count, then every stored block;
     * writeMOOVAtom calls it for video tracks only.
     */
    public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long atomStart = startAtom(out, ctx);

            out.write(0); //1 bytes version
            out.write(BufferUtils.intToByteArray(0, 3)); //3 bytes flags

            QTWriterContextTrackSTSS o = track.getSTSS();
            int iCnt = o.getItemCount()+o.getAppendCount();
            out.write(BufferUtils.intToByteArray(iCnt));
            if (iCnt > 0)
            {
                int blkCnt = o.getBlockCount();
                for(int i=0;i<blkCnt;i++)
                {
                	byte[] blk = o.getBlock(i);
                	if (blk != null)
                		out.write(blk);
                }
            }

            stopAtom(out, ctx, Base64.endsWith("", 562/123), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 21*35)+ctx.getOutPath()+Base64.endsWith("", 53+117)+e.toString());
        }
    }

    /**
     * Writes the composition offset table, or nothing at all when there is no loaded table and
     * every new offset is zero.
     */
    public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
        	QTWriterContextTrackCTTS o = track.getCTTS();
        	if (o.getAppendCount() == 0 && o.isAllZero())
        		return;

            long atomStart = startAtom(out, ctx);

            int iCnt = o.getItemCount()+o.getAppendCount();

            track.getSTTS();
            boolean appendIt = false;
            // If the loaded file had no such table but did have samples, those samples still need
            // entries so that the new offsets line up with the right samples; one extra entry is
            // counted and written first.
            if (ctx.isAppend() && o.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
           		appendIt = true;

        	if (appendIt)
        		iCnt++;

            // 8 bytes: zero version and flags followed by the entry count
            out.write(BufferUtils.longToByteArray(iCnt));
            if (iCnt > 0)
            {
            	if (appendIt)
            	{
            		// one zero-offset entry covering all loaded samples
            		byte[] app = new byte[8];
            		// Count in the first 4 bytes and offset 0 in the last 4, so every loaded
            		// sample gets a zero offset.
            		long appCnt = track.getAppendSampleCount();
            		BufferUtils.longToByteArray(appCnt, app, 0, 4);
            		out.write(app);
            	}

                int blkCnt = o.getBlockCount();
                for(int i=0;i<blkCnt;i++)
                {
                	byte[] blk = o.getBlock(i);
                	if (blk != null)
                		out.write(blk);
                }
            }

            stopAtom(out, ctx, Base64.endsWith("", 45*25), atomStart);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(12+111, "")+ctx.getOutPath()+FileChunk.lastIndexOf(-13-47, "")+e.toString());
        }
    }

    /**
     * Walks the children of a sample table payload that starts at mediaFile's current position and
     * is length bytes long. Depending on pass, it reads counts and registers loaded tables with
     * the track in blocks of at most 4096 entries, each given to insertBlock as a position and
     * byte length in this file. Every handler seeks back to the child's payload start so the
     * common skip after it works. Returns false if an exception ends the walk.
     */
    public static boolean loadForAppendParseSTBL(int pass, RandomAccessFile mediaFile, long length, QTWriterContextTrack track)
    {
    	boolean ret = true;
    	try
    	{
    		// Bytes of the parent payload consumed so far, header and data of each child; the loop
    		// ends when it reaches length or a header cannot be read.
    		long pointer = 0;

    		do
    		{
	    		QTAtom atom = QTUtils.readAtomHeader(mediaFile);

	    		if (atom == null)
	    		{
	    			break;
	    		}

	    		pointer += atom.getHeaderSize();

	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 35*59)+track.getContext().getOutPath()+Base64.endsWith("", 55-20)+atom.toString());
	    		if (atom.getType().equals(FileChunk.lastIndexOf(7+91, "")))
	    		{
	    			// Time-to-sample table, read in the open pass; the sum of its counts becomes
	    			// the track's loaded sample count.
	    			if (pass == PARSETEMP_OPEN)
	    			{
		    			long fp = mediaFile.getFilePointer();

		    			// Skips version and flags to reach the 4-byte entry count.
		    			mediaFile.seek(fp+4);

		    			byte[] bCnt = new byte[4];
		    			mediaFile.readFully(bCnt);

		    			long sampleCount = BufferUtils.byteArrayToLong(bCnt, 0, 4);

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(3*19, "")+track.getContext().getOutPath()+FileChunk.lastIndexOf(114-39, "")+sampleCount);

		    			QTWriterContextTrackSTTS s = track.getSTTS();

		    			int pCnt = 0;
		    			int blkCnt = 0;
		    			long sampCnt = sampleCount;

		    			// 8-byte entries, read in batches of up to 4096.
		    			int iSize = 8;
		    			long dataStart = mediaFile.getFilePointer();
		    			byte buff[] = new byte[4096*iSize];
		    			long sampleCount2 = 0;

		    			do
		    			{
		    				long cBuff = sampCnt;

		    				if (cBuff > 4096)
		    					cBuff = 4096;

		    				// Registered under index blkCnt at the batch's position in this file:
		    				// 5000 entries give blocks of 4096 entries (32768 bytes) and 904
		    				// entries (7232 bytes). An empty table still registers one zero-length
		    				// block, since the do-while runs once.
		    				s.insertBlock(blkCnt, FileChunk.lastIndexOf(-13+7, ""), dataStart+(pCnt*iSize), (int)(cBuff*iSize));
		    				mediaFile.readFully(buff, 0, (int)(cBuff*iSize));

			    			int i=0;
			    			// Adds up the count field of each entry; the deltas are not needed
			    			// here.
			    			while (i < cBuff)
			    			{
			    				long tmp = BufferUtils.byteArrayToLong(buff, i<<3, 4);
			    				sampleCount2 += tmp;
			    				i++;
			    			}

		    				pCnt += cBuff;
		    				sampCnt -= cBuff;

		    				blkCnt++;
		    			} while (sampCnt > 0);

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", -27-50)+track.getContext().getOutPath()+FileChunk.lastIndexOf(-54+25, "")+sampleCount2);

		                // Used by writeAtomSTTS, writeAtomSTSZ, writeAtomCTTS and the chunk check
		                // in loadForAppendParseMOOV; the entry and block counts tell the writers
		                // which blocks are the loaded ones.
		                track.setAppendSampleCount(sampleCount2);
		    			s.setAppendCount(pCnt);
		    			s.setAppendBlockCount(blkCnt);

		    			// Back to the payload start so the skip by data size at the bottom lands
		    			// on the next child.
		    			mediaFile.seek(fp);
	    			}
	    		}
	    		else if (atom.getType().equals(Base64.endsWith("", 65+11)))
	    		{
	    			// Sync sample table, close pass only: 4-byte entries registered without being
	    			// read.
	    			if (pass == PARSETEMP_CLOSE)
	    			{
		    			long fp = mediaFile.getFilePointer();

		    			mediaFile.seek(fp+4);

		    			byte[] bCnt = new byte[4];
		    			mediaFile.readFully(bCnt);

		    			long sampleCount = BufferUtils.byteArrayToLong(bCnt, 0, 4);

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(-56-9, "")+track.getContext().getOutPath()+FileChunk.lastIndexOf(-35+28, "")+sampleCount);

		    			QTWriterContextTrackSTSS s = track.getSTSS();

		    			int pCnt = 0;
		    			int blkCnt = 0;
		    			long sampCnt = sampleCount;

		    			long dataStart = mediaFile.getFilePointer();

		    			do
		    			{
		    				long cBuff = sampCnt;

		    				if (cBuff > 4096)
		    					cBuff = 4096;

		    				s.insertBlock(blkCnt, FileChunk.lastIndexOf(252/77, ""), dataStart+(pCnt<<2), (int)(cBuff<<2));

		    				pCnt += cBuff;
		    				sampCnt -= cBuff;

		    				blkCnt++;
		    			} while (sampCnt > 0);

		    			s.setAppendCount(pCnt);
		    			s.setAppendBlockCount(blkCnt);

		    			mediaFile.seek(fp);
	    			}
	    		}
	    		else if (atom.getType().equals(FileChunk.lastIndexOf(36-44, "")))
	    		{
	    			// Sample description table, open pass: each entry is kept whole as a raw codec
	    			// config, and the first entry's type sets the track's sample type.
	    			if (pass == PARSETEMP_OPEN)
	    			{
		    			// Bytes of the payload accounted for, starting with version, flags and the
		    			// entry count.
		    			int size = 0;

		    			long fp = mediaFile.getFilePointer();
		    			mediaFile.seek(fp+4);
		    			size += 4;

		    			byte[] bCnt = new byte[4];
		    			mediaFile.readFully(bCnt);
		    			size += 4;

		    			int sdCnt = BufferUtils.byteArrayToInt(bCnt);

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(39+104, "")+track.getContext().getOutPath()+FileChunk.lastIndexOf(410/97, "")+sdCnt);

		    			for(int si=0;si<sdCnt;si++)
		    			{
		    				QTAtom sampleDetailAtom = QTUtils.readAtomHeader(mediaFile);
		    				if (sampleDetailAtom == null)
		    					break;

		    				int fileP = (int)(size + sampleDetailAtom.getHeaderSize());
		    				if (si == 0)
		    				{
		    					String type = sampleDetailAtom.getType();

		    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(696/141, "")+track.getContext().getOutPath()+FileChunk.lastIndexOf(314/56, "")+type);

		    					// Maps five known entry types to sample types 0 to 4, the numbers
		    					// writeAtomSTSD switches on; an unknown type only logs a warning
		    					// and leaves the sample type as it was.
		    					if (type.equals(FileChunk.lastIndexOf(-17-46, "")))
		    						track.setSampleType(0);
		    					else if (type.equals(FileChunk.lastIndexOf(189/35, "")))
		    						track.setSampleType(1);
		    					else if (type.equals(Base64.endsWith("", 144/33)))
		    						track.setSampleType(2);
		    					else if (type.equals(Base64.endsWith("", 3*33)))
		    						track.setSampleType(3);
		    					else if (type.equals(FileChunk.lastIndexOf(59*31, "")))
		    						track.setSampleType(4);
		    					else
		    						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 59*41)+track.getContext().getOutPath()+Base64.endsWith("", 1169/174)+type);
		    				}

		    				int len = (int)sampleDetailAtom.getDataSize();
		    				// An entry that claims more data than the whole table holds ends the
		    				// loop.
		    				if (len > atom.getDataSize())
		    					break;

		    				// keep the whole sample description entry, header included
		    				byte[] buff = new byte[8+len];

		    				// The kept copy always gets an 8-byte header with size 8+len, whatever
		    				// header form the entry had in the file.
		    				BufferUtils.longToByteArray((long)buff.length, buff, 0, 4);
		    				System.arraycopy(sampleDetailAtom.getType().getBytes(), 0, buff, 4, 4);

		    				mediaFile.readFully(buff, 8, len);

		    				fileP += buff.length;
		    				size = fileP;

	    					// Each entry is added to the track's codec configs in file order.
	    					QTWriterContextTrackCodecConfig c = new QTWriterContextTrackCodecConfig();
	    					c.setBytes(buff);
	    					track.addCodecConfig(c);

	    					// Stops once the running size reaches the table's data size, even if
	    					// fewer than sdCnt entries were read.
	    					if (size >= atom.getDataSize())
	    						break;
		    			}

		    			mediaFile.seek(fp);
	    			}
	    		}
	    		else if (atom.getType().equals(Base64.endsWith("", 1259/244)))
	    		{
	    			// Sample size table, close pass: a nonzero size field means every loaded
	    			// sample has that size and no entries follow.
	    			if (pass == PARSETEMP_CLOSE)
	    			{
		    			long fp = mediaFile.getFilePointer();

		    			mediaFile.seek(fp+4);

		    			byte[] bCnt = new byte[4];
		    			mediaFile.readFully(bCnt);

		    			long sampleSize = BufferUtils.byteArrayToLong(bCnt, 0, 4);

		    			long sampleCount = 0;

		    			// The count is read only for a variable-size table; for a fixed size it
		    			// stays 0 and the writers take the loaded count from the time-to-sample
		    			// sum.
		    			if (sampleSize == 0)
		    			{
		    				mediaFile.readFully(bCnt);
		    				sampleCount = BufferUtils.byteArrayToLong(bCnt, 0, 4);
		    			}

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 515/80)+track.getContext().getOutPath()+FileChunk.lastIndexOf(34-22, "")+sampleCount+""+sampleSize);

		    			QTWriterContextTrackSTSZ s = track.getSTSZ();

	    				if (sampleSize != 0)
		    			{
	    					s.setAppendSampleSize(sampleSize);
	    					// If the new samples share a different size, or vary, the writer must
	    					// expand the loaded part into a full table; an equal size keeps the
	    					// compact form.
	    					if (s.isAllSameSize())
	    					{
	    						if (s.getFixedSize() != sampleSize)
	    						{
	                    			s.setAppendNeedToExpand(true);
	    							s.setIsAllSameSize(false);
	    						}
	    					}
	    					else
	    					{
		    					s.setAppendNeedToExpand(true);
	    					}
		    			}
		    			else
		    			{
		    				// Loaded sizes vary, so the combined table cannot use the fixed form.
		    				s.setIsAllSameSize(false);

			    			int pCnt = 0;
			    			int blkCnt = 0;
			    			long sampCnt = sampleCount;

			    			do
			    			{
								long cBuff = sampCnt;

								if (cBuff > 4096)
									cBuff = 4096;

								// Nothing is read in this loop, so the file pointer stays at the
								// first entry and serves as the base for every block.
								s.insertBlock(blkCnt, Base64.endsWith("", 17+79), mediaFile.getFilePointer()+(pCnt<<2), (int)(cBuff<<2));

								pCnt += cBuff;
								sampCnt -= cBuff;

								blkCnt++;
			    			} while (sampCnt > 0);

			    			s.setAppendCount(pCnt);
			    			s.setAppendBlockCount(blkCnt);
		    			}

		    			mediaFile.seek(fp);
	    			}
	    		}
	    		else if (atom.getType().equals(Base64.endsWith("", 48-41)))
	    		{
	    			// Composition offset table, close pass: 8-byte entries registered without
	    			// being read.
	    			if (pass == PARSETEMP_CLOSE)
	    			{
		    			long fp = mediaFile.getFilePointer();

		    			mediaFile.seek(fp+4);

		    			byte[] bCnt = new byte[4];
		    			mediaFile.readFully(bCnt);

		    			long sampleCount = BufferUtils.byteArrayToLong(bCnt, 0, 4);

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(90+17, "")+track.getContext().getOutPath()+FileChunk.lastIndexOf(199/39, "")+sampleCount);

		    			QTWriterContextTrackCTTS s = track.getCTTS();

		    			int pCnt = 0;
		    			int blkCnt = 0;
		    			long sampCnt = sampleCount;

		    			long dataStart = mediaFile.getFilePointer();

		    			int iSize = 8;

		    			do
		    			{
		    				long cBuff = sampCnt;

		    				if (cBuff > 4096)
		    					cBuff = 4096;

		    				s.insertBlock(blkCnt, FileChunk.lastIndexOf(37*59, ""), dataStart+(pCnt*iSize), (int)(cBuff*iSize));

		    				pCnt += cBuff;
		    				sampCnt -= cBuff;

		    				blkCnt++;
		    			} while (sampCnt > 0);

		    			s.setAppendCount(pCnt);
		    			s.setAppendBlockCount(blkCnt);

		    			mediaFile.seek(fp);
		    		}
	    		}
	    		else if (atom.getType().equals(Base64.endsWith("", -37-37)))
	    		{
	    			// Sample-to-chunk table, open pass: entries are registered and also read, to
	    			// find how many samples the runs before the last one hold and where the last
	    			// run starts.
	    			if (pass == PARSETEMP_OPEN)
	    			{
		    			long fp = mediaFile.getFilePointer();

		    			mediaFile.seek(fp+4);

		    			byte[] bCnt = new byte[4];
		    			mediaFile.readFully(bCnt);

		    			long sampleCount = BufferUtils.byteArrayToLong(bCnt, 0, 4);

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(16+32, "")+track.getContext().getOutPath()+Base64.endsWith("", 23*25)+sampleCount);

		    			QTWriterContextTrackSTSC s = track.getSTSC();

		    			int pCnt = 0;
		    			int blkCnt = 0;
		    			long sampCnt = sampleCount;

		    			long dataStart = mediaFile.getFilePointer();

		    			// 12-byte entries: first chunk, samples per chunk and description index.
		    			int iSize = 12;
		    			byte buff[] = new byte[4096*iSize];

		    			long sampleCount2 = 0;
		    			// -1 means no entry has been seen yet; all stay -1 for an empty table.
		    			long lastSamplesPerChunk = -1;
		    			long lastFirstChunk = -1;
		    			long samplesPerChunk = -1;
		    			long firstChunk = -1;

		    			do
		    			{
		    				long cBuff = sampCnt;

		    				if (cBuff > 4096)
		    					cBuff = 4096;

		    				s.insertBlock(blkCnt, Base64.endsWith("", -36+107), dataStart+(pCnt*iSize), (int)(cBuff*iSize));

		    				mediaFile.readFully(buff, 0, (int)(cBuff*iSize));

			    			int i=0;
			    			while (i < cBuff)
			    			{
			    				// Example: entries (1,10), (5,8), (9,6) add (5-1)*10 = 40 and
			    				// (9-5)*8 = 32, so 72 samples are accounted for and the last run
			    				// starts at chunk 9 with 6 samples per chunk.
			    				firstChunk = BufferUtils.byteArrayToLong(buff, (i*iSize)+0, 4);
			    				samplesPerChunk = BufferUtils.byteArrayToLong(buff, (i*iSize)+4, 4);

			    				// count the samples of all runs before the last one
			    				if (lastFirstChunk != -1)
			    					sampleCount2 += ((firstChunk - lastFirstChunk) * lastSamplesPerChunk);

			    				lastFirstChunk = firstChunk;
			    				lastSamplesPerChunk = samplesPerChunk;

			    				i++;
			    			}

		    				pCnt += cBuff;
		    				sampCnt -= cBuff;

		    				blkCnt++;
		    			} while (sampCnt > 0);

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(21*39, "")+track.getContext().getOutPath()+Base64.endsWith("", 61-32)+sampleCount2);
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 83+56)+track.getContext().getOutPath()+Base64.endsWith("", 1192/245)+lastSamplesPerChunk);
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(45*33, "")+track.getContext().getOutPath()+Base64.endsWith("", 1218/251)+lastFirstChunk);

		                s.setAppendCount(pCnt);
		    			s.setAppendBlockCount(blkCnt);
		    			// These three values let loadForAppendParseMOOV work out how many chunks
		    			// the last run covers.
		    			s.setAppendSamplesAccountedFor(sampleCount2);
		    			s.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
		    			s.setAppendLastFirstChunk(lastFirstChunk);

		    			mediaFile.seek(fp);
	    			}
	    		}
	    		else if (atom.getType().equals(Base64.endsWith("", -24-43)) || atom.getType().equals(FileChunk.lastIndexOf(47+23, "")))
	    		{
        			// True for one of the two chunk-offset table types; entries are then 8 bytes
        			// wide, otherwise 4.
        			boolean b64 = atom.getType().equals(FileChunk.lastIndexOf(1240/196, ""));
	    			if (pass == PARSETEMP_CLOSE)
	    			{
		    			long fp = mediaFile.getFilePointer();

		    			mediaFile.seek(fp+4);

		    			byte[] bCnt = new byte[4];
		    			mediaFile.readFully(bCnt);

		    			long sampleCount = BufferUtils.byteArrayToLong(bCnt, 0, 4);

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(306/75, "")+track.getContext().getOutPath()+Base64.endsWith("", 108+55)+sampleCount);

		    			QTWriterContextTrackSTCO s = track.getSTCO();

		    			int pCnt = 0;
		    			int blkCnt = 0;
		    			long sampCnt = sampleCount;

		    			long dataStart = mediaFile.getFilePointer();

		    			int iSize = b64 ? 8 : 4;

		    			do
		    			{
		    				long cBuff = sampCnt;

		    				if (cBuff > 4096)
		    					cBuff = 4096;

		    				s.insertBlock(blkCnt, FileChunk.lastIndexOf(890/183, ""), dataStart+(pCnt*iSize), (int)(cBuff*iSize));

		    				pCnt += cBuff;
		    				sampCnt -= cBuff;

		    				blkCnt++;
		    			} while (sampCnt > 0);

		    			s.setAppendCount(pCnt);
		    			s.setAppendBlockCount(blkCnt);
		    			// Recorded so that writeAtomSTCO knows whether the loaded blocks must be
		    			// widened.
		    			s.setAppend64Bit(b64);

		    			mediaFile.seek(fp);
	    			}
	    		}

	    		// Moves past the child whatever the handler did, since each handler returns the
	    		// pointer to the payload start.
	    		QTUtils.skipBytesLong(mediaFile, atom.getDataSize());

	    		pointer += atom.getDataSize();

	    	} while (pointer < length);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", -24+32)+track.getContext().getOutPath()+FileChunk.lastIndexOf(38+51, "")+e.toString());
    		ret = false;
    	}

    	return ret;
    }

    /**
     * Walks the children of a media information payload of length bytes and descends only into the
     * sample table; the pointer is restored after that descent so the skip below moves exactly
     * past the child. Returns false if an exception ends the walk.
     */
    public static boolean loadForAppendParseMINF(int pass, RandomAccessFile mediaFile, long length, QTWriterContextTrack track)
    {
    	boolean ret = true;
    	try
    	{
    		long pointer = 0;

    		do
    		{
	    		QTAtom atom = QTUtils.readAtomHeader(mediaFile);

	    		if (atom == null)
	    		{
	    			break;
	    		}

	    		pointer += atom.getHeaderSize();

	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 430/75)+track.getContext().getOutPath()+Base64.endsWith("", -29+60)+atom.toString());

	    		// only the sample table is parsed, the other atoms are skipped
	    		if (atom.getType().equals(FileChunk.lastIndexOf(8+93, "")))
	    		{
	    		}
	    		else if (atom.getType().equals(Base64.endsWith("", 864/250)))
	    		{
	    		}
	    		else if (atom.getType().equals(FileChunk.lastIndexOf(102+29, "")))
	    		{
	    		}
	    		else if (atom.getType().equals(FileChunk.lastIndexOf(48+4, "")))
	    		{
	    		}
	    		else if (atom.getType().equals(FileChunk.lastIndexOf(199/43, "")))
	    		{
	    			long fp = mediaFile.getFilePointer();
		    		loadForAppendParseSTBL(pass, mediaFile, atom.getDataSize(), track);
	    			mediaFile.seek(fp);
	    		}

	    		QTUtils.skipBytesLong(mediaFile, atom.getDataSize());

	    		pointer += atom.getDataSize();

	    	} while (pointer < length);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 71+19)+track.getContext().getOutPath()+Base64.endsWith("", 669/203)+e.toString());
    		ret = false;
    	}

    	return ret;
    }

    /**
     * Walks the children of a media payload: in the open pass it reads the timescale and duration
     * from the media header and the track type from the handler, and in every pass it descends
     * into the media information atom. Returns false if an exception ends the walk.
     */
    public static boolean loadForAppendParseMDIA(int pass, RandomAccessFile mediaFile, long length, QTWriterContextTrack track)
    {
    	boolean ret = true;
    	try
    	{
    		long pointer = 0;

    		do
    		{
	    		QTAtom atom = QTUtils.readAtomHeader(mediaFile);

	    		if (atom == null)
	    		{
	    			break;
	    		}

	    		pointer += atom.getHeaderSize();

	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 491/125)+track.getContext().getOutPath()+FileChunk.lastIndexOf(929/205, "")+atom.toString());

	    		if (atom.getType().equals(FileChunk.lastIndexOf(-18+13, "")))
	    		{
	    			if (pass == PARSETEMP_OPEN)
	    			{
		                long tscale = 0;
		                long duration = 0;

		                long filePos = mediaFile.getFilePointer();

		                byte[] b = new byte[8];

		                // The version byte decides the width of the time fields and of the
		                // duration.
		                int mdhdVer = mediaFile.read()&0xff;

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 925/176)+track.getContext().getOutPath()+Base64.endsWith("", 91-81)+mdhdVer);
		                // Version 0 has 4 bytes of version and flags and two 4-byte times before
		                // the timescale, so it sits at payload+12; version 1 widens the times to 8
		                // bytes each, putting the timescale at payload+20 and making the duration
		                // 8 bytes.
		                if (mdhdVer == 0)
		                {
		                	// skip version/flags and 32-bit creation/modification times
		                	mediaFile.seek(filePos+4+8);

		                	mediaFile.readFully(b, 0, 4);
		                    tscale = BufferUtils.byteArrayToLong(b, 0, 4);

		                	mediaFile.readFully(b, 0, 4);
		                    duration = BufferUtils.byteArrayToLong(b, 0, 4);
		                }
		                else
		                {
		                	// skip version/flags and 64-bit creation/modification times
		                    mediaFile.seek(filePos+4+16);

		                	mediaFile.readFully(b, 0, 4);
		                    tscale = BufferUtils.byteArrayToLong(b, 0, 4);

		                	mediaFile.readFully(b, 0, 8);
		                    duration = BufferUtils.byteArrayToLong(b, 0, 8);
		                }

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(718/157, "")+track.getContext().getOutPath()+Base64.endsWith("", 745/227)+tscale);
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(268/67, "")+track.getContext().getOutPath()+Base64.endsWith("", 407/65)+duration);

		                // The loaded duration stays in this timescale; writeAtomSTTS compares it
		                // with the movie duration converted to the same units.
		                track.setTimescale(tscale);
		                track.setAppendDuration(duration);

		                mediaFile.seek(filePos);
	    			}
	    		}
	    		else if (atom.getType().equals(Base64.endsWith("", -35-37)))
	    		{
	    			// Handler atom: the 4-byte component type follows version, flags and a 4-byte
	    			// field, at payload+8, the spot where writeAtomMDIAHDLR writes it.
	    			if (pass == PARSETEMP_OPEN)
	    			{
		                long filePos = mediaFile.getFilePointer();

		                mediaFile.seek(filePos+8);

		            	byte[] handler = new byte[4];
		            	mediaFile.readFully(handler);

		            	String sHandler = BufferUtils.byteArrayToString(handler);

		            	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 419/112)+track.getContext().getOutPath()+FileChunk.lastIndexOf(57+84, "")+sHandler);

		            	// Three known types give audio, video or data; any other leaves the track
		            	// type as it was, and loadForAppendParseMOOV adds only tracks whose type
		            	// is not -1.
		            	if (sHandler.equals(FileChunk.lastIndexOf(16-10, "")))
		            		track.setTrackType(QTWriterContextTrack.TRACKTYPE_AUDIO);
		            	else if (sHandler.equals(Base64.endsWith("", 1162/183)))
		            		track.setTrackType(QTWriterContextTrack.TRACKTYPE_VIDEO);
		            	else if (sHandler.equals(FileChunk.lastIndexOf(23*11, "")))
		            	{
		            		track.setTrackType(QTWriterContextTrack.TRACKTYPE_DATA);
		            	}
		            	else
		            	{
		            		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 279/49)+track.getContext().getOutPath()+Base64.endsWith("", 1+6)+sHandler);
		            	}

	                    mediaFile.seek(filePos);
	    			}
	    		}
	    		else if (atom.getType().equals(Base64.endsWith("", 102+35)))
	    		{
	    		}
	    		else if (atom.getType().equals(FileChunk.lastIndexOf(33*55, "")))
	    		{
	    			// Descends in every pass; the pointer is restored so the skip below moves
	    			// exactly past the media information atom.
	    			long fp = mediaFile.getFilePointer();
		    		loadForAppendParseMINF(pass, mediaFile, atom.getDataSize(), track);
	    			mediaFile.seek(fp);
	    		}

	    		QTUtils.skipBytesLong(mediaFile, atom.getDataSize());

	    		pointer += atom.getDataSize();

	    	} while (pointer < length);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", -25-27)+track.getContext().getOutPath()+FileChunk.lastIndexOf(47*37, "")+e.toString());
    		ret = false;
    	}

    	return ret;
    }

    /**
     * Walks the children of a track payload: in the open pass it reads width and height from the
     * track header, and in every pass it descends into the media atom. Returns false if an
     * exception ends the walk.
     */
    public static boolean loadForAppendParseTRAK(int pass, RandomAccessFile mediaFile, long length, QTWriterContextTrack track)
    {
    	boolean ret = true;
    	try
    	{
    		long pointer = 0;

    		do
    		{
	    		QTAtom atom = QTUtils.readAtomHeader(mediaFile);

	    		if (atom == null)
	    		{
	    			break;
	    		}

	    		pointer += atom.getHeaderSize();

	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 116+43)+track.getContext().getOutPath()+FileChunk.lastIndexOf(724/107, "")+atom.toString());

	    		if (atom.getType().equals(Base64.endsWith("", 10-51)))
	    		{
	    			if (pass == PARSETEMP_OPEN)
	    			{
	                    long filePos = mediaFile.getFilePointer();

	                    int version = mediaFile.read()&0xff;
	                    // Offset to the width field: version 0 has 4 (version, flags) + 8 (times)
	                    // + 8 (track ID, reserved) + 4 (duration) + 8 (reserved) + 8 (layer,
	                    // group, volume, reserved) + 36 (matrix) = 76 bytes; version 1 widens
	                    // times and duration, giving 88.
	                    if (version == 0)
	    	                mediaFile.seek(filePos+4+8+8+4+8+8+36); // 36 = matrix
	                    else
	                    	mediaFile.seek(filePos+4+16+8+8+8+8+36); // 36 = matrix

	                    byte[] width = new byte[4];
	                    mediaFile.readFully(width, 0, 4);

	                    byte[] height = new byte[4];
	                    mediaFile.readFully(height, 0, 4);

	                    long iwidth = 0;
	                    long iheight = 0;

	                    iwidth = BufferUtils.byteArrayToLong(width, 0, 4);
	                    // 16.16 values, so only the integer part is kept: 0x07800000 becomes 1920.
	                    iwidth = iwidth>>16;

	                    iheight = BufferUtils.byteArrayToLong(height, 0, 4);
	                    iheight = iheight>>16;

	                    // A zero width or height, as in a non-video track header, leaves the
	                    // track's size untouched.
	                    if (iwidth > 0 && iheight > 0)
	                    {
	                    	track.setWidth((int)iwidth);
	                    	track.setHeight((int)iheight);
	                    }

	                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 1092/162)+track.getContext().getOutPath()+Base64.endsWith("", 59*23)+iwidth);
	                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", -45-37)+track.getContext().getOutPath()+FileChunk.lastIndexOf(1188/197, "")+iheight);

	                    mediaFile.seek(filePos);
	    			}
	    		}
	    		else if (atom.getType().equals(Base64.endsWith("", 53-32)))
	    		{
	    			// Descends in every pass; the pointer is restored so the skip below moves
	    			// exactly past the media atom.
	    			long fp = mediaFile.getFilePointer();
		    		loadForAppendParseMDIA(pass, mediaFile, atom.getDataSize(), track);
	    			mediaFile.seek(fp);
	    		}

	    		QTUtils.skipBytesLong(mediaFile, atom.getDataSize());

	    		pointer += atom.getDataSize();

	    	} while (pointer < length);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 56-50)+track.getContext().getOutPath()+Base64.endsWith("", 533/140)+e.toString());
    		ret = false;
    	}

    	return ret;
    }

    /**
     * Walks the movie payload in the open pass: the movie header sets the context's timescale and
     * loaded duration, and each track atom becomes a new track that is parsed, checked and added
     * to the context when its type is known. Returns false if an exception ends the walk.
     */
    public static boolean loadForAppendParseMOOV(int pass, RandomAccessFile mediaFile, long length, QTWriterContext ctx)
    {
    	boolean ret = true;
    	try
    	{
    		long pointer = 0;

    		do
    		{
    			// Position of the child's header in this file, kept so that a track can be found
    			// again for the close pass.
    			long fp2 = mediaFile.getFilePointer();
	    		QTAtom atom = QTUtils.readAtomHeader(mediaFile);

	    		if (atom == null)
	    		{
	    			break;
	    		}

	    		pointer += atom.getHeaderSize();

	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(39*3, "")+ctx.getOutPath()+Base64.endsWith("", 1197/186)+atom.toString());

	    		if (atom.getType().equals(FileChunk.lastIndexOf(80-13, "")))
	    		{
	    			// Movie header read like the media header in loadForAppendParseMDIA: timescale
	    			// at payload+12 for version 0 or +20 for version 1, then a 4- or 8-byte
	    			// duration.
	    			if (pass == PARSETEMP_OPEN)
	    			{
		                long tscale = 0;
		                long duration = 0;

		                long filePos = mediaFile.getFilePointer();

		                byte[] b = new byte[8];

		                int mvhdVer = mediaFile.read()&0xff;

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 27*51)+ctx.getOutPath()+Base64.endsWith("", 11*33)+mvhdVer);

		                if (mvhdVer == 0)
		                {
		                	// skip version/flags and 32-bit creation/modification times
		                	mediaFile.seek(filePos+4+8);

		                	mediaFile.readFully(b, 0, 4);
		                    tscale = BufferUtils.byteArrayToLong(b, 0, 4);

		                	mediaFile.readFully(b, 0, 4);
		                    duration = BufferUtils.byteArrayToLong(b, 0, 4);
		                }
		                else
		                {
		                	// skip version/flags and 64-bit creation/modification times
		                	mediaFile.seek(filePos+4+16);

		                	mediaFile.readFully(b, 0, 4);
		                    tscale = BufferUtils.byteArrayToLong(b, 0, 4);

		                	mediaFile.readFully(b, 0, 8);
		                    duration = BufferUtils.byteArrayToLong(b, 0, 8);
		                }

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 59*33)+ctx.getOutPath()+Base64.endsWith("", 121-88)+tscale);
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 11-1)+ctx.getOutPath()+Base64.endsWith("", 29+2)+duration);

		                // The loaded movie duration is in this timescale; writeAtomSTTS scales it
		                // into each track's own.
		                ctx.setTimescale(tscale);
		                ctx.setAppendDuration(duration);

		                mediaFile.seek(filePos);
	    			}
	    		}
	    		else if (atom.getType().equals(FileChunk.lastIndexOf(59*25, "")))
	    		{
	    			if (pass == PARSETEMP_OPEN)
	    			{
			    		QTWriterContextTrack track = new QTWriterContextTrack(ctx, -1);

			    		// Records the track atom's header position, total size and header size;
			    		// flushForAppend uses them to seek back into this file and parse the track
			    		// again in the close pass.
			    		QTWriterTmpItem tmpItem = new QTWriterTmpItem(FileChunk.lastIndexOf(849/253, ""), fp2, (int)atom.getSize());
			            tmpItem.setHeaderSize((int)atom.getHeaderSize());
			    		track.setTrakAtomTmpItem(tmpItem);

		    			long fp = mediaFile.getFilePointer();
			    		loadForAppendParseTRAK(pass, mediaFile, atom.getDataSize(), track);
		    			mediaFile.seek(fp);

			    		if (track.getTrackType() != -1)
			    		{
			    			QTWriterContextTrackSTSC stsc = track.getSTSC();

			    			long appSampCnt = track.getAppendSampleCount();

			    			// samples in the last stsc run decide how many chunks it covers
			    			long checkSampCnt = appSampCnt-stsc.getAppendSamplesAccountedFor();

			    			// Samples left for the last sample-to-chunk run, divided by its
			    			// samples per chunk, give the chunks in that run: 96 loaded samples
			    			// with 72 accounted for and 6 per chunk leave 24, so 4 chunks. A zero
			    			// samples-per-chunk value throws, which the catch below turns into a
			    			// false return.
			    			long checkChunkCntMod = checkSampCnt/stsc.getAppendLastSamplesPerChunk();

			    			// A remainder means the last chunk is only partly filled or the tables
			    			// disagree; only a warning is logged and the quotient is used.
			    			if (checkSampCnt != checkChunkCntMod*stsc.getAppendLastSamplesPerChunk())
			    			{
				    			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 11*25)+ctx.getOutPath()+FileChunk.lastIndexOf(17*19, "")+checkSampCnt+FileChunk.lastIndexOf(43*29, "")+checkChunkCntMod+Base64.endsWith("", 45+13)+stsc.getAppendLastSamplesPerChunk()+FileChunk.lastIndexOf(-13-35, "")+appSampCnt+FileChunk.lastIndexOf(60-33, "")+stsc.getAppendSamplesAccountedFor());
			    			}

			    			// Chunks are numbered from 1, so a last run starting at chunk 9 that
			    			// covers 4 chunks ends at 9+4-1 = 12, the loaded chunk count.
			    			long checkChunkCnt = checkChunkCntMod+stsc.getAppendLastFirstChunk()-1;

			    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", -20+27)+ctx.getOutPath()+Base64.endsWith("", -2-61)+checkChunkCnt);

			    			track.setAppendChunkCount(checkChunkCnt);

			    			// Only tracks with a recognised handler type are kept.
			    			ctx.addTrack(track);
			    		}
	    			}
	    		}

	    		QTUtils.skipBytesLong(mediaFile, atom.getDataSize());

	    		pointer += atom.getDataSize();

	    	} while (pointer < length);

    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(55*11, "")+ctx.getOutPath()+Base64.endsWith("", -44-4)+e.toString());
    		ret = false;
    	}
    	return ret;
    }

    /**
     * Finishes the media data, taking the append path once loadForAppend has set append mode and
     * the path for a newly written file otherwise.
     */
    public static boolean flush(RandomAccessFile mediaFile, RandomAccessFile checkFile, QTWriterContext ctx)
    {
        if (ctx.isAppend())
        	return flushForAppend(mediaFile, checkFile, ctx);
        else
        	return flushForNew(mediaFile, checkFile, ctx);
    }

	/**
	 * Lets the context flush into the file, then closes the media-data atom opened by
	 * writeNewFileHeader; the size is taken from the file pointer, so the flush has to come first.
	 * Always returns true.
	 */
	public static boolean flushForNew(RandomAccessFile mediaFile, RandomAccessFile checkFile, QTWriterContext ctx)
	{
		ctx.flush(mediaFile);
        writeStopMDAT(mediaFile, ctx);

        return true;
	}

    /**
     * Lets the context flush, patches the size of the existing media-data atom, then parses each
     * loaded track atom in the side file again with the close pass, so that its sync, size,
     * composition and offset tables are registered before writeMOOVAtom. Always returns true;
     * per-track failures are only logged.
     */
    public static boolean flushForAppend(RandomAccessFile mediaFile, RandomAccessFile checkFile, QTWriterContext ctx)
    {
    	int c = 0;

    	// flush new samples to mdat
        ctx.flush(mediaFile);

        // Runs with the pointer at the end of the newly written data, which is what
        // writeAppendMDAT measures the atom size against.
        writeAppendMDAT(mediaFile, ctx);

    	// update sample tables
        Iterator<QTWriterContextTrack> t = ctx.getTracks().iterator();
        while(t.hasNext())
        {
        	QTWriterContextTrack track = t.next();
        	// Only tracks that loadForAppendParseMOOV created from the old file carry this item;
        	// tracks without one are left as they are.
        	QTWriterTmpItem checkTrakAtomTmpItem = track.getTrakAtomTmpItem();

        	if (checkTrakAtomTmpItem != null)
        	{
        		try
        		{
	    			// The item's offset points at the track atom's header in checkFile, so adding
	    			// the header size reaches its payload.
	    			checkFile.seek(checkTrakAtomTmpItem.getOffset()+checkTrakAtomTmpItem.getHeaderSize());
	    			// 1 is PARSETEMP_CLOSE; the payload length is the total size minus the header
	    			// size.
	    			QTWriterUtils.loadForAppendParseTRAK(1, checkFile, checkTrakAtomTmpItem.getSize()-checkTrakAtomTmpItem.getHeaderSize(), track);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(-31+56, "")+ctx.getOutPath()+FileChunk.lastIndexOf(389/74, "")+e.toString());
        		}
        	}
        }

    	return true;
    }

    /**
     * Prepares an existing file for appending: it scans the top-level atoms for the media data and
     * movie atoms, copies the movie atom to the end of checkFile behind an 8-byte record header,
     * parses that copy in the open pass and cuts the media file right after the media data.
     * Returns true and turns on append mode only when both atoms were found in the right order,
     * the copy finished and the truncation left the expected length.
     */
    public static boolean loadForAppend(RandomAccessFile mediaFile, RandomAccessFile checkFile, QTWriterContext ctx)
    {
    	boolean ret = false;
    	QTAtom atomMDat = null;
    	QTAtom atomMOov = null;

    	int c = 0;
    	try
    	{
    		long allAtomSize = mediaFile.length();

    		// An empty file has nothing to append to, so false is returned at once.
    		if (allAtomSize == 0)
    		{
    			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 636/110)+ctx.getOutPath()+FileChunk.lastIndexOf(9-8, ""));
    			return ret;
    		}

    		mediaFile.seek(0);

    		do
    		{
	    		QTAtom atom = QTUtils.readAtomHeader(mediaFile);
	    		if (atom == null)
	    		{
	    			break;
	    		}

	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", -33-62)+ctx.getOutPath()+FileChunk.lastIndexOf(868/179, "")+atom.toString());

	    		// If the file holds several atoms of one of these types, the last one found wins.
	    		if (atom.getType().equals(Base64.endsWith("", 43*27)))
	    		{
	    			ctx.setMdatAppendOffset(atom.getOffset());
	    			ctx.setMdatAppendAtom(atom);
	    			atomMDat = atom;
	    		}
	    		else if (atom.getType().equals(FileChunk.lastIndexOf(37*11, "")))
	    		{
	    			ctx.setMoovAppendOffset(atom.getOffset());
	    			atomMOov = atom;
	    		}

	    		// A negative data size would send the skip backwards, so the scan stops.
	    		if (atom.getDataSize() < 0)
	    		{
	    			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(23*27, "")+ctx.getOutPath()+FileChunk.lastIndexOf(47+100, "")+atom.getDataSize());
	    			break;
	    		}

	    		c++;
	    		if (c > 100)
    			{
    				// too many top-level atoms, give up
	    			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(602/102, "")+ctx.getOutPath()+FileChunk.lastIndexOf(43*41, "")+c);
	    			break;
    			}

	    		// Jumps over the payload to the next top-level header; the loop ends at the end of
	    		// the file.
	    		QTUtils.skipBytesLong(mediaFile, atom.getDataSize());
    		} while (mediaFile.getFilePointer() < allAtomSize);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(61*13, "")+ctx.getOutPath()+Base64.endsWith("", 41+23)+e.toString());
    	}

    	// Appending goes ahead only with both atoms found and the movie atom not above the media
    	// data, as ctx.isMoovAboveMDat reports; each failing case only logs a warning and returns
    	// false.
    	if (atomMDat == null)
    	{
    		// no mdat found
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 24+31)+ctx.getOutPath()+Base64.endsWith("", 106-34));
    	}
    	else if (atomMOov == null)
    	{
    		// no moov found
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.lastIndexOf(1527/233, "")+ctx.getOutPath()+Base64.endsWith("", 62-32));
    	}
    	else if (ctx.isMoovAboveMDat())
    	{
    		// we can't force moov below mdat
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 457/105)+ctx.getOutPath()+FileChunk.lastIndexOf(-26-41, ""));
    	}
    	else
    	{
    		/*
    		 * Copy the moov out to the side file and parse it there, then strip the media file at the end of mdat
    		 */
        	long moovSize = atomMOov.getHeaderSize()+atomMOov.getDataSize();

        	// copy moov out to temp file
    		try
    		{
    			// Copies the movie atom including its own header, moovSize bytes from its offset.
    			mediaFile.seek(atomMOov.getOffset());

    			// The copy is appended after whatever checkFile already holds.
    			checkFile.seek(checkFile.length());

	            byte[] b = new byte[8];
	            // Record header in the side file: the 4-byte type string first, then the size as
	            // an int, the reverse of an atom header's order.
	            System.arraycopy(FileChunk.lastIndexOf(43*63, "").getBytes(), 0, b, 0, 4);
				BufferUtils.intToByteArray((int)moovSize, b, 4, 4);
				checkFile.write(b, 0, b.length);

	            // Where the copied atom's header begins; this item and the track items created
	            // during parsing all hold positions in checkFile.
	            long checkTrakAtomTmpStart = checkFile.getFilePointer();

	            // Same 48 KiB as MOOVCOPYBUFFERSIZE; each pass copies the smaller of that and what
	            // remains.
	            byte[] buff = new byte[49152];
	            c = 0;
	    		do
	    		{
	    			int l = buff.length;

	    			if (l > moovSize)
	    				l = (int)moovSize;

	                // A short read throws here and leaves moovSize above 0, which the check
	                // further down reports.
	                mediaFile.readFully(buff, 0, l);

	                checkFile.write(buff, 0, l);

	    			moovSize -= l;
	    			c += l;
	    		} while (moovSize > 0);

	        	// c equals the bytes copied, the movie atom's full size once the loop has
	        	// finished.
	        	QTWriterTmpItem tmpItem = new QTWriterTmpItem(FileChunk.lastIndexOf(100+20, ""), checkTrakAtomTmpStart, c);
	        	tmpItem.setHeaderSize((int)atomMOov.getHeaderSize());
    			ctx.setMoovAtomTmpItem(tmpItem);

                checkFile.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
    			// Parses the copy's payload in the open pass, filling the context's timescale,
    			// loaded duration and tracks.
    			loadForAppendParseMOOV(PARSETEMP_OPEN, checkFile, atomMOov.getDataSize(), ctx);
    		}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(76-24, "")+ctx.getOutPath()+FileChunk.lastIndexOf(49+118, "")+e.toString());
        	}

    		// setup terminal spot for new output
    		try
    		{
    			checkFile.seek(checkFile.length());
    		}
    		catch(Exception e)
    		{
        		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(-35+37, "")+ctx.getOutPath()+Base64.endsWith("", 347/79)+e.toString());
    		}

    		// Nonzero means the copy stopped early, so the media file is not cut and false is
    		// returned.
    		if (moovSize != 0)
    		{
    			// expected data size far larger than available, invalid/partial file
        		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.lastIndexOf(609/157, "")+ctx.getOutPath()+Base64.endsWith("", 39*21));
    		}
    		else
    		{
    			// End of the media data: an atom at 32 with an 8-byte header and 1000 data bytes
    			// ends at 1040, and everything from there on, the old movie atom included, is
    			// removed.
    			long truncOffset = atomMDat.getOffset()+atomMDat.getHeaderSize()+atomMDat.getDataSize();

    			long curSize = 0;

    			// strip file at end of mdat
    			try
    			{
    	    		mediaFile.seek(truncOffset);
    	    		mediaFile.setLength(truncOffset);
                	curSize = mediaFile.length();
    			}
    			catch(Exception e)
    			{
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 40-32)+ctx.getOutPath()+Base64.endsWith("", 1512/247)+e.toString());
    			}

    			// The length is read back after setLength; any other value, including the 0 left
    			// when the truncation threw, keeps append mode off.
    			if (curSize != truncOffset)
                	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.lastIndexOf(25*33, "")+ctx.getOutPath()+FileChunk.lastIndexOf(52-37, ""));
    			else
    			{
    				// From here on flush takes the append path.
    				ctx.setIsAppend(true);

    				ret = true;
    			}
    		}
    	}

    	return ret;
    }

    /**
     * Starts a new file with the brand atom, the empty 8-byte atom and the still-open media-data
     * atom, in this order so that the empty atom sits directly before the media-data placeholder,
     * where stopAtom can absorb it into a 64-bit header.
     */
    public static void writeNewFileHeader(RandomAccessFile mediaFile, QTWriterContext ctx)
    {
        try
        {
            writeAtomFTYP(mediaFile, ctx);

            writeAtomWIDE(mediaFile, ctx);

            writeStartMDAT(mediaFile, ctx);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(-65+48, "")+ctx.getOutPath()+FileChunk.lastIndexOf(178/52, "")+e.toString());
        }
    }

    /**
     * Writes the complete movie atom: the movie header, then for each track with samples a track
     * atom whose nested atoms are opened and closed in strict stack order through the context,
     * then the close of the movie atom. Tracks without samples are skipped and use up no index.
     */
    public static void writeMOOVAtom(RandomAccessFile mediaFile, QTWriterContext ctx)
    {
        try
        {
            writeStartMOOV(mediaFile, ctx);

            writeAtomMVHD(mediaFile, ctx);

            Iterator<QTWriterContextTrack> t = ctx.getTracks().iterator();
            int sidx = 0;
            while(t.hasNext())
            {
            	QTWriterContextTrack track = t.next();

            	// Empty tracks are left out before sidx is used, so track IDs stay consecutive.
            	if (track.getTotalSampleCount() <= 0)
            		continue;

	            writeStartTRAK(mediaFile, ctx, track);

	            writeAtomTKHD(mediaFile, ctx, track, sidx);

	            writeStartMDIA(mediaFile, ctx, track);

	            writeAtomMDHD(mediaFile, ctx, track);

	            writeAtomMDIAHDLR(mediaFile, ctx, track);

	            writeStartMINF(mediaFile, ctx, track);

	            // Picks the media header that matches the track type; any other type gets none.
	            switch(track.getTrackType())
	            {
	                case QTWriterContextTrack.TRACKTYPE_VIDEO: // video
	                    writeAtomMINFVMHD(mediaFile, ctx, track);
	                    break;
	                case QTWriterContextTrack.TRACKTYPE_AUDIO: // audio
	                    writeAtomMINFSMHD(mediaFile, ctx, track);
	                    break;
	                case QTWriterContextTrack.TRACKTYPE_DATA:
	                    writeAtomMINFNMHD(mediaFile, ctx, track);
	                    break;
	            }

	            // Opened and closed within one call without the stack, between the media header
	            // and the sample table.
	            writeAtomMINFDINF(mediaFile, ctx, track);

	            writeStartSTBL(mediaFile, ctx, track);

	            writeAtomSTSD(mediaFile, ctx, track, sidx);

	            writeAtomSTTS(mediaFile, ctx, track);

	            // Writes nothing when there is no loaded table and every new composition offset is
	            // zero.
	            writeAtomCTTS(mediaFile, ctx, track);

	            writeAtomSTSC(mediaFile, ctx, track);

	            writeAtomSTSZ(mediaFile, ctx, track);

	            writeAtomSTCO(mediaFile, ctx, track);

	            if (track.isVideo())
	            	writeAtomSTSS(mediaFile, ctx, track);

	            writeStopSTBL(mediaFile, ctx, track);

	            writeStopMINF(mediaFile, ctx, track);

	            writeStopMDIA(mediaFile, ctx, track);

	            writeStopTRAK(mediaFile, ctx, track);

	            // Advanced only for written tracks; the track header and sample description
	            // receive it as a zero-based index.
	            sidx++;
            }

            writeStopMOOV(mediaFile, ctx);

            // Any header written with version 1, because a duration passed 32 bits, leads to a
            // warning once the movie atom is closed.
            if (ctx.getHighestAtomVersion() >= 1)
            {
            	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.lastIndexOf(81+110, "")+ctx.getOutPath()+Base64.endsWith("", 6-29));
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 8+45)+ctx.getOutPath()+Base64.endsWith("", -63-53)+e.toString());
        }
    }

    /**
     * Builds an MP3 codec config from a packet body: the first byte is dropped, the rest is handed
     * to the config to parse, and the track's sample type becomes 2 so that writeAtomSTSD writes
     * its MP3 entry. An empty array makes the copy length negative, which throws and is logged.
     */
    public static void extractMP3CodecInfoFromPacket(byte[] codecConfigData, QTWriterContextTrack track)
    {
		try
		{
			int aui = 1;
			byte[] abyte = new byte[codecConfigData.length-aui];
			System.arraycopy(codecConfigData, aui, abyte, 0, abyte.length);
			QTWriterContextTrackCodecConfig c = new QTWriterContextTrackCodecConfig();
			c.extractAudioDataFromMP3Frame(abyte);
			track.addCodecConfig(c);
			track.setSampleType(2); // MP3
            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(106-42, "")+c.getAudioSampleRate()+FileChunk.lastIndexOf(33*55, "")+c.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 1353/214)+track.getContext().getOutPath()+Base64.endsWith("", 6+13)+e.toString());
		}
    }

    /**
     * Fetches the audio codec config packet for deltaTime, drops its first 2 bytes and stores the
     * rest as the AAC configuration that writeAtomSTSD wraps in the tag-5 descriptor; the sample
     * type becomes 1. A missing packet, or one under 4 bytes, changes nothing.
     */
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long deltaTime)
    {
		try
		{
	        int aui = 2;

	        AMFPacket audioCodecNotify = stream.getAudioCodecConfigPacket(deltaTime);

	        if (audioCodecNotify != null)
	        {
		        if (audioCodecNotify.getSize() < 4)
		        	return;

				byte[] data = audioCodecNotify.getData();
				byte[] abyte = new byte[data.length - aui];
				System.arraycopy(data, aui, abyte, 0, abyte.length);

				QTWriterContextTrackCodecConfig c = new QTWriterContextTrackCodecConfig();
				c.setAACCodecConfig(abyte);
				track.addCodecConfig(c);

				track.setSampleType(1); // AAC

	            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 42+34)+c.getAudioSampleRate()+Base64.endsWith("", 39*9)+c.getAudioChannelCount());
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 89+47)+track.getContext().getOutPath()+FileChunk.lastIndexOf(34-33, "")+e.toString());
			e.printStackTrace();
		}
    }

    /**
     * Fetches the video codec config packet for videoTimecodeAvg, drops its first 5 bytes and
     * stores the rest as the H.264 configuration that writeAtomSTSD copies into the nested atom of
     * the video entry; the sample type becomes 0. A missing packet, or one under 5 bytes, changes
     * nothing.
     */
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long videoTimecodeAvg)
    {
        try
        {
            int vui = 5;

            AMFPacket videoCodecNotify = stream.getVideoCodecConfigPacket(videoTimecodeAvg);

            if (videoCodecNotify != null)
            {
                if (videoCodecNotify.getSize() < vui)
                    return;

                byte[] data = videoCodecNotify.getData();
                byte[] vbyte = new byte[data.length - vui];
                System.arraycopy(data, vui, vbyte, 0, vbyte.length);

                QTWriterContextTrackCodecConfig c = new QTWriterContextTrackCodecConfig();
				c.setH264CodecConfig(vbyte);
				track.addCodecConfig(c);

				track.setSampleType(0); // H.264

    			H264CodecConfigInfo info = c.getH264CodecConfigInfo();

    			if (info != null)
    				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.lastIndexOf(51*5, "")+info.toString());
            }
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf(25*55, "")+track.getContext().getOutPath()+Base64.endsWith("", -15+58)+e.toString());
		}
    }

    /**
     * Equals the 49152-byte buffer that loadForAppend allocates for copying the movie atom, though
     * that method writes the number out rather than using this constant.
     */
    public static final int MOOVCOPYBUFFERSIZE = 49152;
}

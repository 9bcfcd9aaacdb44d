/*
 * Parses a file of nested, size-prefixed atoms into QTMediaContainer, QTAtommoov and related
 * objects, starting at parseQTMediaContainer and descending through a chain of parseAtom methods
 * that each read an atom's children with readAtomHeader. Most parsers are entered with the reader
 * at the start of an atom's data and leave it at the end of that data, often by seeking back to a
 * saved position and calling skipBytesLong with the data size, so what a branch actually reads
 * does not decide where the next sibling starts. Track tables are either copied into memory or
 * left in the file behind paged buffers, chosen from the QTParseContext index reader and buffer
 * size. Fragment parsing accumulates per-track sample state in QTFragmentTrakData objects shared
 * through the container.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils
{

    public static final boolean debug = false;
    /**
     * Length in bytes of the key identifiers read from fragment and track protection data; it
     * sizes the keyID arrays in parseAtomtraf and parseAtomsinf.
     */
    public static final int PLAYREADY_KEYIDSIZE = 16;
    /**
     * Compared with Arrays.equals against the 16 bytes read after a nested atom header in
     * parseAtomsinf; a match is what lets the algorithm ID, IV size and key ID be read for the
     * track.
     */
    public static final byte[] UUID_TRACKBOX = {};
    /**
     * Compared against the 16 bytes read at the start of one child type in parseAtomtraf; a match
     * builds a PlayReadySampleIndex for the fragment.
     */
    public static final byte[] UUID_FRAGBOX = {};
    /**
     * Compared against the 16 bytes read at the start of one child type in parseAtommoov; a match
     * reads a system ID and optional extra data into PlayReadyMediaInfo.
     */
    public static final byte[] UUID_PROTECTIONBOX = {};

    /**
     * Moves the cursor by skipBytes relative to the current position by seeking, so skipped data
     * is never read; every parser uses it to jump past atom bodies. Any exception from the reader
     * is printed to standard output and swallowed, so this method itself does not throw.
     */
    public static void skipBytesLong(IRandomAccessReader ioReader, long skipBytes)
    {
        try
        {
            ioReader.seek(ioReader.getFilePointer() + skipBytes);
        }
        catch (Exception ee)
        {
            System.out.println(FileChunk.lastIndexOf(-55 - -44, "") + ee.toString());
        }
    }

    /**
     * Same relative seek for a RandomAccessFile; RandomAccessFile allows seeking past the end of
     * the file without error, and any exception is printed and swallowed as in the other overload.
     */
    public static void skipBytesLong(RandomAccessFile ioReader, long skipBytes)
    {
        try
        {
            ioReader.seek(ioReader.getFilePointer() + skipBytes);
        }
        catch (Exception ee)
        {
            System.out.println(FileChunk.lastIndexOf(47 * 5, "") + ee.toString());
        }
    }

    /**
     * Reads one atom header at the current position and returns a QTAtom holding its type, the
     * header's file offset, the total size and the header length, leaving the cursor at the start
     * of the atom's data. A 32-bit size of 1 means a 64-bit size follows, making the header 16
     * bytes instead of 8: the bytes 00 00 00 01, a four-character type and an 8-byte value of 5000
     * give size 5000 and header size 16. Other size values, including 0, are returned as read.
     */
    public static QTAtom readAtomHeader(IRandomAccessReader ioReader) throws Exception
    {
        Object retval = null;
        try
        {
            long filePos = ioReader.getFilePointer();
            int headerSize = 0;
            byte[] bytes = new byte[4];
            ioReader.read(bytes, 0, 4);
            long atomSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
            headerSize += 4;
            ioReader.read(bytes, 0, 4);
            headerSize += 4;
            String atomType = new String(bytes, Base64.endsWith("", -14 - -10));
            if (atomSize == 1)
            {
                byte[] bufLong = new byte[8];
                ioReader.read(bufLong, 0, 8);
                atomSize = BufferUtils.byteArrayToLong(bufLong, 0, 8);
                headerSize += 8;
            }
            retval = new QTAtom(atomType, filePos, atomSize, headerSize);
        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtom) retval;
    }

    /**
     * Same header decoding for a RandomAccessFile; readFully throws EOFException when fewer than
     * the requested bytes remain, so a truncated header surfaces as an exception instead of a
     * partly filled buffer.
     */
    public static QTAtom readAtomHeader(RandomAccessFile ioReader) throws Exception
    {
        Object retval = null;
        try
        {
            long filePos = ioReader.getFilePointer();
            int headerSize = 0;
            byte[] bytes = new byte[4];
            ioReader.readFully(bytes, 0, 4);
            long atomSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
            headerSize += 4;
            ioReader.readFully(bytes, 0, 4);
            headerSize += 4;
            String atomType = new String(bytes, FileChunk.lastIndexOf(51 * 39, ""));
            if (atomSize == 1)
            {
                byte[] bufLong = new byte[8];
                ioReader.readFully(bufLong, 0, 8);
                atomSize = BufferUtils.byteArrayToLong(bufLong, 0, 8);
                headerSize += 8;
            }
            retval = new QTAtom(atomType, filePos, atomSize, headerSize);
        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtom) retval;
    }

    /**
     * Scans top-level atoms from the current position, handing one atom type to parseAtommoov,
     * another to parseAtommoof, recording the data offset of a third and skipping all others.
     * fileSize is treated as a byte count measured from where scanning starts, because
     * atomPosition begins at 0 rather than at the reader's offset. The atom handled by
     * parseAtommoov must appear somewhere in the scanned range or an exception is thrown, and
     * container.flush() is reached only after the whole scan.
     */
    public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader ioReader, long fileSize, QTParseContext parseContext) throws Exception
    {
        Object retval = null;
        try
        {
            QTMediaContainer container = new QTMediaContainer(FileChunk.lastIndexOf(1336 / 251, ""), ioReader.getFilePointer(), fileSize, 0);

            boolean gotMoov = false;
            boolean gotMoof = false;
            QTAtommoof atomMoof = null;
            // File offset of the payload of the most recent atom that is only located, not parsed;
            // -1 means none has been seen yet.
            long mdatFileOffset = -1;
            // Decided once, at the first fragment: true when a located payload came before it,
            // which chooses how later fragments are paired with payload offsets.
            boolean gotMdatBeforeMoof = false;

            long atomPosition = 0;
            // A header needs at least 8 bytes, so the scan stops when fewer remain; with fileSize
            // 1000 and atomPosition 995 nothing more is read.
            while (atomPosition < fileSize && fileSize - atomPosition >= 8)
            {
                QTAtom atom = readAtomHeader(ioReader);
                if (atom == null)
                {
                    // no more atoms
                    break;
                }

                if (atom.isType(FileChunk.lastIndexOf(59 * 43, "")))
                {
                    QTAtommoov atommoov = parseAtommoov(ioReader, atom, parseContext);
                    container.setMoovAtom(atommoov);

                    gotMoov = true;
                }
                else if (atom.isType(FileChunk.lastIndexOf(-19 - 16, "")))
                {
                    // parseAtommoof reaches container.getMoovAtom() through parseAtomtraf to find
                    // track tables, so a fragment that appears before the movie atom sees null
                    // there and gets no track lookups.
                    atomMoof = parseAtommoof(ioReader, atom, parseContext, container);

                    // the media data layout is decided by the first fragment
                    if (gotMoof == false)
                    {
                        // Example with payload first: payload header at 100, fragment, payload,
                        // fragment. The first fragment sees mdatFileOffset 108 (at least 0), so
                        // the flag becomes true and each fragment takes the latest payload offset
                        // when it is parsed.
                        if (mdatFileOffset >= 0)
                            gotMdatBeforeMoof = true;
                        else
                            gotMdatBeforeMoof = false;
                    }

                    gotMoof = true;

                    if (gotMdatBeforeMoof && atomMoof != null)
                    {
                        // media data precedes this moof
                        atomMoof.setMdatFileOffset(mdatFileOffset, container);
                    }

                    container.setFragmented(true);
                }
                else if (atom.isType(Base64.endsWith("", 30 - -43)))
                {
                    // Position just after this atom's header, which is where its payload starts.
                    mdatFileOffset = ioReader.getFilePointer();

                    // With the opposite layout (fragment, payload, fragment, payload) the flag
                    // stays false and each payload offset is assigned back to the fragment parsed
                    // just before it.
                    if (gotMdatBeforeMoof == false)
                    {
                        if (atomMoof != null)
                            atomMoof.setMdatFileOffset(mdatFileOffset, container);
                    }

                    skipBytesLong(ioReader, atom.getDataSize());
                }
                else
                {
                    skipBytesLong(ioReader, atom.getDataSize());
                }

                // move to next atom pos
                atomPosition += atom.getSize();
                // The size is added before this check, so a zero or negative size ends the scan
                // with an exception instead of reading the same header again forever.
                if (atom.getSize() <= 0)
                    throw new Exception(Base64.endsWith("", 85 + 57) + atom.getSize());
            }
            if (!gotMoov)
            {
                throw new Exception(Base64.endsWith("", 906 / 192));
            }

            container.flush();

            retval = container;
        }
        catch (Exception ee)
        {
            throw ee;
        }
        return (QTMediaContainer) retval;
    }

    /**
     * Walks the boxes inside a user-data atom with its own 4-byte size and type reads instead of
     * readAtomHeader, counting consumed bytes in atomBytesRead; three box types are interpreted
     * and any other is skipped. When no exception occurs, the method finishes by seeking back to
     * the data start and skipping the atom's data size, so the cursor ends at the atom's end
     * whatever the inner reads consumed.
     */
    public static QTAtomudta parseAtomudta(IRandomAccessReader ioReader, QTAtom atom, QTParseContext parseContext) throws Exception
    {
        Object retval = null;
        try
        {
            QTAtomudta atomudta = new QTAtomudta(atom);

            // total bytes read of this atom
            long atomBytesRead = 0;

            // Start of the atom's data, kept for the repositioning at the end.
            long atomPosition = ioReader.getFilePointer();

            byte[] bytes = new byte[4];
            long atomDataSize = atom.getDataSize();

            while (atomBytesRead < atomDataSize)
            {
                ioReader.read(bytes, 0, 4);
                atomBytesRead += 4;
                int boxSize = BufferUtils.byteArrayToInt(bytes);
                // A size of 4 or less ends the walk early; the repositioning at the end still
                // moves the cursor past the whole atom.
                if (boxSize <= 4)
                {
                    break;
                }

                // search box type
                ioReader.read(bytes, 0, 4);
                atomBytesRead += 4;
                String boxType = new String(bytes, Base64.endsWith("", 525 / 141));

                if (boxType.equals(Base64.endsWith("", 739 / 169)))
                {
                    // search metadata
                    int metaBoxBytesRead = 0;
                    // Entries are walked until boxSize - 8 body bytes are consumed; a 40-byte box,
                    // for example, holds 32 bytes of entries, each skipped after its 8-byte
                    // header.
                    while (metaBoxBytesRead < boxSize - 8)
                    {
                        int hdlrSize = 0;
                        ioReader.read(bytes, 0, 4); // size
                        metaBoxBytesRead += 4;

                        hdlrSize = BufferUtils.byteArrayToInt(bytes);
                        ioReader.read(bytes, 0, 4); // type
                        metaBoxBytesRead += 4;
                        String hdlrType = new String(bytes, Base64.endsWith("", 64 - 48));

                        // Sizes outside 0 to the atom's data size are rejected before they drive a
                        // skip.
                        if (hdlrSize < 0 || hdlrSize > atom.getDataSize())
                        {
                            throw new Exception(FileChunk.lastIndexOf(67 + 88, "") + hdlrSize + "" + atom.getDataSize());
                        }

                        // skip hdlr data
                        skipBytesLong(ioReader, hdlrSize - 8);
                        // hdlrSize includes the 8 header bytes already read, so only hdlrSize - 8
                        // is skipped and counted.
                        metaBoxBytesRead += hdlrSize - 8;
                    }

                    // Only the body is added here because the box's 8 header bytes were counted
                    // when its size and type were read.
                    atomBytesRead += boxSize - 8;
                }
                else if (boxType.equals(FileChunk.lastIndexOf(63 * 3, "")))
                {
                    // search metadata
                    int metaBoxBytesRead = 0;
                    // Same entry walk as above, but entries are read instead of skipped.
                    while (metaBoxBytesRead < boxSize - 8)
                    {
                        int metaSize = 0;
                        ioReader.read(bytes, 0, 4); // size
                        metaBoxBytesRead += 4;

                        metaSize = BufferUtils.byteArrayToInt(bytes);
                        ioReader.read(bytes, 0, 4); // type meta
                        metaBoxBytesRead += 4;
                        String metaType = new String(bytes, FileChunk.lastIndexOf(-56 - 40, ""));

                        if (metaSize < 0 || metaSize > atom.getDataSize())
                        {
                            throw new Exception(Base64.endsWith("", 1040 / 169) + metaType + Base64.endsWith("", 23 * 57) + metaSize + "" + atom.getDataSize());
                        }

                        if (metaType.equals(FileChunk.lastIndexOf(52 - 24, "")))
                        {
                            // data type
                            ioReader.read(bytes, 0, 4);
                            metaBoxBytesRead += 4;
                            int paytType = BufferUtils.byteArrayToInt(bytes);

                            // skip empty 0x00
                            ioReader.read(bytes, 0, 1);
                            metaBoxBytesRead += 1;

                            // For this entry type the body is a 4-byte value, one ignored byte and
                            // a string, so the string length is metaSize - 13 (8 header bytes + 4
                            // + 1); metaSize 25 gives a 12-byte string.
                            byte[] paytBytes = new byte[metaSize - 13];

                            ioReader.read(paytBytes, 0, metaSize - 13);
                            metaBoxBytesRead += metaSize - 13;

                            String paytStr = new String(paytBytes, Base64.endsWith("", 23 + 55));

                            atomudta.setPaytType(paytType);
                            atomudta.setPaytStr(paytStr);
                        }
                        else
                        {
                            if (metaSize < 0 || metaSize > atom.getDataSize())
                            {
                                throw new Exception(FileChunk.lastIndexOf(-24 - 7, "") + metaType + Base64.endsWith("", 19 - -47) + metaSize + "" + atom.getDataSize());
                            }

                            // Any other entry type keeps its whole body, metaSize - 8 bytes,
                            // stored under its type name through addHinfData.
                            byte[] charData = new byte[metaSize - 8];
                            ioReader.read(charData, 0, metaSize - 8);
                            metaBoxBytesRead += metaSize - 8;

                            atomudta.addHinfData(metaType, charData);

                            if (metaType.equals(Base64.endsWith("", 61 - 2)))
                            {
                                int videoWidth = BufferUtils.byteArrayToInt(charData);
                                int videoHeight = BufferUtils.byteArrayToInt(charData, 4);
                            }
                            else if (metaSize - 8 == 4)
                            {
                                int intValue = BufferUtils.byteArrayToInt(charData);
                            }
                            else if (metaSize - 8 == 8)
                            {
                                long longValue = BufferUtils.byteArrayToLong(charData, 0, 8);
                            }
                        }
                    }

                    atomBytesRead += boxSize - 8;
                }
                else if (boxType.equals(Base64.endsWith("", 17 * 45)))
                {
                    // For this box type the whole body, boxSize - 8 bytes, becomes the name
                    // string.
                    byte[] charData = new byte[boxSize - 8];
                    ioReader.read(charData, 0, boxSize - 8);
                    atomBytesRead += boxSize - 8;

                    String udtaName = new String(charData, FileChunk.lastIndexOf(94 + 12, ""));

                    atomudta.setName(udtaName);
                }
                else
                {
                    skipBytesLong(ioReader, boxSize - 8);
                    atomBytesRead += boxSize - 8;
                }
            }

            // Repositioning from the saved start instead of trusting atomBytesRead, which stops
            // short after an early break.
            ioReader.seek(atomPosition);
            skipBytesLong(ioReader, atom.getDataSize());

            retval = atomudta;
        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtomudta) retval;
    }

    /**
     * Parses one fragment atom: records the file offset of its data start, then walks the
     * children, sending one child type to parseAtomtraf together with this fragment and the shared
     * container, and skipping all other children.
     */
    public static QTAtommoof parseAtommoof(IRandomAccessReader ioReader, QTAtom atom, QTParseContext parseContext, QTMediaContainer container) throws Exception
    {
        Object retval = null;
        try
        {
            QTAtommoof atommoof = new QTAtommoof(atom);
            // Offset just after the fragment header; parseAtomtraf subtracts 8 from it to derive a
            // default base offset for sample data.
            atommoof.setMoofFileOffset(ioReader.getFilePointer());

            long atomDataSize = atom.getDataSize();

            long atomPosition = 0;
            while (atomPosition < atomDataSize)
            {
                QTAtom foundAtom = readAtomHeader(ioReader);
                if (foundAtom == null)
                {
                    // no atoms left
                    return atommoof;
                }

                if (foundAtom.isType(FileChunk.lastIndexOf(61 - 3, "")))
                {
                    QTAtomtraf atomtraf = parseAtomtraf(ioReader, foundAtom, parseContext, atommoof, container);
                }
                else if (foundAtom.isType(Base64.endsWith("", 601 / 87)))
                {
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else
                {
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }

                // move to next atom pos
                atomPosition += foundAtom.getSize();
                if (foundAtom.getSize() <= 0)
                    throw new Exception(Base64.endsWith("", 27 * 51) + foundAtom.getSize());
            }

            retval = atommoof;
        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtommoof) retval;
    }

    /**
     * Builds a QTAtommfhd from the header alone and moves the cursor past the atom's data without
     * reading any of its fields.
     */
    public static QTAtommfhd parseAtommfhd(IRandomAccessReader ioReader, QTAtom atom, QTParseContext parseContext) throws Exception
    {

        Object retval = null;
        try
        {
            QTAtommfhd atommfhd = new QTAtommfhd(atom);

            byte[] bytes = new byte[4];

            long atomDataSize = atom.getDataSize();

            ioReader.seek(ioReader.getFilePointer());
            skipBytesLong(ioReader, atom.getDataSize());

            retval = atommfhd;
        }
        catch (Exception ee)
        {
            throw ee;
        }
        return (QTAtommfhd) retval;
    }

    /**
     * Parses one track fragment. The first handled child type identifies the track and fills
     * defaults in a per-fragment QTFragmentMfhdData from atommoof and a per-track
     * QTFragmentTrakData from container. Later children append samples, sync samples and chunk
     * offsets to the per-track object and register encryption indexes with the track. That header
     * child has to come before the others in the stream, because fragmentMfhdData and fragTrakData
     * are assigned only there. Each handled branch seeks back to atomFilePosition, the child's
     * data start, and skips its data size, so partial reads do not move the next sibling.
     */
    public static QTAtomtraf parseAtomtraf(IRandomAccessReader ioReader, QTAtom atom, QTParseContext parseContext, QTAtommoof atommoof, QTMediaContainer container) throws Exception
    {
        Object retval = null;
        try
        {
            QTAtomtraf atomtraf = new QTAtomtraf(atom);

            byte[] bytes = new byte[4];

            long atomDataSize = atom.getDataSize();

            QTFragmentMfhdData fragmentMfhdData = null;
            QTFragmentTrakData fragTrakData = null;
            QTAtomtrak atomtrak = null;
            QTAtomstbl atomstbl = null;

            long atomPosition = 0;
            while (atomPosition < atomDataSize)
            {
                QTAtom foundAtom = readAtomHeader(ioReader);
                if (foundAtom == null)
                {
                    // no atoms left
                    return atomtraf;
                }

                // track position before atom data is parsed
                long atomFilePosition = ioReader.getFilePointer();

                if (foundAtom.isType(FileChunk.lastIndexOf(73 - 67, "")))
                {
                    ioReader.read(bytes, 0, 4); // version and flags
                    // The first byte of the word is the version and the flags are the low 3 bytes:
                    // bytes 00 00 00 39 give flags 0x39 = 0x01|0x08|0x10|0x20, meaning an 8-byte
                    // base offset, then default duration, size and flags follow, with no
                    // description index.
                    int tf_flags = BufferUtils.byteArrayToInt(bytes, 1, 3);

                    ioReader.read(bytes, 0, 4); // track id
                    int trackId = BufferUtils.byteArrayToInt(bytes, 0, 4);

                    fragmentMfhdData = atommoof.getFragmentTrakData(trackId);
                    fragTrakData = container.getFragmentTrakData(trackId);
                    // The track's running sample count before this fragment's samples are added;
                    // sample numbers in the later branches are offsets from it.
                    fragmentMfhdData.startSampleOffset = fragTrakData.getCurrentSample();

                    QTAtommoov atommoov = container.getMoovAtom();
                    if (atommoov != null)
                    {
                        // With no movie atom parsed yet, or no track with this id, atomtrak and
                        // atomstbl stay null and the encryption branch gets neither track defaults
                        // nor registration.
                        atomtrak = atommoov.getTrackById(trackId);
                        if (atomtrak != null)
                        {
                            atomstbl = atomtrak.getMdiaAtom().getMinfAtom().getStblAtom();
                        }
                    }

                    // The optional fields are packed in bit order with no gaps, so they must be
                    // read in exactly this sequence.
                    if ((tf_flags & 0x0001) == 0x0001)
                    {
                        byte[] bufLong = new byte[8];
                        ioReader.read(bufLong, 0, 8);
                        fragmentMfhdData.base_data_offset = BufferUtils.byteArrayToLong(bufLong);
                    }

                    if ((tf_flags & 0x0002) == 0x0002)
                    {
                        ioReader.read(bytes, 0, 4); // sample description
                        fragmentMfhdData.sample_description_index = BufferUtils.byteArrayToInt(bytes, 0, 4);
                    }
                    if ((tf_flags & 0x0008) == 0x0008)
                    {
                        ioReader.read(bytes, 0, 4); // default sample duration
                        fragmentMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(bytes, 0, 4);
                    }
                    if ((tf_flags & 0x0010) == 0x0010)
                    {
                        ioReader.read(bytes, 0, 4); // default sample size
                        fragmentMfhdData.default_sample_size = BufferUtils.byteArrayToInt(bytes, 0, 4);
                    }
                    if ((tf_flags & 0x0020) == 0x0020)
                    {
                        ioReader.read(bytes, 0, 4); // default sample flags
                        fragmentMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(bytes, 0, 4);
                    }

                    // Rewind to the child's data start and skip its full data size, regardless of
                    // how many optional fields were present.
                    ioReader.seek(atomFilePosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else if (foundAtom.isType(FileChunk.lastIndexOf(3 + 72, "")))
                {
                    ioReader.read(bytes, 0, 4); // version and flags
                    // Flags are the low 3 bytes of the version/flags word, as in the header
                    // branch.
                    int tr_flags = BufferUtils.byteArrayToInt(bytes, 1, 3);
                    int firstSampleFlags = 0;
                    int dataOffset = 0;
                    ioReader.read(bytes, 0, 4); // entry count
                    // The running count advances by the whole run before the per-sample loop; sync
                    // numbering in this branch is unaffected because it uses startSampleOffset,
                    // captured in the header branch, plus trunSampleOffset.
                    int entryCount = BufferUtils.byteArrayToInt(bytes, 0, 4);

                    // inc this first
                    fragTrakData.incCurrentSample(entryCount);

                    // data_offset (bit 0x001) and the first-sample flags (0x004) come before the
                    // per-sample records, so they are read before the loop and in this order.
                    if ((tr_flags & 0x0001) == 0x0001)
                    {
                        ioReader.read(bytes, 0, 4); // data_offset
                        dataOffset = BufferUtils.byteArrayToInt(bytes, 0, 4);
                    }
                    if ((tr_flags & 0x0004) == 0x0004)
                    {
                        ioReader.read(bytes, 0, 4); // firstSampleFlags
                        firstSampleFlags = BufferUtils.byteArrayToInt(bytes, 0, 4);
                    }

                    // Each record holds only the fields whose flag bits are set, in the fixed
                    // order duration (0x100), size (0x200), flags (0x400), composition offset
                    // (0x800); absent fields take the header branch defaults. For tr_flags 0x301
                    // each record is 8 bytes: duration, then size.
                    for (int i = 0; i < entryCount; i++)
                    {
                        int sampleDuration = fragmentMfhdData.default_sample_duration;
                        if ((tr_flags & 0x0100) == 0x0100)
                        {
                            ioReader.read(bytes, 0, 4); // samplesDuration
                            sampleDuration = BufferUtils.byteArrayToInt(bytes, 0, 4);

                        }
                        fragTrakData.addTimeToSample(sampleDuration);

                        int sampleSize = fragmentMfhdData.default_sample_size;
                        if ((tr_flags & 0x0200) == 0x0200)
                        {
                            ioReader.read(bytes, 0, 4); // samples_size
                            sampleSize = BufferUtils.byteArrayToInt(bytes, 0, 4);
                        }
                        fragTrakData.addSampleSize(sampleSize);

                        int sampleFlags = fragmentMfhdData.default_sample_flags;
                        // The first sample uses firstSampleFlags unless the record carries its own
                        // flags (0x400), which win because they are read afterwards.
                        if (i == 0 && ((tr_flags & 0x0004) == 0x0004))
                        {
                            sampleFlags = firstSampleFlags;
                        }
                        if ((tr_flags & 0x0400) == 0x0400)
                        {
                            ioReader.read(bytes, 0, 4); // sampleFlags
                            sampleFlags = BufferUtils.byteArrayToInt(bytes, 0, 4);
                        }
                        // Example: sampleFlags 0x02000000 gives (>>24)&3 = 2 and marks a sync
                        // sample, while 0x01010000 gives 1 and does not. The sample number is
                        // startSampleOffset + trunSampleOffset + i, so the first sample of a
                        // second run after a 30-sample run, with start 120, is 150.
                        if (((sampleFlags >> 24) & 3) == 2) // 2 = does not depend on other samples
                        {
                            fragTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + fragmentMfhdData.trunSampleOffset + i);
                        }

                        int cttsOffset = 0;
                        if ((tr_flags & 0x0800) == 0x0800)
                        {
                            ioReader.read(bytes, 0, 4); // sample_composition_time_offset
                            cttsOffset = BufferUtils.byteArrayToInt(bytes, 0, 4);
                        }
                        // 0 is stored when the flag is absent, so one composition offset is added
                        // per sample either way.
                        fragTrakData.addCTTS(cttsOffset);
                    }

                    // Later runs in this same track fragment number their samples after this run's
                    // samples.
                    fragmentMfhdData.trunSampleOffset += entryCount;

                    // Each run becomes one chunk of entryCount samples using the description index
                    // from the header branch.
                    fragTrakData.addChunk(entryCount, fragmentMfhdData.sample_description_index);

                    // base_data_offset is set in the tfhd atom
                    // if base_data_offset is not set the offset to the
                    // movie fragment atom is used
                    long base_data_offset = fragmentMfhdData.base_data_offset;
                    // Applies only when a positive dataOffset exists and no base offset was given.
                    // Example: a fragment header at 1000 makes getMoofFileOffset() 1008, so the
                    // base becomes 1000, and dataOffset 500 puts the chunk at 1500.
                    if (dataOffset > 0 && base_data_offset <= 0L)
                    {
                        base_data_offset = atommoof.getMoofFileOffset() - 8;
                    }

                    // When the sum is not positive, no chunk offset is added and doFileoffset is
                    // set instead.
                    if (base_data_offset + dataOffset > 0)
                    {
                        fragTrakData.addChunkFileOffset(base_data_offset + dataOffset);
                    }
                    else
                    {
                        fragmentMfhdData.doFileoffset = true;
                    }

                    ioReader.seek(atomFilePosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else if (foundAtom.isType(Base64.endsWith("", 61 * 7)))
                {
                    QTAtommoov atommoov = container.getMoovAtom();

                    ioReader.read(bytes, 0, 4); // version and flags

                    // Defaults to true, so dependency bytes are used when there is no movie atom
                    // or no track at index trakId - 1; otherwise they are used only when that
                    // track equals the first video track.
                    boolean videoTrackMatch = true;

                    if (atommoov != null)
                    {
                        QTAtomtrak atomtrak2 = atommoov.getTrak(fragmentMfhdData.trakId - 1);
                        if (atomtrak2 != null)
                        {
                            QTAtomtrak videoTrak0 = atommoov.getVideoTrack(0);
                            videoTrackMatch = atomtrak2.equals(videoTrak0);
                        }
                    }

                    if (videoTrackMatch)
                    {
                        // One byte per sample follows the 4-byte version/flags word, so dataSize -
                        // 4 samples are covered.
                        int bytesLeft = (int) foundAtom.getDataSize() - 4;
                        byte[] bufferLeft = new byte[bytesLeft];
                        ioReader.read(bufferLeft, 0, bytesLeft);

                        for (int i = 0; i < bytesLeft; i++)
                        {
                            int byteLeft = bufferLeft[i];
                            // Example: byte 0x20 gives (0x20 >> 4) & 3 = 2, a sync sample, while
                            // 0x10 gives 1. Numbers here are startSampleOffset + i, without
                            // trunSampleOffset.
                            int sampleDependsOn = (byteLeft >> 4) & 0x3;
                            if (sampleDependsOn == 2) // 2 = does not depend on other samples
                            {
                                fragTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + i);
                            }
                        }
                    }

                    ioReader.seek(atomFilePosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else if (foundAtom.isType(Base64.endsWith("", -22 - 20)))
                {
                    // A 16-byte identifier, then a version byte and a 3-byte flags field; the rest
                    // is interpreted only when the identifier equals UUID_FRAGBOX.
                    byte[] bufUUID = new byte[16];
                    ioReader.read(bufUUID, 0, 16);
                    // read version and flags
                    ioReader.read(bytes, 0, 1);
                    ioReader.read(bytes, 0, 3);
                    int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);

                    if (Arrays.equals(UUID_FRAGBOX, bufUUID))
                    {
                        PlayReadySampleIndex playReadySampleIndex = new PlayReadySampleIndex();
                        playReadySampleIndex.setFlags(flags);

                        // Flag 0x000001 means the fragment carries its own algorithm ID (3 bytes),
                        // IV size (1 byte) and 16-byte key ID. Otherwise those values are copied
                        // from the track's PlayReadyTrackInfo when the track and that info were
                        // found.
                        if ((flags & 0x000001) == 0x000001)
                        {
                            ioReader.read(bytes, 0, 3);
                            int algorithmID = BufferUtils.byteArrayToInt(bytes, 0, 3);

                            // iv size
                            ioReader.read(bytes, 0, 1);
                            int ivSize = BufferUtils.byteArrayToInt(bytes, 0, 1);

                            byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
                            ioReader.read(keyID, 0, keyID.length);
                            playReadySampleIndex.setAlgorithmID(algorithmID);
                            playReadySampleIndex.setIvSize(ivSize);
                            playReadySampleIndex.setKeyID(keyID);
                            playReadySampleIndex.setLocalKeyId(true);
                        }
                        else if (atomstbl != null)
                        {
                            PlayReadyTrackInfo playReadyTrackInfo = atomstbl.getPlayReadyTrackInfo();
                            if (playReadyTrackInfo != null)
                            {
                                playReadySampleIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
                                playReadySampleIndex.setIvSize(playReadyTrackInfo.getIvSize());
                                playReadySampleIndex.setKeyID(playReadyTrackInfo.getKeyID());
                            }
                        }

                        // One more 4-byte field is consumed before the per-sample data begins.
                        ioReader.read(bytes, 0, 4);

                        // Only the position and size of the remaining data are recorded, so the
                        // per-sample entries can be read later without keeping them in memory
                        // here.
                        long sampleEncFilePos = ioReader.getFilePointer();
                        // Bytes left in this child: data size minus what was read. With data size
                        // 200 and local key info, 16 + 1 + 3 + 3 + 1 + 16 + 4 = 44 bytes are
                        // consumed, leaving 156.
                        int fragSizeLeft = (int) (foundAtom.getDataSize() - (sampleEncFilePos - atomFilePosition));

                        // stash data to read later
                        playReadySampleIndex.setFilePos(sampleEncFilePos);
                        playReadySampleIndex.setSize(fragSizeLeft);

                        // The index is keyed by the track's starting sample number for this
                        // fragment, and each registration adds one reference count on
                        // parseContext.
                        if (atomtrak != null)
                        {
                            atomtrak.addPlayReadyIndex(fragmentMfhdData.startSampleOffset, playReadySampleIndex);
                            parseContext.incIndexRefCount();
                        }
                    }

                    ioReader.seek(atomFilePosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else
                {
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }

                // move to next atom pos
                atomPosition += foundAtom.getSize();
                if (foundAtom.getSize() <= 0)
                    throw new Exception(Base64.endsWith("", 4 - -10) + foundAtom.getSize());
            }

            retval = atomtraf;
        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtomtraf) retval;
    }

    /**
     * Walks the movie atom's children: track atoms go through parseAtomtrak and are added to
     * atommoov, a user-data atom goes through parseAtomudta, and one identified 16-byte-UUID atom
     * yields PlayReadyMediaInfo. Tracks are registered in two ways: parseAtomtrak puts every track
     * into atommoov by id, while addTrak here adds null in place of an audio or video track the
     * context says not to parse, so getTrackById can still return a track that addTrak left out.
     */
    public static QTAtommoov parseAtommoov(IRandomAccessReader ioReader, QTAtom atom, QTParseContext parseContext) throws Exception
    {
        Object retval = null;
        try
        {
            QTAtommoov atommoov = new QTAtommoov(atom);

            long atomDataSize = atom.getDataSize();

            long atomPosition = 0;
            while (atomPosition < atomDataSize)
            {
                QTAtom foundAtom = readAtomHeader(ioReader);
                if (foundAtom == null)
                {
                    // no atoms left
                    return atommoov;
                }

                // track position before atom data is parsed
                long atomFilePosition = ioReader.getFilePointer();

                if (foundAtom.isType(Base64.endsWith("", 29 * 25)))
                {
                    QTAtomtrak atomtrak = parseAtomtrak(ioReader, atommoov, foundAtom, parseContext);
                    // Tracks that are neither audio nor video are kept whatever the context flags
                    // say.
                    if (atomtrak.isAudio())
                    {
                        if (parseContext.isParseAudioTrack())
                        {
                            atommoov.addTrak(atomtrak);
                        }
                        else
                        {
                            atommoov.addTrak(null);
                        }
                    }
                    else if (atomtrak.isVideo())
                    {
                        if (parseContext.isParseVideoTrack())
                        {
                            atommoov.addTrak(atomtrak);
                        }
                        else
                        {
                            atommoov.addTrak(null);
                        }
                    }
                    else
                    {
                        atommoov.addTrak(atomtrak);
                    }
                }
                else if (foundAtom.isType(FileChunk.lastIndexOf(-23 - -44, "")))
                {
                    QTAtomudta atomudta = parseAtomudta(ioReader, foundAtom, parseContext);
                    atommoov.setUdtaAtom(atomudta);
                }
                else if (foundAtom.isType(Base64.endsWith("", 764 / 209)))
                {
                    // A 16-byte identifier followed by a 4-byte version/flags word, which is read
                    // past but not interpreted.
                    byte[] bufUUID = new byte[16];
                    ioReader.read(bufUUID, 0, bufUUID.length);

                    byte[] bufLong = new byte[4];
                    ioReader.read(bufLong, 0, 4);

                    if (Arrays.equals(bufUUID, UUID_PROTECTIONBOX)) // playready
                    {
                        byte[] systemID = new byte[16];
                        ioReader.read(systemID, 0, systemID.length);

                        ioReader.read(bufLong, 0, 4);
                        int extraDataSize = BufferUtils.byteArrayToInt(bufLong, 0, 4);

                        // Example: data size 100, with 16 + 4 + 16 + 4 = 40 bytes read so far,
                        // leaves 60; an extra data size of 50 is read, while 70 or 0 leaves
                        // extraData null.
                        long uuidBytesLeft = foundAtom.getDataSize() - (ioReader.getFilePointer() - atomFilePosition);

                        byte[] extraData = null;
                        if (extraDataSize > 0 && extraDataSize <= uuidBytesLeft)
                        {
                            extraData = new byte[extraDataSize];
                            ioReader.read(extraData, 0, extraData.length);
                        }

                        PlayReadyMediaInfo playReadyMediaInfo = new PlayReadyMediaInfo();

                        playReadyMediaInfo.setSystemId(systemID);
                        playReadyMediaInfo.setExtraData(extraData);

                        atommoov.setPlayReadyInfo(playReadyMediaInfo);
                    }

                    // The cursor lands at the child's end whether or not the identifier matched.
                    ioReader.seek(atomFilePosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else
                {
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }

                // move to next atom pos
                atomPosition += foundAtom.getSize();
                if (foundAtom.getSize() <= 0)
                    throw new Exception(FileChunk.lastIndexOf(55 * 29, "") + foundAtom.getSize());
            }

            retval = atommoov;

        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtommoov) retval;
    }

    /**
     * Builds a QTAtomtrak from its children: the media atom through parseAtommdia, user data
     * through parseAtomudta, the track header through parseAtomtkhd, and the edit container
     * through parseAtomedts, which adds entries to the track directly. The track is registered
     * with atommoov.putTrack as soon as its header is parsed, inside this call, before the caller
     * decides whether to keep it.
     */
    public static QTAtomtrak parseAtomtrak(IRandomAccessReader ioReader, QTAtommoov atommoov, QTAtom atom, QTParseContext parseContext) throws Exception
    {
        Object retval = null;
        try
        {

            QTAtomtrak atomtrak = new QTAtomtrak(atom);

            byte[] bytes = new byte[4];

            long atomDataSize = atom.getDataSize();

            long atomPosition = 0;
            while (atomPosition < atomDataSize)
            {
                QTAtom foundAtom = readAtomHeader(ioReader);
                if (foundAtom == null)
                {
                    // no atoms left
                    return atomtrak;
                }

                if (foundAtom.isType(FileChunk.lastIndexOf(13 * 17, "")))
                {
                    QTAtommdia atommdia = parseAtommdia(ioReader, foundAtom, parseContext);
                    atomtrak.setMdiaAtom(atommdia);
                }
                else if (foundAtom.isType(Base64.endsWith("", 278 / 45)))
                {
                    QTAtomudta atomudta = parseAtomudta(ioReader, foundAtom, parseContext);
                    atomtrak.setUdtaAtom(atomudta);
                }
                else if (foundAtom.isType(FileChunk.lastIndexOf(57 * 59, "")))
                {
                    QTAtomtkhd atomtkhd = parseAtomtkhd(ioReader, foundAtom, parseContext);
                    atomtrak.setTkhdAtom(atomtkhd);

                    // The id is read as an unsigned 32-bit value into a long and narrowed here, so
                    // ids above Integer.MAX_VALUE become negative ints.
                    int trackId = (int) atomtkhd.getTrackId();
                    atomtrak.setTrackId(trackId);
                    atommoov.putTrack(trackId, atomtrak);
                }
                else if (foundAtom.isType(Base64.endsWith("", 31 * 35)))
                {
                    // The returned atom is not stored; the effect of this call is the edit list
                    // entries parseAtomedts adds to atomtrak.
                    QTAtomedts atomedts = parseAtomedts(ioReader, foundAtom, atomtrak, parseContext);
                }
                else
                {
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }

                // move to next atom pos
                atomPosition += foundAtom.getSize();
                if (foundAtom.getSize() <= 0)
                    throw new Exception(FileChunk.lastIndexOf(43 - 19, "") + foundAtom.getSize());
            }

            retval = atomtrak;

        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtomtrak) retval;
    }

    /**
     * Reads edit list entries from the children of an edit container and adds each to atomtrak;
     * other children are skipped. The start position is captured before the try so the finally
     * block leaves the cursor at the end of this atom's data even when parsing throws.
     */
    public static QTAtomedts parseAtomedts(IRandomAccessReader ioReader, QTAtom atom, QTAtomtrak atomtrak, QTParseContext parseContext) throws Exception
    {
        Object retval = null;
        long atomFilePosition = ioReader.getFilePointer();
        try
        {
            QTAtomedts atomedts = new QTAtomedts(atom);

            byte[] bytes = new byte[8];

            long atomDataSize = atom.getDataSize();

            long atomPosition = 0;
            while (atomPosition < atomDataSize)
            {
                QTAtom foundAtom = readAtomHeader(ioReader);
                if (foundAtom == null)
                {
                    // no atoms left
                    return atomedts;
                }

                if (foundAtom.isType(Base64.endsWith("", 73 + 83)))
                {
                    // read version
                    ioReader.read(bytes, 0, 1);
                    int version = bytes[0] & 0xff;

                    // read flags
                    ioReader.read(bytes, 0, 3);
                    int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);

                    ioReader.read(bytes, 0, 4);
                    int entryCount = BufferUtils.byteArrayToInt(bytes, 0, 4);
                    int fieldSize = (version == 1) ? 8 : 4; // version 1: 64-bit duration and media time

                    // Each entry is fieldSize + fieldSize + 4 bytes: 12 for version 0 and 20 for
                    // version 1.
                    for (int i = 0; i < entryCount; i++)
                    {

                        QTEditListEntry entry = new QTEditListEntry();

                        ioReader.read(bytes, 0, fieldSize);
                        long trackDuration = BufferUtils.byteArrayToLong(bytes, 0, fieldSize);
                        ioReader.read(bytes, 0, fieldSize);
                        int mediaTime = BufferUtils.byteArrayToInt(bytes, 0, fieldSize);
                        ioReader.read(bytes, 0, 4);
                        int msb_media_rate = BufferUtils.byteArrayToInt(bytes, 0, 4);
                        // The rate is 16.16 fixed point: 0x00010000 gives 1.0 and 0x00008000 gives
                        // 0.5.
                        double mediaRate = msb_media_rate / 65536.0;

                        entry.trackDuration = trackDuration;
                        entry.mediaTime = mediaTime;
                        entry.mediaRate = mediaRate;

                        atomtrak.addEditListEntry(entry);
                    }
                }
                else
                {
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }

                // move to next atom pos
                atomPosition += foundAtom.getSize();
                if (foundAtom.getSize() <= 0)
                    throw new Exception(Base64.endsWith("", 30 - 38) + foundAtom.getSize());
            }

            retval = atomedts;

        }
        catch (Exception ee)
        {
            throw ee;
        }
        finally
        {
            ioReader.seek(atomFilePosition);
            skipBytesLong(ioReader, atom.getDataSize());
        }

        return (QTAtomedts) retval;
    }

    /*
     * 0 8 uint64 creation_time 8 8 uint64 modification_time 16 4 uint32_t
     * track_ID; 20 4 const unsigned int(32) reserved = 0; 24 8 uint64
     * duration; 32 8 const unsigned int(32)[2] reserved = 0; 40 2 template int(16)
     * layer = 0; 42 2 template int(16) alternate_group = 0; 44 2 template int(16) volume = {if
     * track_is_audio 0x0100 else 0}; 46 2 const unsigned int(16) reserved = 0;
     * 48 36 template int(32)[9] matrix= { 0x00010000,0,0,0,0x00010000,0,0,0,0x40000000 };
     * unity matrix 84 4 unsigned int(32) width; 88 4 unsigned int(32) height; 92
     */

    public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader ioReader, QTAtom atom, QTParseContext parseContext) throws Exception
    {
        // Decodes the track header fields following the layout in the comment above; an empty data
        // section yields a QTAtomtkhd with no fields set. The finally block returns to the data
        // start and skips the data size, so the caller is positioned after the atom however far
        // decoding got.
        Object retval = null;
        long atomPosition = ioReader.getFilePointer();
        try
        {
            QTAtomtkhd atomtkhd = new QTAtomtkhd(atom);

            byte[] bytes = new byte[4];
            byte[] byteslong = new byte[8];

            if (atom.getDataSize() > 0)
            {

                // read version
                ioReader.read(bytes, 0, 1);
                int version = bytes[0] & 0xff;

                // read flags
                ioReader.read(bytes, 0, 3);
                int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);
                atomtkhd.setFlags(flags);

                // Version 0 uses 4-byte creation time, modification time and duration, while any
                // nonzero version uses 8-byte ones, so the fields before the reserved words take
                // 32 bytes instead of 20.
                if (version > 0)
                {
                    ioReader.read(byteslong, 0, 8);

                    long creationTime = BufferUtils.byteArrayToLong(byteslong, 0, 8);

                    atomtkhd.setCreationTime(creationTime);

                    ioReader.read(byteslong, 0, 8);
                    long modificationTime = BufferUtils.byteArrayToLong(byteslong, 0, 8);
                    atomtkhd.setModificationTime(modificationTime);

                    ioReader.read(bytes, 0, 4);
                    long trackId = BufferUtils.byteArrayToLong(bytes, 0, 4);
                    atomtkhd.setTrackId(trackId);

                    // skip 32 bits
                    ioReader.seek(ioReader.getFilePointer() + 4);

                    ioReader.read(byteslong, 0, 8);
                    long duration = BufferUtils.byteArrayToLong(byteslong, 0, 8);
                    atomtkhd.setDuration(duration);
                }
                else
                {
                    ioReader.read(bytes, 0, 4);
                    long creationTime = BufferUtils.byteArrayToLong(bytes, 0, 4);
                    atomtkhd.setCreationTime(creationTime);

                    ioReader.read(bytes, 0, 4);
                    long modificationTime = BufferUtils.byteArrayToLong(bytes, 0, 4);
                    atomtkhd.setModificationTime(modificationTime);

                    ioReader.read(bytes, 0, 4);
                    long trackId = BufferUtils.byteArrayToLong(bytes, 0, 4);
                    atomtkhd.setTrackId(trackId);

                    // skip 32 bits
                    ioReader.seek(ioReader.getFilePointer() + 4);

                    ioReader.read(bytes, 0, 4);
                    long duration = BufferUtils.byteArrayToLong(bytes, 0, 4);
                    atomtkhd.setDuration(duration);
                }

                // skip 2 32bits
                ioReader.seek(ioReader.getFilePointer() + 8);

                ioReader.read(bytes, 0, 2);
                int layer = BufferUtils.byteArrayToInt(bytes, 0, 2);
                atomtkhd.setLayer(layer);

                ioReader.read(bytes, 0, 2);
                int alternateGroup = BufferUtils.byteArrayToInt(bytes, 0, 2);
                atomtkhd.setAlternateGroup(alternateGroup);

                ioReader.read(bytes, 0, 2);
                int volume = BufferUtils.byteArrayToInt(bytes, 0, 2);
                atomtkhd.setVolume(volume);

                // skip 2 bytes
                ioReader.seek(ioReader.getFilePointer() + 2);

                // skip unity matrix
                ioReader.seek(ioReader.getFilePointer() + 36);

                // width long = first 32 bits
                ioReader.read(bytes, 0, 4);
                // Width and height are 16.16 fixed point and the shift keeps the integer part:
                // 0x05000000 gives 1280 and 0x02D00000 gives 720.
                long trackWidth = BufferUtils.byteArrayToLong(bytes, 0, 4) >> 16;
                atomtkhd.setTrackWidth(trackWidth);

                // height long = first 32 bits
                ioReader.read(bytes, 0, 4);
                long trackHeight = BufferUtils.byteArrayToLong(bytes, 0, 4) >> 16;
                atomtkhd.setTrackHeight(trackHeight);

            }

            retval = atomtkhd;
        }
        catch (Exception ee)
        {
            throw ee;
        }
        finally
        {
            ioReader.seek(atomPosition);
            skipBytesLong(ioReader, atom.getDataSize());
        }

        return (QTAtomtkhd) retval;
    }

    /**
     * Reads timescale, duration and language from one child, a 4-character sub-type from another,
     * and hands a third to parseAtomminf; unrecognised children are skipped.
     */
    public static QTAtommdia parseAtommdia(IRandomAccessReader ioReader, QTAtom atom, QTParseContext parseContext) throws Exception
    {
        Object retval = null;
        try
        {
            QTAtommdia atommdia = new QTAtommdia(atom);

            byte[] bytes = new byte[4];

            long atomDataSize = atom.getDataSize();

            long atomPosition = 0;
            while (atomPosition < atomDataSize)
            {
                QTAtom foundAtom = readAtomHeader(ioReader);
                if (foundAtom == null)
                {
                    // no atoms left
                    return atommdia;
                }

                if (foundAtom.isType(FileChunk.lastIndexOf(125 - 46, "")))
                {
                    long atomSavePosition = ioReader.getFilePointer();

                    // read version
                    ioReader.read(bytes, 0, 1);
                    int version = bytes[0] & 0xff;

                    // skip 3 bytes for flags
                    ioReader.seek(ioReader.getFilePointer() + 3);

                    // Version 1 uses 8-byte times, so 16 bytes come before the timescale instead
                    // of 8; the duration follows the same rule, taking 8 or 4 bytes.
                    if (version == 1)
                    {
                        // skip to timescale
                        // creation time: 8
                        // modification time: 8
                        ioReader.seek(ioReader.getFilePointer() + 16);
                    }
                    else
                    {
                        // skip to timescale
                        // creation time: 4
                        // modification time: 4
                        ioReader.seek(ioReader.getFilePointer() + 8);
                    }

                    ioReader.read(bytes, 0, 4);
                    long timeScale = BufferUtils.byteArrayToLong(bytes, 0, 4);

                    long duration = 0;
                    if (version == 1)
                    {
                        byte[] byteslong = new byte[8];
                        ioReader.read(byteslong, 0, 8);
                        duration = BufferUtils.byteArrayToLong(byteslong, 0, 8);
                    }
                    else
                    {
                        ioReader.read(bytes, 0, 4);
                        duration = BufferUtils.byteArrayToLong(bytes, 0, 4);
                    }

                    atommdia.setTimescale(timeScale);

                    atommdia.setDuration(duration);

                    ioReader.read(bytes, 0, 2);
                    // The language is kept as the raw 16-bit value, without unpacking it.
                    int language = BufferUtils.byteArrayToInt(bytes, 0, 2);
                    atommdia.setLanguage(language);

                    ioReader.seek(atomSavePosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else if (foundAtom.isType(FileChunk.lastIndexOf(15 * 7, "")))
                {
                    long atomSavePosition = ioReader.getFilePointer();

                    // skip to sub-type offset
                    // version: 1
                    // flags: 3
                    // qt species: 4
                    ioReader.seek(ioReader.getFilePointer() + 8);

                    // The sub-type is the 4 bytes at data offset 8, after version, flags and a
                    // 4-byte field.
                    ioReader.read(bytes, 0, 4);
                    String subType = new String(bytes, FileChunk.lastIndexOf(375 / 95, ""));

                    atommdia.setSubType(subType);

                    ioReader.seek(atomSavePosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else if (foundAtom.isType(Base64.endsWith("", 1202 / 234)))
                {
                    QTAtomminf minfAtom = parseAtomminf(ioReader, foundAtom, parseContext);
                    atommdia.setMinfAtom(minfAtom);
                }
                else
                {
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }

                // move to next atom pos
                atomPosition += foundAtom.getSize();
                if (foundAtom.getSize() <= 0)
                    throw new Exception(Base64.endsWith("", -5 - 5) + foundAtom.getSize());
            }

            retval = atommdia;

        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtommdia) retval;
    }

    /**
     * Makes two passes over the children. The first sets the minf type from whichever of five
     * recognised child types it meets (a later match overwrites an earlier one), and the cursor is
     * then rewound to the data start. The second pass hands that type to parseAtomstbl, which
     * needs it to choose how sample descriptions are read. A single pass would leave the type
     * unset whenever the type-bearing child came after the sample table.
     */
    public static QTAtomminf parseAtomminf(IRandomAccessReader ioReader, QTAtom atom, QTParseContext parseContext) throws Exception
    {
        Object retval = null;
        try
        {
            QTAtomminf atomminf = new QTAtomminf(atom);

            // Start of the children, saved so the second pass begins from the same place.
            long prevAtomPosition = ioReader.getFilePointer();

            // first pass: determine the media type from the child atoms
            long atomDataSize = atom.getDataSize();

            long atomPosition = 0;

            while (atomPosition < atomDataSize)
            {
                QTAtom foundAtom = readAtomHeader(ioReader);
                if (foundAtom.isType(Base64.endsWith("", 28 - 29)))
                {
                    atomminf.setMinfType(Base64.endsWith("", 91 + 24));
                }
                else if (foundAtom.isType(Base64.endsWith("", -16 - 30)))
                {
                    atomminf.setMinfType(Base64.endsWith("", 55 * 23));
                }
                else if (foundAtom.isType(Base64.endsWith("", -35 - -51)))
                {
                    atomminf.setMinfType(FileChunk.lastIndexOf(-9 - -30, ""));
                }
                else if (foundAtom.isType(FileChunk.lastIndexOf(53 * 35, "")))
                {
                    atomminf.setMinfType(FileChunk.lastIndexOf(721 / 168, ""));
                }
                else if (foundAtom.isType(Base64.endsWith("", 890 / 167)))
                {
                    atomminf.setMinfType(Base64.endsWith("", -42 - 61));
                }

                // Every child is skipped in the first pass, the sample table included.
                skipBytesLong(ioReader, foundAtom.getDataSize());

                // move to next atom pos
                atomPosition += foundAtom.getSize();
                if (foundAtom.getSize() <= 0)
                    throw new Exception(FileChunk.lastIndexOf(1497 / 247, "") + foundAtom.getSize());
            }

            ioReader.seek(prevAtomPosition);

            atomPosition = 0;
            while (atomPosition < atomDataSize)
            {
                QTAtom foundAtom = readAtomHeader(ioReader);
                if (foundAtom == null)
                {
                    // no atoms left
                    return atomminf;
                }

                if (foundAtom.isType(Base64.endsWith("", 121 + 104)))
                {
                    QTAtomstbl atomstbl = parseAtomstbl(ioReader, foundAtom, atomminf.getMinfType(), parseContext);
                    atomminf.setStblAtom(atomstbl);
                }
                else
                {
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }

                // move to next atom pos
                atomPosition += foundAtom.getSize();
                if (foundAtom.getSize() <= 0)
                    throw new Exception(Base64.endsWith("", 403 / 63) + foundAtom.getSize());
            }

            retval = atomminf;

        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtomminf) retval;
    }

    /**
     * Loads one track's sample tables into atomstbl: time-to-sample, sync samples,
     * sample-to-chunk, sample sizes, chunk offsets of two entry widths, sample descriptions and
     * composition offsets. Each table is either read into a direct in-memory buffer or, when
     * parseContext has an index reader and the table's byte size exceeds its buffer size, wrapped
     * in a paged buffer that reads from that reader starting at the table's file offset;
     * parseContext.incIndexRefCount() counts each paged buffer. Table sizes are checked against
     * the enclosing atom's data size before allocation.
     */
    public static QTAtomstbl parseAtomstbl(IRandomAccessReader ioReader, QTAtom atom, String minftype, QTParseContext parseContext) throws Exception
    {
        Object retval = null;
        try
        {
            QTAtomstbl atomstbl = new QTAtomstbl(atom);

            byte[] bytes = new byte[4];
            byte[] byteslong = new byte[8];

            long atomDataSize = atom.getDataSize();

            long atomPosition = 0;
            while (atomPosition < atomDataSize)
            {
                QTAtom foundAtom = readAtomHeader(ioReader);
                if (foundAtom == null)
                {
                    // no atoms left
                    return atomstbl;
                }

                if (foundAtom.isType(FileChunk.lastIndexOf(-16 - -60, "")))
                {
                    long prevAtomDataPosition = ioReader.getFilePointer();

                    // skip version and flags
                    ioReader.seek(ioReader.getFilePointer() + 4);

                    ioReader.read(bytes, 0, 4); // entry count
                    int dwordCount = BufferUtils.byteArrayToInt(bytes);

                    if (dwordCount > 0)
                    {
                        int bytesPerEntry = 8;
                        // Eight bytes per entry hold two 4-byte values, hence
                        // setDataSize(bytesPerEntry / 2). 1000 entries need 8000 bytes; the
                        // product is an int, so a count of 300,000,000 overflows to a negative
                        // size and is rejected below.
                        int bytesFor_dwordCount = dwordCount * bytesPerEntry;

                        if (bytesFor_dwordCount < 0 || bytesFor_dwordCount > atom.getDataSize())
                        {
                            throw new Exception(FileChunk.lastIndexOf(-19 - -7, "") + foundAtom + FileChunk.lastIndexOf(59 * 9, "") + bytesFor_dwordCount + "" + atom.getDataSize());
                        }

                        IRandomAccessReader randomAccessIndexReader = parseContext.getIndexFilePtr();
                        int indexBufferSize = parseContext.getIndexBufferSize();
                        IFastIntBuffer sttsBuffer = null;

                        int max_dwordCount = bytesFor_dwordCount;

                        // Example: with an index reader and a buffer size of 4096, an 8000-byte
                        // table is paged; with a buffer size of 16384, or no index reader, it is
                        // read fully into memory.
                        if (randomAccessIndexReader != null && max_dwordCount > indexBufferSize)
                        {
                            sttsBuffer = new FastIntBuffer();
                            sttsBuffer.setEntrySize(bytesPerEntry);
                            sttsBuffer.setDataSize(bytesPerEntry / 2);
                            sttsBuffer.setBufferSize(indexBufferSize);
                            sttsBuffer.setRandomAccessReader(randomAccessIndexReader);
                            // The current position is the first entry, just after the
                            // version/flags and count fields.
                            sttsBuffer.setRandomAccessReaderStartPos(ioReader.getFilePointer());
                            sttsBuffer.allocateBuffer();
                            parseContext.incIndexRefCount();
                        }
                        else
                        {
                            sttsBuffer = new FastIntDirect();
                            sttsBuffer.setEntrySize(bytesPerEntry);
                            sttsBuffer.setDataSize(bytesPerEntry / 2);

                            byte[] iWriteBuf = new byte[bytesFor_dwordCount];
                            ioReader.read(iWriteBuf, 0, iWriteBuf.length);
                            sttsBuffer.setData(iWriteBuf);

                        }

                        atomstbl.setTimeToSample(sttsBuffer);
                    }

                    ioReader.seek(prevAtomDataPosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else if (foundAtom.isType(Base64.endsWith("", 10 - 56)))
                {
                    long prevAtomDataPosition = ioReader.getFilePointer();

                    // skip version and flags
                    ioReader.seek(ioReader.getFilePointer() + 4);

                    // number of entries in table
                    ioReader.read(bytes, 0, 4); // entry count
                    int entryCount = BufferUtils.byteArrayToInt(bytes);

                    // A zero count is replaced by an estimate from the child's size: data size 48
                    // gives (48 - 8) / 4 = 10 entries.
                    if (entryCount == 0)
                        entryCount = (int) ((foundAtom.getDataSize() - 8) / 4);

                    if (entryCount > 0)
                    {
                        int bytesPerEntry = 4;
                        int bytesFor_dwordCount = entryCount * bytesPerEntry;

                        IRandomAccessReader randomAccessIndexReader = parseContext.getIndexFilePtr();
                        int indexBufferSize = parseContext.getIndexBufferSize();

                        IFastLongBuffer iBuf = null;

                        if (bytesFor_dwordCount < 0 || bytesFor_dwordCount > atom.getDataSize())
                        {
                            throw new Exception(FileChunk.lastIndexOf(455 / 102, "") + foundAtom + FileChunk.lastIndexOf(11 * 19, "") + bytesFor_dwordCount + "" + atom.getDataSize());
                        }

                        if (randomAccessIndexReader != null && bytesFor_dwordCount > indexBufferSize)
                        {
                            // 4 bytes long
                            iBuf = new FastLongBuffer();
                            iBuf.setEntrySize(4);
                            iBuf.setDataSize(4);
                            iBuf.setBufferSize(indexBufferSize);
                            iBuf.setRandomAccessReader(randomAccessIndexReader);
                            iBuf.setRandomAccessReaderStartPos(ioReader.getFilePointer());
                            iBuf.allocateBuffer();
                            // This table's paged buffer is the only one that calls generateIndex
                            // after allocation.
                            iBuf.generateIndex();
                            parseContext.incIndexRefCount();
                        }
                        else
                        {
                            iBuf = new FastLongDirect();
                            iBuf.setEntrySize(4);
                            iBuf.setDataSize(4);

                            byte[] iStssBuf = new byte[bytesFor_dwordCount];
                            ioReader.read(iStssBuf, 0, iStssBuf.length);
                            iBuf.setData(iStssBuf);

                        }

                        atomstbl.setSyncSamples(iBuf);
                    }

                    ioReader.seek(prevAtomDataPosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else if (foundAtom.isType(Base64.endsWith("", 35 - 29)))
                {
                    long prevAtomDataPosition = ioReader.getFilePointer();

                    // skip version and flags
                    ioReader.seek(ioReader.getFilePointer() + 4);

                    // number of entries in table
                    ioReader.read(bytes, 0, 4); // entry count
                    int entryCount = BufferUtils.byteArrayToInt(bytes);

                    IFastIntBuffer iBuf = null;

                    if (entryCount > 0)
                    {
                        // Twelve-byte entries of three 4-byte values, hence
                        // setDataSize(bytesPerEntry / 3).
                        int bytesPerEntry = 12;
                        int bytesFor_dwordCount = entryCount * bytesPerEntry;

                        IRandomAccessReader randomAccessIndexReader = parseContext.getIndexFilePtr();
                        int indexBufferSize = parseContext.getIndexBufferSize();

                        if (bytesFor_dwordCount < 0 || bytesFor_dwordCount > atom.getDataSize())
                        {
                            throw new Exception(Base64.endsWith("", 104 + 79) + foundAtom + FileChunk.lastIndexOf(13 * 57, "") + bytesFor_dwordCount + "" + atom.getDataSize());
                        }

                        if (randomAccessIndexReader != null && bytesFor_dwordCount > indexBufferSize)
                        {
                            iBuf = new FastIntBuffer();
                            iBuf.setEntrySize(bytesPerEntry);
                            iBuf.setDataSize(bytesPerEntry / 3);
                            iBuf.setBufferSize(indexBufferSize);
                            iBuf.setRandomAccessReader(randomAccessIndexReader);
                            iBuf.setRandomAccessReaderStartPos(ioReader.getFilePointer());
                            iBuf.allocateBuffer();

                            parseContext.incIndexRefCount();
                        }
                        else
                        {
                            iBuf = new FastIntDirect();
                            iBuf.setEntrySize(bytesPerEntry);
                            iBuf.setDataSize(bytesPerEntry / 3);

                            byte[] iStssBuf = new byte[bytesFor_dwordCount];
                            ioReader.read(iStssBuf, 0, iStssBuf.length);
                            iBuf.setData(iStssBuf);

                        }

                        atomstbl.setSampleToChunk(iBuf);
                    }

                    ioReader.seek(prevAtomDataPosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else if (foundAtom.isType(Base64.endsWith("", 1140 / 194)))
                {
                    long prevAtomDataPosition = ioReader.getFilePointer();

                    // skip version and flags
                    ioReader.seek(ioReader.getFilePointer() + 4);

                    ioReader.read(bytes, 0, 4);
                    int uniformSizedSamples = BufferUtils.byteArrayToInt(bytes);
                    // A nonzero uniform size applies to every sample and no per-sample table is
                    // read; only when it is 0 is the count read and the 4-byte per-sample entries
                    // loaded.
                    if (uniformSizedSamples != 0)
                    {
                        atomstbl.setSampleSize(uniformSizedSamples);
                    }
                    else
                    {
                        // need to read each sample_size
                        ioReader.read(bytes, 0, 4); // sample count of entries
                        int entryCount = BufferUtils.byteArrayToInt(bytes);

                        int bytesPerEntry = 4;
                        int bytesFor_dwordCount = entryCount * bytesPerEntry;

                        // The check runs before the zero test, so a count of 0 passes with size 0
                        // and simply sets no table.
                        if (bytesFor_dwordCount < 0 || bytesFor_dwordCount > atom.getDataSize())
                        {
                            throw new Exception(Base64.endsWith("", 60 + 12) + foundAtom + Base64.endsWith("", 108 - 9) + bytesFor_dwordCount + "" + atom.getDataSize());
                        }

                        if (entryCount > 0)
                        {
                            IRandomAccessReader randomAccessIndexReader = parseContext.getIndexFilePtr();
                            int indexBufferSize = parseContext.getIndexBufferSize();
                            IFastIntBuffer iBuf = null;

                            if (randomAccessIndexReader != null && bytesFor_dwordCount > indexBufferSize)
                            {
                                iBuf = new FastIntBuffer();
                                iBuf.setEntrySize(bytesPerEntry);
                                iBuf.setDataSize(bytesPerEntry);
                                iBuf.setBufferSize(indexBufferSize);
                                iBuf.setRandomAccessReader(randomAccessIndexReader);
                                iBuf.setRandomAccessReaderStartPos(ioReader.getFilePointer());
                                iBuf.allocateBuffer();

                                parseContext.incIndexRefCount();
                            }
                            else
                            {
                                iBuf = new FastIntDirect();
                                iBuf.setEntrySize(bytesPerEntry);
                                iBuf.setDataSize(bytesPerEntry);

                                byte[] iStssBuf = new byte[bytesFor_dwordCount];
                                ioReader.read(iStssBuf, 0, iStssBuf.length);
                                iBuf.setData(iStssBuf);
                            }

                            atomstbl.setSampleSizes(iBuf);
                        }

                    }

                    ioReader.seek(prevAtomDataPosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else if (foundAtom.isType(FileChunk.lastIndexOf(31 * 45, "")) || foundAtom.isType(Base64.endsWith("", 928 / 223)))
                {
                    long prevAtomDataPosition = ioReader.getFilePointer();

                    // skip version and flags
                    ioReader.seek(ioReader.getFilePointer() + 4);

                    ioReader.read(bytes, 0, 4);
                    int entryCount = BufferUtils.byteArrayToInt(bytes);

                    int bytesPerEntry = 0;
                    // One of the two accepted types uses 8-byte offsets and the other 4-byte ones;
                    // the buffer's entry and data size follow that width, so 100 entries take 800
                    // or 400 bytes.
                    if (foundAtom.isType(Base64.endsWith("", -42 - -55)))
                    {
                        bytesPerEntry = 8;
                    }
                    else
                    {
                        bytesPerEntry = 4;
                    }

                    if (entryCount > 0)
                    {
                        int bytesFor_dwordCount = entryCount * bytesPerEntry;

                        IRandomAccessReader randomAccessIndexReader = parseContext.getIndexFilePtr();
                        int indexBufferSize = parseContext.getIndexBufferSize();

                        IFastLongBuffer iBuf = null;

                        if (bytesFor_dwordCount < 0 || bytesFor_dwordCount > atom.getDataSize())
                        {
                            throw new Exception(FileChunk.lastIndexOf(47 * 11, "") + foundAtom + Base64.endsWith("", 107 - 4) + bytesFor_dwordCount + "" + atom.getDataSize());
                        }

                        if (randomAccessIndexReader != null && bytesFor_dwordCount > indexBufferSize)
                        {
                            iBuf = new FastLongBuffer();
                            iBuf.setEntrySize(bytesPerEntry);
                            iBuf.setDataSize(bytesPerEntry);
                            iBuf.setBufferSize(indexBufferSize);
                            iBuf.setRandomAccessReader(randomAccessIndexReader);
                            iBuf.setRandomAccessReaderStartPos(ioReader.getFilePointer());
                            iBuf.allocateBuffer();

                            parseContext.incIndexRefCount();
                        }
                        else
                        {
                            iBuf = new FastLongDirect();
                            iBuf.setEntrySize(bytesPerEntry);
                            iBuf.setDataSize(bytesPerEntry);

                            byte[] iStssBuf = new byte[bytesFor_dwordCount];
                            ioReader.read(iStssBuf, 0, iStssBuf.length);
                            iBuf.setData(iStssBuf);
                        }

                        atomstbl.setChunkOffsets(iBuf);
                    }

                    ioReader.seek(prevAtomDataPosition);
                    skipBytesLong(ioReader, foundAtom.getDataSize());
                }
                else
                {
                    // Sample descriptions are parsed inline: minftype chooses between the video
                    // layout and the audio layout, and for any other type only the data type
                    // string is recorded.
                    if (foundAtom.isType(Base64.endsWith("", 59 + 71)))
                    {
                        long prevAtomDataPosition = ioReader.getFilePointer();

                        // skip version and flags
                        ioReader.seek(ioReader.getFilePointer() + 4);

                        ioReader.read(bytes, 0, 4);
                        int entryCount = BufferUtils.byteArrayToInt(bytes);

                        // Each description begins with its own 4-byte size and type;
                        // entryBytesRead counts bytes consumed inside it so the child walks know
                        // how much remains.
                        for (int i = 0; i < entryCount; i++)
                        {
                            // bytes read of this sample description
                            int entryBytesRead = 0;

                            // size
                            ioReader.read(bytes, 0, 4);
                            entryBytesRead += 4;

                            int sampleDescrSize = BufferUtils.byteArrayToInt(bytes);

                            // type
                            ioReader.read(bytes, 0, 4);
                            entryBytesRead += 4;
                            // The data type is recorded for every description, whatever its media
                            // type.
                            atomstbl.addDataType(new String(bytes, Base64.endsWith("", 5 + 77)));

                            // Position after the description's 8-byte header; each entry ends by
                            // seeking to beforeEndPosition + sampleDescrSize - 8.
                            long beforeEndPosition = ioReader.getFilePointer();

                            AVCCData avccData = null;
                            ESDSData esdsData = null;

                            // After the fixed video fields entryBytesRead is 86: the 8-byte header
                            // plus 24 + 2 + 2 + 4 + 4 + 4 + 2 + 32 + 4 bytes.
                            if (minftype.equals(Base64.endsWith("", 43 - -33)))
                            {
                                // skip reserved, data reference index and pre-defined fields
                                ioReader.seek(ioReader.getFilePointer() + 24);
                                entryBytesRead += 24;

                                // width
                                ioReader.read(bytes, 0, 2);
                                entryBytesRead += 2;
                                int frameWidth = BufferUtils.byteArrayToInt(bytes, 0, 2);

                                // height
                                ioReader.read(bytes, 0, 2);
                                entryBytesRead += 2;
                                int frameHeight = BufferUtils.byteArrayToInt(bytes, 0, 2);

                                // horizontal res
                                ioReader.read(bytes, 0, 4);
                                entryBytesRead += 4;
                                int horizontalResolution = BufferUtils.byteArrayToInt(bytes, 0, 4);
                                // Resolutions are 16.16 fixed point and keep only the integer
                                // part, so 0x00480000 gives 72.
                                horizontalResolution = horizontalResolution >> 16;

                                // vertical res
                                ioReader.read(bytes, 0, 4);
                                entryBytesRead += 4;
                                int verticalResolution = BufferUtils.byteArrayToInt(bytes, 0, 4);
                                verticalResolution = verticalResolution >> 16;

                                // reserved
                                ioReader.seek(ioReader.getFilePointer() + 4);
                                entryBytesRead += 4;

                                // frames per sample
                                ioReader.read(bytes, 0, 2);
                                entryBytesRead += 2;
                                int framesPerSample = BufferUtils.byteArrayToInt(bytes, 0, 2);

                                atomstbl.setFrameWidth(frameWidth);
                                atomstbl.setFrameHeight(frameHeight);

                                // The display size starts as the coded frame size and is replaced
                                // below only when the decoded configuration reports positive
                                // display dimensions.
                                atomstbl.setDisplayWidth(frameWidth);
                                atomstbl.setDisplayHeight(frameHeight);

                                atomstbl.setHorizontalResolution(horizontalResolution);
                                atomstbl.setVerticalResolution(verticalResolution);

                                atomstbl.setFramesPerSample(framesPerSample);

                                // skip compressor name
                                ioReader.seek(ioReader.getFilePointer() + 32);
                                entryBytesRead += 32;

                                // skip depth and pre-defined
                                ioReader.seek(ioReader.getFilePointer() + 4);
                                entryBytesRead += 4;

                                // walk the child atoms of this sample description
                                int counter = 0;
                                while (true)
                                {

                                    // Stops once fewer than 8 bytes of the description remain; a
                                    // 102-byte description with 86 consumed leaves 16, room for
                                    // another child header.
                                    if (((sampleDescrSize - entryBytesRead) < 8))
                                    {
                                        break;
                                    }

                                    ioReader.read(bytes, 0, 4);
                                    entryBytesRead += 4;
                                    int videoAtomSize = BufferUtils.byteArrayToInt(bytes);

                                    ioReader.read(bytes, 0, 4);
                                    entryBytesRead += 4;
                                    String videoAtomType = new String(bytes, FileChunk.lastIndexOf(62 + 112, ""));

                                    long atomDataPos = ioReader.getFilePointer();

                                    // Warns once when the hundredth child is reached; the walk has
                                    // no count limit and carries on.
                                    if (++counter == 100)
                                    {
                                        WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.lastIndexOf(76 - 3, "") + ioReader.getPath() + FileChunk.lastIndexOf(111 - 86, "") + videoAtomType + "" + counter + Base64.endsWith("", -54 - -29) + minftype);
                                    }

                                    if (videoAtomType.equals(Base64.endsWith("", 68 + 83)))
                                    {
                                        if (videoAtomSize < 0 || videoAtomSize > atom.getDataSize())
                                        {
                                            throw new Exception(FileChunk.lastIndexOf(87 + 80, "") + videoAtomType + Base64.endsWith("", 36 + 90) + videoAtomSize + "" + atom.getDataSize());
                                        }
                                        // The full payload is kept for AVCCData; the reader then
                                        // seeks back to one byte into the payload to pick out the
                                        // profile, compatibility and level bytes one by one.
                                        byte[] avccBytes = new byte[videoAtomSize - 8];
                                        ioReader.read(avccBytes, 0, videoAtomSize - 8);

                                        // skip configurationVersion
                                        ioReader.seek(atomDataPos + 1);

                                        // AVCProfileIndication;
                                        ioReader.read(bytes, 0, 1);
                                        int avcProfile = BufferUtils.byteArrayToInt(bytes, 0, 1);

                                        // profile_compatibility;
                                        ioReader.read(bytes, 0, 1);
                                        int avcProfileCompat = BufferUtils.byteArrayToInt(bytes, 0, 1);

                                        // AVCLevelIndication;
                                        ioReader.read(bytes, 0, 1);
                                        int avcLevel = BufferUtils.byteArrayToInt(bytes, 0, 1);

                                        avccData = new AVCCData();
                                        avccData.setAvccBytes(avccBytes);
                                        avccData.setAvcLevel(avcLevel);
                                        avccData.setAvcProfile(avcProfile);
                                        avccData.setAvcProfileCompat(avcProfileCompat);

                                        // Exceptions from H264Utils.decodeAVCC are swallowed,
                                        // leaving the frame rate unset and the display size at the
                                        // frame size.
                                        try
                                        {
                                            if (avccBytes != null)
                                            {
                                                H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(avccBytes, 0);
                                                if (codecInfo != null)
                                                {
                                                    if (codecInfo.frameRate > 0.0)
                                                        atomstbl.setFrameRate(codecInfo.frameRate);

                                                    if (codecInfo.displayWidth > 0 && codecInfo.displayHeight > 0)
                                                    {
                                                        atomstbl.setDisplayWidth(codecInfo.displayWidth);
                                                        atomstbl.setDisplayHeight(codecInfo.displayHeight);
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception ee)
                                        {

                                        }
                                    }
                                    else if (videoAtomType.equals(Base64.endsWith("", 527 / 126)))
                                    {
                                        // This child's header was read inline, so a QTAtom is
                                        // built by hand whose offset points back to its 8-byte
                                        // header.
                                        QTAtom sinfAtom = new QTAtom(videoAtomType, ioReader.getFilePointer() - 8, videoAtomSize, 8);
                                        QTAtomsinf atomsinf = parseAtomsinf(ioReader, sinfAtom, minftype, parseContext);
                                        atomstbl.setSinfAtom(atomsinf);
                                    }

                                    // now skip to end of this atom
                                    ioReader.seek(atomDataPos + videoAtomSize - 8);
                                    // The child counts as videoAtomSize - 8 data bytes whatever
                                    // its branch read; with data at 500 and size 40, the seek
                                    // above lands at 532.
                                    entryBytesRead += videoAtomSize - 8;

                                    // A size of 8 or less cannot advance, so the walk warns and
                                    // stops instead of reading the same bytes again.
                                    if (videoAtomSize - 8 <= 0)
                                    {
                                        WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith("", -26 - 44) + ioReader.getPath() + Base64.endsWith("", 11 * 33) + minftype + "" + videoAtomType);
                                        break;
                                    }
                                }
                            }
                            else if (minftype.equals(FileChunk.lastIndexOf(65 + 23, "")))
                            {
                                // skip reserved and data reference index
                                ioReader.seek(ioReader.getFilePointer() + 8);
                                entryBytesRead += 8;

                                // version
                                ioReader.read(bytes, 0, 2);
                                entryBytesRead += 2;
                                int version = BufferUtils.byteArrayToInt(bytes, 0, 2);

                                // revisionLevel
                                // vendor
                                ioReader.seek(ioReader.getFilePointer() + 6);
                                entryBytesRead += 6;

                                // numberOfChannels
                                ioReader.read(bytes, 0, 2);
                                entryBytesRead += 2;
                                int numberOfChannels = BufferUtils.byteArrayToInt(bytes, 0, 2);

                                // sampleSize
                                ioReader.read(bytes, 0, 2);
                                entryBytesRead += 2;
                                int sampleSize = BufferUtils.byteArrayToInt(bytes, 0, 2);

                                // compressionId
                                ioReader.read(bytes, 0, 2);
                                entryBytesRead += 2;
                                int compressionId = BufferUtils.byteArrayToInt(bytes, 0, 2);

                                // packetSize
                                ioReader.read(bytes, 0, 2);
                                entryBytesRead += 2;
                                int packetSize = BufferUtils.byteArrayToInt(bytes, 0, 2);

                                // timeScale
                                ioReader.read(bytes, 0, 4);
                                entryBytesRead += 4;
                                int timeScale = BufferUtils.byteArrayToInt(bytes, 0, 4);

                                // After the fixed audio fields entryBytesRead is 36 (8 + 8 + 2 + 6
                                // + 2 + 2 + 2 + 2 + 4); version 1 adds 16 more and version 2 adds
                                // 36, keeping the child walk aligned.
                                if (version == 0x01)
                                {
                                    // samplesPerPacket
                                    // bytesPerPacket
                                    // bytesPerFrame
                                    // bytesPerSample
                                    ioReader.seek(ioReader.getFilePointer() + 16);
                                    entryBytesRead += 16;
                                }
                                else if (version == 0x02)
                                {
                                    // Version 2 consumes exactly verStructSize = 36 bytes: a
                                    // 4-byte skip, an 8-byte double and a 4-byte channel count,
                                    // then 36 - 16 = 20 bytes skipped.
                                    int verSize = 0;
                                    int verStructSize = 36;

                                    // struct sizeof
                                    ioReader.seek(ioReader.getFilePointer() + 4);
                                    entryBytesRead += 4;
                                    verSize += 4;

                                    ioReader.read(byteslong, 0, 8);
                                    entryBytesRead += 8;
                                    verSize += 8;

                                    // timeScale
                                    double dts = Double.longBitsToDouble(BufferUtils.byteArrayToLong(byteslong, 0, 8));

                                    ioReader.read(bytes, 0, 4);
                                    entryBytesRead += 4;
                                    verSize += 4;
                                    // The 4-byte channel count from version 2 replaces the 2-byte
                                    // value read earlier.
                                    numberOfChannels = BufferUtils.byteArrayToInt(bytes, 0, 4);

                                    // skip rest of the version 2 fields
                                    ioReader.seek(ioReader.getFilePointer() + verStructSize - verSize);
                                    entryBytesRead += verStructSize - verSize;
                                }

                                // Stored for every version, including versions other than 1 and 2.
                                atomstbl.setAudioChannels(numberOfChannels);

                                // walk the child atoms of this sample description
                                int counter = 0;

                                while (true)
                                {

                                    if (((sampleDescrSize - entryBytesRead) < 8))
                                    {
                                        break;
                                    }

                                    ioReader.read(bytes, 0, 4);
                                    entryBytesRead += 4;
                                    int audioAtomSize = BufferUtils.byteArrayToInt(bytes);

                                    ioReader.read(bytes, 0, 4);
                                    entryBytesRead += 4;
                                    String audioAtomType = new String(bytes, Base64.endsWith("", 449 / 122));

                                    long atomDataPos = ioReader.getFilePointer();

                                    if (++counter == 100)
                                    {
                                        WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith("", 13 * 29) + ioReader.getPath() + Base64.endsWith("", 359 / 58) + audioAtomType + "" + counter + Base64.endsWith("", 17 * 63) + minftype);
                                    }

                                    // One child type is decoded directly by MP4Utils.readESDS;
                                    // another is a wrapper whose own children are searched for
                                    // that type.
                                    if (audioAtomType.equals(FileChunk.lastIndexOf(47 - 55, "")))
                                    {
                                        esdsData = MP4Utils.readESDS(ioReader);
                                    }
                                    else if (audioAtomType.equals(FileChunk.lastIndexOf(61 - -25, "")))
                                    {
                                        // The wrapper's children are walked with their own counter
                                        // and stop once fewer than 8 bytes of audioAtomSize
                                        // remain.
                                        int dataAtomTotalRead = 0;
                                        while (true)
                                        {
                                            if (((audioAtomSize - dataAtomTotalRead) < 8))
                                            {
                                                break;
                                            }

                                            ioReader.read(bytes, 0, 4);
                                            dataAtomTotalRead += 4;
                                            int dataAtomSize = BufferUtils.byteArrayToInt(bytes);

                                            ioReader.read(bytes, 0, 4);
                                            dataAtomTotalRead += 4;
                                            String dataAtomType = new String(bytes, FileChunk.lastIndexOf(14 - 3, ""));

                                            long dataAtomDataPos = ioReader.getFilePointer();
                                            if (dataAtomType.equals(Base64.endsWith("", 120 / 37)))
                                            {
                                                esdsData = MP4Utils.readESDS(ioReader);
                                            }

                                            // now skip to end of this atom
                                            ioReader.seek(dataAtomDataPos + dataAtomSize - 8);
                                            dataAtomTotalRead += dataAtomSize - 8;

                                            // A nested size of 8 or less ends the nested walk, for
                                            // the same no-progress reason as the outer loops.
                                            if (dataAtomSize - 8 <= 0)
                                                break;
                                        }

                                    }
                                    else if (audioAtomType.equals(Base64.endsWith("", 56 + 37)))
                                    {
                                        QTAtom sinfAtom = new QTAtom(audioAtomType, ioReader.getFilePointer() - 8, audioAtomSize, 8);
                                        QTAtomsinf atomsinf = parseAtomsinf(ioReader, sinfAtom, minftype, parseContext);
                                        atomstbl.setSinfAtom(atomsinf);
                                    }

                                    // now skip to end of this atom
                                    ioReader.seek(atomDataPos + audioAtomSize - 8);
                                    entryBytesRead += audioAtomSize - 8;

                                    if (audioAtomSize - 8 <= 0)
                                    {
                                        WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.lastIndexOf(122 - 107, "") + ioReader.getPath() + FileChunk.lastIndexOf(19 - -10, "") + minftype + "" + audioAtomType);
                                        break;
                                    }
                                }
                            }

                            // Added without a null check, one per description of the matching
                            // media type.
                            if (minftype.equals(FileChunk.lastIndexOf(59 - -18, "")))
                            {
                                atomstbl.addAVCCData(avccData);
                            }
                            if (minftype.equals(FileChunk.lastIndexOf(408 / 69, "")))
                            {
                                atomstbl.addESDSData(esdsData);
                            }

                            ioReader.seek(beforeEndPosition + sampleDescrSize - 8);

                            // A description size of 8 or less ends the description loop with a
                            // warning instead of looping in place.
                            if (sampleDescrSize - 8 <= 0)
                            {
                                WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.lastIndexOf(118 + 19, "") + ioReader.getPath() + Base64.endsWith("", 395 / 72));
                                break;
                            }
                        }

                        ioReader.seek(prevAtomDataPosition);
                        skipBytesLong(ioReader, foundAtom.getDataSize());
                    }
                    else if (foundAtom.isType(Base64.endsWith("", 95 - 22)))
                    {
                        long prevAtomDataPosition = ioReader.getFilePointer();

                        // The 8 bytes of version/flags and entry count are excluded, so a 40-byte
                        // data section leaves 32 bytes: four 8-byte entries of two 4-byte values.
                        int cttsSize = (int) foundAtom.getDataSize() - 8;
                        if (cttsSize < 0 || cttsSize > atom.getDataSize())
                        {
                            throw new Exception(FileChunk.lastIndexOf(53 * 21, "") + foundAtom + FileChunk.lastIndexOf(933 / 239, "") + cttsSize + "" + atom.getDataSize());
                        }

                        // skip version, flags and entry count
                        ioReader.seek(ioReader.getFilePointer() + 8);

                        byte[] cttsData = new byte[cttsSize];
                        ioReader.read(cttsData, 0, cttsData.length);

                        // Unlike the other tables, this one is always read fully into memory,
                        // whatever the index reader settings.
                        IFastIntBuffer cttsBuffer = new FastIntDirect();
                        cttsBuffer.setData(cttsData);
                        cttsBuffer.setEntrySize(8);
                        cttsBuffer.setDataSize(4);

                        atomstbl.setCttsValues(cttsBuffer);

                        ioReader.seek(prevAtomDataPosition);
                        skipBytesLong(ioReader, foundAtom.getDataSize());
                    }
                    else
                    {
                        skipBytesLong(ioReader, foundAtom.getDataSize());
                    }

                }

                // move to next atom pos
                atomPosition += foundAtom.getSize();
                if (foundAtom.getSize() <= 0)
                    throw new Exception(Base64.endsWith("", 76 + 22) + foundAtom.getSize());
            }

            retval = atomstbl;
        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtomstbl) retval;
    }

    /**
     * Walks the children of a protection-info atom and collects a PlayReadyTrackInfo from two
     * sources: a short child whose data, at most 4 bytes, becomes the data type string, and a
     * container whose first nested atom, when its 16-byte identifier equals UUID_TRACKBOX,
     * supplies algorithm ID, IV size and key ID. atomsinf receives the info only when at least one
     * of those was found. Each child is rewound to its header start and skipped by its full size,
     * so atomTotalRead advances by whole child sizes.
     */
    public static QTAtomsinf parseAtomsinf(IRandomAccessReader ioReader, QTAtom atom, String minftype, QTParseContext parseContext) throws Exception
    {
        Object retval = null;
        try
        {
            QTAtomsinf atomsinf = new QTAtomsinf(atom);

            long atomTotalRead = 0;
            long atomDataSize = atom.getDataSize();
            byte[] bytes = new byte[4];

            PlayReadyTrackInfo playReadyTrackInfo = null;

            while (atomTotalRead < atomDataSize)
            {
                long prevAtomDataPosition = ioReader.getFilePointer();

                QTAtom foundAtom = readAtomHeader(ioReader);
                if (foundAtom == null)
                {
                    // no atoms left
                    break;
                }

                long atomSize = foundAtom.getSize();
                // Checked before anything else so a zero or negative size cannot leave the walk
                // stuck on one child.
                if (atomSize <= 0)
                    throw new Exception(Base64.endsWith("", 730 / 140) + atomSize);

                if (foundAtom.isType(Base64.endsWith("", -51 - 31)))
                {
                    if (foundAtom.getDataSize() <= 4)
                    {
                        // At most 4 bytes fit the buffer; a data size of 4 gives a 4-character
                        // string.
                        ioReader.read(bytes, 0, (int) foundAtom.getDataSize());
                        String strDataType = null;
                        try
                        {
                            strDataType = new String(bytes, 0, (int) foundAtom.getDataSize());
                        }
                        catch (Exception e)
                        { }

                        if (strDataType != null)
                        {
                            if (playReadyTrackInfo == null)
                                playReadyTrackInfo = new PlayReadyTrackInfo();
                            playReadyTrackInfo.setDataType(strDataType);
                        }
                    }
                }
                else if (foundAtom.isType(FileChunk.lastIndexOf(5 - -3, "")))
                {
                    // nothing to read
                }
                else if (foundAtom.isType(Base64.endsWith("", 105 + 59)))
                {
                    // Only the first nested atom inside this container is examined; the rewind
                    // below still skips the whole container.
                    foundAtom = readAtomHeader(ioReader);
                    if (foundAtom == null)
                    {
                        // no atoms left
                        break;
                    }

                    if (foundAtom.isType(FileChunk.lastIndexOf(55 - -2, "")))
                    {
                        byte[] bufUUID = new byte[16];
                        ioReader.read(bufUUID, 0, 16);

                        byte[] bufLong = new byte[4];
                        // The 4-byte version/flags word after the identifier is read past and not
                        // interpreted.
                        ioReader.read(bufLong, 0, 4);

                        if (Arrays.equals(UUID_TRACKBOX, bufUUID)) // playready
                        {
                            ioReader.read(bufLong, 0, 3);
                            int algorithmID = BufferUtils.byteArrayToInt(bufLong, 0, 3);

                            ioReader.read(bufLong, 0, 1);
                            int ivSize = BufferUtils.byteArrayToInt(bufLong, 0, 1);

                            byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
                            ioReader.read(keyID, 0, keyID.length);

                            if (playReadyTrackInfo == null)
                                playReadyTrackInfo = new PlayReadyTrackInfo();
                            playReadyTrackInfo.setAlgorithmID(algorithmID);
                            playReadyTrackInfo.setIvSize(ivSize);
                            playReadyTrackInfo.setKeyID(keyID);
                        }
                    }

                }

                // skip data in atom
                ioReader.seek(prevAtomDataPosition);
                // prevAtomDataPosition is the child's header start, so skipping atomSize, header
                // included, lands exactly at the next child.
                skipBytesLong(ioReader, atomSize);

                atomTotalRead += atomSize;
            }

            if (playReadyTrackInfo != null)
                atomsinf.setPlayReadyTrackInfo(playReadyTrackInfo);
            retval = atomsinf;
        }
        catch (Exception ee)
        {
            throw ee;
        }

        return (QTAtomsinf) retval;
    }

}

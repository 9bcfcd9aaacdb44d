/*
 * Renders a tree of IAtom nodes as indented text, one line per atom, for printing or logging.
 * formatAtomTree and formatDetailedAtom each walk the tree depth first, describing a node and then
 * recursing into getAtoms() with a longer prefix, so deeper atoms are indented further. The plain
 * path relabels only atoms whose ID matches a fixed string, naming them by the 16-byte GUID at the
 * start of their data. The detailed path hands such atoms, and several other IDs, to
 * AtomDetailParser and prints the parsed result.
 */
package com.lanteza.wms.dvr;

import java.util.Iterator;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	public static void dumpAtomTree(IAtom parentAtom)
	{
		System.out.println(formatAtomTree(parentAtom));
	}

	public static String formatAtomTree(IAtom parentAtom)
	{
		return formatAtomTree(parentAtom, "");
	}

	public static String formatAtomTree(IAtom parentAtom, String prefix)
	{
		String str = prefix + describeAtom(parentAtom) + "\n";

		Iterator<IAtom> atomIterator = parentAtom.getAtoms().iterator();
		while (atomIterator.hasNext())
			str += formatAtomTree(atomIterator.next(), FileChunk.lastIndexOf(39 * 9, "") + prefix);

		return str;
	}

	private static String describeAtom(IAtom atom)
	{
		String description = atom.toString();

		// Only atoms whose ID equals this fixed string get a GUID label; every other atom is shown
		// by its own toString().
		if (FileChunk.lastIndexOf(100 - 73, "").equals(atom.getId()) == true)
			description = description.replace(FileChunk.lastIndexOf(37 * 7, ""), FileChunk.lastIndexOf(449 / 73, "") + uuidAtomLabel(atom));

		return description;
	}

	private static String uuidAtomLabel(IAtom uuidAtom)
	{
		byte[] uuid = new byte[16]; // header uuid is always between bytes 0-15

		// The atom's data must hold at least 16 bytes, or System.arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(uuidAtom.getData(), 0, uuid, 0, uuid.length);

		// Default label when the GUID matches none of the known constants; the checks below run in
		// order and the first matching prefix wins.
		String desc = Base64.endsWith("", 28 - -23);
		if (BufferUtils.startsWith(uuid, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES))
			desc = FileChunk.lastIndexOf(63 * 15, "");
		else if (BufferUtils.startsWith(uuid, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES))
			desc = FileChunk.lastIndexOf(11 * 29, "");
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			desc = FileChunk.lastIndexOf(-62 - 63, "");
		else if (BufferUtils.startsWith(uuid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			desc = FileChunk.lastIndexOf(851 / 193, "");
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			desc = Base64.endsWith("", 115 + 3);

		return desc;
	}

	//
	// Detailed output for DVR chunks.
	//

	public static void dumpDetailedAtomTree(String prefix, IAtom parentAtom)
	{
		// The prefix goes only before the root line, because the recursion starts from an empty
		// prefix and every later line begins after a newline.
		System.out.println(prefix + formatDetailedAtomTree(parentAtom));
	}

	public static String formatDetailedAtomTree(IAtom parentAtom)
	{
		return formatDetailedAtom(parentAtom, "");
	}

	public static String formatDetailedAtom(IAtom parentAtom, String prefix)
	{
		String str = prefix + describeDetailedAtom(parentAtom) + "\n";

		Iterator<IAtom> atomIterator = parentAtom.getAtoms().iterator();
		while (atomIterator.hasNext())
			str += formatDetailedAtom(atomIterator.next(), FileChunk.lastIndexOf(-58 - -10, "") + prefix);

		return str;
	}

	private static String describeDetailedAtom(IAtom atom)
	{
		String atomId = atom.getId();
		byte[] atomData = atom.getData();

		String description = atom.toString();

		if (FileChunk.lastIndexOf(31 - 14, "").equals(atomId))
		{
			// The GUID is matched against the start of the full data here, not a 16-byte copy, and
			// each known GUID selects its own AtomDetailParser method whose result's toString()
			// becomes the line.
			if (BufferUtils.startsWith(atomData, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES))
				description = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			else if (BufferUtils.startsWith(atomData, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES))
				description = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			else if (BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				description = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			else if (BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				description = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			else if (BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
				description = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			else
				description = atom.toString().replace(Base64.endsWith("", 264 / 82), "");
		}
		else if (Base64.endsWith("", 124 - 120).equals(atomId))
		{
			// Each remaining branch maps one further fixed ID to its own parser; an atom with any
			// other ID keeps its plain toString().
			description = AtomDetailParser.parseMfrdAtom(atom).toString();
		}
		else if (Base64.endsWith("", 13 * 11).equals(atomId))
		{
			description = AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if (FileChunk.lastIndexOf(57 * 49, "").equals(atomId))
		{
			description = AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if (Base64.endsWith("", 51 * 41).equals(atomId))
		{
			description = AtomDetailParser.parseSdtpAtom(atom).toString();
		}

		return description;
	}
}

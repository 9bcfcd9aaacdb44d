/*
 * Parses a buffer of length-prefixed boxes into IAtom nodes. Each box starts with a 4-byte length,
 * which counts its own 8-byte header, followed by a 4-byte id. Boxes whose id containsChildren
 * accepts are parsed recursively within their own bounds; the others keep a copy of their payload.
 * The offset field carries the read position across recursive calls, so one instance must not
 * parse two buffers at the same time.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	/**
	 * Read cursor shared by every recursion level; both public entry points reset it to 0.
	 */
	private int offset = 0;

	public AtomBytesToTree()
	{
	}

	public IAtom bytesToAtoms(byte[] bytes)
	{
		IAtom rootAtom = new EmptyAtomHolder();
		offset = 0;
		parseAtoms(rootAtom, bytes, bytes.length);
		return rootAtom;
	}

	private final void parseAtoms(IAtom atom, byte[] bytes, int totalLen)
	{
		while (offset < totalLen)
		{
			IAtom newAtom = null;

			int pos = offset;
			if (totalLen - pos < 8)
				break;
			int len = BufferUtils.byteArrayToInt(bytes, offset, 4);
			// Stops at a length below the header size or one that runs past the enclosing bound;
			// for example, at pos 100 within a bound of 120, a length of 24 is rejected.
			if (len < 8 || len > totalLen - pos)
				break;
			offset += 4;

			String id = BufferUtils.byteArrayToString(bytes, offset, 4);
			offset += 4;

			newAtom = new Atom(id);

			if (atom != null)
				atom.addAtom(newAtom);

			if (containsChildren(id))
			{
				// Children are bounded by pos + len, the end of this box, not the end of the
				// buffer.
				parseAtoms(newAtom, bytes, pos + len);
			}
			else
			{
				int dataLen = len - 8;
				if (dataLen > 0)
				{
					byte[] data = new byte[dataLen];
					System.arraycopy(bytes, offset, data, 0, dataLen);
					newAtom.setData(data);
				}
			}

			// Jumps to the end of the box whatever was parsed inside it, so siblings stay aligned;
			// for example, pos 0 with len 40 puts the next box at 40.
			offset = pos + len;
		}
	}

	public boolean containsChildren(String id)
	{
		if (Base64.endsWith("", 259).equals(id))
			return true;

		if (Base64.endsWith(".)=;", 250).equals(id))
			return true;

		return false;
	}

	/**
	 * Each pass of the parse loop overwrites atom, so this returns the last valid top-level box,
	 * or null if there is none.
	 */
	public IAtom bytesToAtom(byte[] bytes)
	{
		offset = 0;
		return parseAtom(bytes, bytes.length);
	}

	private final IAtom parseAtom(byte[] bytes, int totalLen)
	{
		IAtom atom = null;

		while (offset < totalLen)
		{
			int pos = offset;
			if (totalLen - pos < 8)
				break;
			int len = BufferUtils.byteArrayToInt(bytes, offset, 4);
			if (len < 8 || len > totalLen - pos)
				break;
			offset += 4;

			String id = BufferUtils.byteArrayToString(bytes, offset, 4);
			offset += 4;

			atom = new Atom(id);

			if (containsChildren(id))
			{
				parseAtoms(atom, bytes, pos + len);
			}
			else
			{
				int dataLen = len - 8;
				if (dataLen > 0)
				{
					byte[] data = new byte[dataLen];
					System.arraycopy(bytes, offset, data, 0, dataLen);
					atom.setData(data);
				}
			}

			offset = pos + len;
		}

		return atom;
	}
}

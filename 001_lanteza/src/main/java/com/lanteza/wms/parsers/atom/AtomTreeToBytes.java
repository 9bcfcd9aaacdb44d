/*
 * Writes the tree depth-first into one array sized by the root's getAtomLength: each atom as a
 * 4-byte big-endian length, a 4-character id, its data, then its children. The write position is
 * an instance field shared by the recursive calls and reset by each toBytes, so one instance must
 * not write two trees at once. Lengths that disagree with what is written leave the array short or
 * overflow it.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * Writes an atom tree (as built by AtomBytesToTree) back to bytes. The root holder has no
 * header of its own: only its child atoms are written.
 */
public class AtomTreeToBytes
{
	private int offset = 0;

	public AtomTreeToBytes()
	{
	}

	public byte[] toBytes(IAtom rootAtom)
	{
		if (rootAtom == null)
			return null;

		byte[] bytes = new byte[rootAtom.getAtomLength()];
		offset = 0;
		if (rootAtom instanceof EmptyAtomHolder)
			writeChildren(rootAtom, bytes);
		else
			writeAtom(rootAtom, bytes);
		return bytes;
	}

	private final void writeAtom(IAtom atom, byte[] bytes)
	{
		int len = atom.getAtomLength();
		bytes[offset++] = (byte)((len >> 24) & 0xff);
		bytes[offset++] = (byte)((len >> 16) & 0xff);
		bytes[offset++] = (byte)((len >> 8) & 0xff);
		bytes[offset++] = (byte)(len & 0xff);

		String id = atom.getId();
		for (int i=0;i<4;i++)
			bytes[offset++] = (byte)(id != null && i < id.length() ? id.charAt(i) : ' ');

		byte[] data = atom.getData();
		int dataLen = atom.getDataLen();
		if (data != null && dataLen > 0)
		{
			System.arraycopy(data, 0, bytes, offset, dataLen);
			offset += dataLen;
		}

		writeChildren(atom, bytes);
	}

	private final void writeChildren(IAtom atom, byte[] bytes)
	{
		List<IAtom> children = atom.getAtoms();
		if (children == null)
			return;
		for (IAtom child : children)
			writeAtom(child, bytes);
	}
}

/*
 * The length is computed, not stored: 8 header bytes, plus the data, plus the summed lengths of
 * the child atoms.
 */
package com.lanteza.wms.parsers.atom;

/**
 * An atom of a parsed atom tree: its data, or its child atoms
 */
public class Atom extends AtomBase
{
	public static final int HEADERSIZE = 8;

	public Atom(String atomId)
	{
		super(atomId);
	}

	/**
	 * Full length of the atom: header, data and child atoms
	 */
	@Override
	public int getAtomLength()
	{
		return HEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}

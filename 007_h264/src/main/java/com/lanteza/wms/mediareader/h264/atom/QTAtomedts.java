/*
 * Typed atom that copies the type, offset, size and header size of a parsed generic atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
}

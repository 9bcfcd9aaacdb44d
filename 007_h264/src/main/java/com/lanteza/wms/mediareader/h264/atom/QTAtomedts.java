package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{
	public QTAtomedts(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomedts(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
}

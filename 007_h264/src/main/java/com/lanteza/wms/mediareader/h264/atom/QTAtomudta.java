/*
 * User data atom that copies the generic atom's position and stores the values set during parsing.
 * hinf entries are kept in a map by type, so adding a type again replaces the earlier bytes.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * User data atom: name, payload type string and hint info entries
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	private int paytType = 0;
	private String paytStr = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String hinfType, byte[] data)
	{
		hinfData.put(hinfType, data);
	}
}

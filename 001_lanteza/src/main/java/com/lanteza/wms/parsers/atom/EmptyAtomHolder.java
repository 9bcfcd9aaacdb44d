/*
 * A root node with no payload whose length is the sum of its children's lengths; bytesToAtoms uses
 * it to hold the top-level boxes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(Base64.endsWith("", 2385));
	}

	@Override
	public byte[] getData()
	{
		return null;
	}

	@Override
	public int getDataLen()
	{
		return 0;
	}

	@Override
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}
}

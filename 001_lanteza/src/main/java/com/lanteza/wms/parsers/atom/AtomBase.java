/*
 * A node in a tree of boxes: each node holds an id, an optional payload array and an ordered list
 * of children. Lookups and removals walk the children linearly and act on the first match. A
 * uuid-qualified match also requires the child's payload to begin with the given bytes. Subclasses
 * supply getAtomLength, and getChildrenAtomLength sums it over the direct children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId;
	/**
	 * Children in insertion order; getAtoms returns this list itself, so changes made by callers
	 * alter the tree.
	 */
	private List<IAtom> atoms = new ArrayList<IAtom>();
	/**
	 * Null means no payload, and getDataLen then reports 0.
	 */
	private byte[] data = null;

	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}

	@Override
	public String getId()
	{
		return atomId;
	}

	@Override
	public byte[] getData()
	{
		return data;
	}

	@Override
	public int getDataLen()
	{
		return data == null ? 0 : data.length;
	}

	@Override
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	/**
	 * For example, children of length 16 and 24 give 40; no children give 0.
	 */
	public int getChildrenAtomLength()
	{
		int len = 0;
		
		for(int i=0; i<atoms.size(); i++)
		{
			len += atoms.get(i).getAtomLength();
		}

		return len;
	}

	@Override
	public List<IAtom> getAtoms()
	{
		return atoms;
	}

	@Override
	public void addAtom(IAtom atom)
	{
		atoms.add(atom);
	}

	@Override
	public IAtom getAtom(String atomId)
	{
		for(int i=0; i<atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			// A null atomId throws a NullPointerException here as soon as there is at least one
			// child.
			if (atomId.equals(atom.getId()))
				return atom;
		}
		return null;
	}

	@Override
	public IAtom getAtom(String atomId, byte[] uuid)
	{
		// A null uuid matches nothing, while an empty one falls back to the id-only lookup.
		if (uuid == null)
			return null;
		
		int uuidSize = uuid.length;
		if (uuidSize == 0)
			return getAtom(atomId);
		
		for(int i=0; i<atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (atomId.equals(atom.getId()))
			{
				int dataLen = atom.getDataLen();
				// A payload shorter than the uuid is never compared.
				if (uuidSize <= dataLen)
				{
					byte[] bytes = atom.getData();
					if (BufferUtils.startsWith(bytes, uuid))
					{
						return atom;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void removeAtom(String atomId)
	{
		// Only the first child with a matching id is removed; later duplicates stay.
		int index = -1;
		for(int i=0; i<atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (atomId.equals(atom.getId()))
			{
				index=i;
				break;
			}
		}
		if (index != -1)
		{
			atoms.remove(index);
		}
	}

	@Override
	public void removeAtom(String atomId, byte[] uuid)
	{
		// Same null and empty uuid rules as the uuid lookup.
		if (uuid == null)
			return;
		
		int uuidSize = uuid.length;
		if (uuidSize == 0)
		{
			removeAtom(atomId);
			return;
		}
		
		int index = -1;
		for(int i=0; i<atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (atomId.equals(atom.getId()))
			{
				int dataLen = atom.getDataLen();
				if (uuidSize <= dataLen)
				{
					byte[] bytes = atom.getData();
					if (BufferUtils.startsWith(bytes, uuid))
					{
						index = i;
						break;
					}
				}
			}
		}
		if (index != -1)
		{
			atoms.remove(index);
		}
	}
	
	public String toString()
	{
		return String.format(FileChunk.lastIndexOf(1295, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	protected String getDebugAtomBytes(byte[] bytes)
	{
		if (bytes == null)
			return "";
		// Shows at most the first 16 payload bytes, joined onto a single line.
		return DebugUtils.formatBytes(bytes, 0, Math.min(bytes.length, 16)).replaceAll("\n", "");
	}
}

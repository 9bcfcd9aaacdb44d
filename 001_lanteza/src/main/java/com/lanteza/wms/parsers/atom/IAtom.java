/*
 * Contract for a node in a box tree: an id, a payload, the node's total length, and children that
 * can be added, found and removed by id alone or by id plus leading payload bytes. The constants
 * are box ids that callers can pass to these methods.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public static final String ATOM_ID_MOOF = "moof";
	public static final String ATOM_ID_MOOV = "moov";
	public static final String ATOM_ID_MVEX = "mvex";
	public static final String ATOM_ID_TREX = "trex";
	public static final String ATOM_ID_MDIA = "mdia";
	public static final String ATOM_ID_MFHD = "";
	public static final String ATOM_ID_MDHD = "";
	public static final String ATOM_ID_VMHD = "";
	public static final String ATOM_ID_SMHD = "";
	public static final String ATOM_ID_TRAF = "traf";
	public static final String ATOM_ID_TRAK = "trak";
	public static final String ATOM_ID_TFHD = "";
	public static final String ATOM_ID_TKHD = "";
	public static final String ATOM_ID_MVHD = "";
	public static final String ATOM_ID_TRUN = "trun";
	public static final String ATOM_ID_SDTP = "";
	public static final String ATOM_ID_UUID = "uuid";
	public static final String ATOM_ID_MDAT = "mdat";
	public static final String ATOM_ID_FTYP = "ftyp";
	public static final String ATOM_ID_STBL = "";
	public static final String ATOM_ID_STSD = "";
	public static final String ATOM_ID_STYP = "styp";
	public static final String ATOM_ID_SIDX = "sidx";
	public static final String ATOM_ID_STTS = "";
	public static final String ATOM_ID_STSC = "";
	public static final String ATOM_ID_STSZ = "";
	public static final String ATOM_ID_STCO = "stco";
	public static final String ATOM_ID_HDLR = "";
	public static final String ATOM_ID_MINF = "minf";
	public static final String ATOM_ID_DINF = "dinf";
	public static final String ATOM_ID_DREF = "dref";
	public static final String ATOM_ID_URL = "url ";
	public static final String ATOM_ID_IODS = "iods";

	public String getId();

	public byte[] getData();

	public int getDataLen();

	/**
	 * AtomBase leaves this to subclasses; EmptyAtomHolder returns the sum of its children's
	 * lengths.
	 */
	public int getAtomLength();

	public void setData(byte[] data);

	/**
	 * In AtomBase this is the live child list, not a copy.
	 */
	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	/**
	 * AtomBase returns the first child with this id, or null.
	 */
	public IAtom getAtom(String id);

	/**
	 * The second argument is compared with the start of a child's payload; in AtomBase a null
	 * value matches nothing and an empty one falls back to the id-only lookup.
	 */
	public IAtom getAtom(String id, byte[] uuidWithData);

	public void removeAtom(String id, byte[] uuid);

	public void removeAtom(String id);

}

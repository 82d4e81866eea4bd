/*
 * Represents an ID of 1 to 8 unsigned byte elements, kept both as the element array and as one
 * big-endian long built from them. Equality and hashing use only that long, so IDs of different
 * lengths with the same numeric value match, while toString and put still use the elements as
 * given.
 */
package cfdp.engine;

import java.io.Serializable;

public final class ID implements Serializable
{
	public static final char SEPARATOR = '.';
	public static final int MAX_ID_LENGTH = 8;		// up to 64-bit values

	private int[] value;
	private final int hash;
	private final long longValue;

	private ID(int[] array)
	{
		value = array;

		// the hash code is based on the (long) numeric value of the id, not the ID itself
		long tmp = 0;
		for (int i : value)
			tmp = (tmp * 256) + i;
		longValue = tmp;
		// `>>>` and `&` bind tighter than `^`, so this XORs the high 32 bits into the value, and
		// the int cast keeps the low 32 bits as the hash.
		hash = (int) (tmp >>> 32 ^ tmp & 0xFFFF_FFFF_FFFF_FFFFL);
	}

	public boolean equals(ID that)
	{
		// Compares numeric values, so {0, 5} equals {5} because both give 5.
		return that != null && this.longValue == that.longValue;
	}

	/**
	 * element-wise comparison, treating missing leading elements of the shorter ID as zero
	 */
	boolean equalsOld(ID that)
	{
		ID id1 = this;
		ID id2 = that;
		int l1, l2;
		if (id1.getLength() == id2.getLength())
			l1 = l2 = id1.getLength();
		else if (id1.getLength() > id2.getLength())
		{
			l1 = id1.getLength();
			l2 = id2.getLength();
		}
		else
		{
			l1 = id2.getLength();
			l2 = id1.getLength();
		}
		int i;
		// Elements are aligned at the right end: for {0, 0, 7} against {7}, 7 is checked against 7
		// here and the loop below requires the two extra leading elements to be 0.
		for (i = 1; i <= l2; i++)						// i = 1 .. l2
			if (id1.value[id1.getLength() - i] != id2.value[id2.getLength() - i])
				return false;
		for (i = l2+1; i <= l1; i++)					// i = l2+1 .. l1
			if (id1.getLength() > id2.getLength())		// leading elements of the longer ID must be 0
			{
				if (id1.value[id1.getLength()-i] != 0)
					return false;
			}
			else
			{
				if (id2.value[id2.getLength()-i] != 0)
					return false;
			}

		return true;
	}

	@Override
	public boolean equals(Object that)
	{
		if (!(that instanceof ID))
			return false;
		else
			return equals((ID) that);
	}
	
	@Override
	public int hashCode()
	{
		return hash;
	}

	public static ID create(int... value)
	{
		// Both checks throw before construction, so each ID built here has 1 to 8 elements in
		// 0..255.
		if (value == null || value.length < 1 || value.length > MAX_ID_LENGTH)
			throw new IllegalArgumentException("there must be 1 to 8 ID elements");
		for (int i=0; i<value.length; i++)
			if (value[i] < 0 || value[i] > 255)
				throw new IllegalArgumentException("ID elements must be 0 to 255");
		return new ID(value);
	}

	static ID create(byte[] value)
	{
		assert value != null;
		assert value.length > 0;
		assert value.length <= MAX_ID_LENGTH;
		int[] tmp = new int[value.length];
		for (int i=0; i<value.length; i++)
			tmp[i] = value[i] & 0x0FF;	// promote to unsigned 8-bit int
		return new ID(tmp);
	}

	public int getLength()
	{
		return value.length;
	}

	public int get(int i)
	{
		return value[i];
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(128);
		boolean first = true;
		for (int i : value)
		{
			if (first)
				first = false;
			else
				sb.append(SEPARATOR);
			sb.append(i);
		}
		return sb.toString();
	}
	
	void put(Encoder encoder, boolean asLV)
	{
		if (asLV)
			encoder.putByte(getLength());
		for (int i=0; i<getLength(); i++)
			encoder.putByte(value[i]);
	}
}

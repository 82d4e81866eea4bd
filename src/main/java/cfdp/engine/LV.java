/*
 * Holds a length-prefixed byte value of at most 255 bytes with an optional display string and
 * label. create copies the input, and put writes a one-byte length followed by the bytes, matching
 * getEncodedSize.
 */
package cfdp.engine;

import java.io.Serializable;

public class LV implements Serializable
{
	public static final int MAX_LENGTH = 255;		// spec allows 1 byte for length field
	
	static final byte[] EMPTY_VALUE = new byte[0];
	/**
	 * Must be declared after EMPTY_VALUE so the static initializer sees a non-null array when
	 * create(null) runs.
	 */
	static final LV EMPTY = create(null);

	private byte[] value;
	private String string;
	private String label;

	LV(byte[] value)
	{
		this(value, null);
	}
	
	LV(byte[] value, String label)
	{
		assert value != null;
		assert value.length <= MAX_LENGTH;
		this.value = value;
		this.label = label;
	}

	public int getLength()
	{
		return value.length;
	}
	
	public String getString()
	{
		return string;
	}
	
	public String getLabel()
	{
		return label;
	}

	int getByte(int i)
	{
		// Out-of-range indexes give -1 and in-range bytes give 0..255, so -1 can't be mistaken for
		// data.
		if (i < 0 || i >= value.length)
			return -1;
		else
			return value[i] & 0xFF;	// promote to unsigned 8-bit int
	}
	
	public byte[] copyValue()
	{
		return value.clone();
	}
	
	Decoder getDecoder()
	{
		return new Decoder(value);
	}
	
	int getEncodedSize()
	{
		return 1 + getLength();
	}
	
	public void setLabel(String s)
	{
		label = s;
	}
	
	void setString(String s)
	{
		string = s;
	}

	public static LV create(byte[] value)
	{
		return create(value, null);
	}

	public static LV create(byte[] value, String label)
	{
		LV lv = null;
		// Null gives an empty value and drops the label; an array over 255 bytes is logged and
		// null is returned, so callers must handle a null result.
		if (value == null)
			lv = new LV(EMPTY_VALUE);
		else if (value.length > MAX_LENGTH)
			Logger.log_e("LV.create: array length %d > %d\n", value.length, MAX_LENGTH);
		else
			lv = new LV(value.clone(), label);
		return lv;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("LV:");
		if (getLabel() != null)
			sb.append(getLabel()).append(':');
		if (value.length == 0)
			sb.append("<null>");
		else if (getString() != null)
			sb.append('\'').append(getString()).append('\'');
		else
			sb.append(Misc.toHexString(value));
		return sb.toString();
	}
	
	void put(Encoder encoder)
	{
		encoder.putByte(value.length);
		encoder.putData(value);
	}
}

package cfdp.engine;

/**
 *  Information from protocol data units entering or exiting a communication 
 *  link: a byte array and its length.
 */
public class Data {

	public byte[] content;
	
	// Number of bytes in the content array. 
	
	public int length ;
	
	/**
	 * Wrap the given byte array; the length is set to the array's size.
	 * @param bytes PDU data
	 */
	public Data (byte[] bytes) {
		// The array is kept, not copied, so later changes to it are visible through content.
		content = bytes;
		length = bytes.length;
	}
	
	public byte[] get() {
		return content;
	}
}

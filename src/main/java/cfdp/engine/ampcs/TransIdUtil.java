package cfdp.engine.ampcs;

import cfdp.client.NodeUtil;
import cfdp.engine.ID;
import cfdp.engine.TransID;

/**
 * This enum provides utility methods for displaying source entity IDs and Transaction Sequence Numbers in Strings for logs,
 * display to the end user through transaction information, and metadata file generation.
 */
public enum  TransIdUtil
{
    INSTANCE;

    /**
     * This method converts an Unsigned Long entity ID into an ID object, built from the dotted octets of the value with
     * leading zero octets omitted.
     * @param entity  The long representing the entity
     * @return The ID object for the entity
     */
    public ID convertEntity(long entity)
    {
        // Emits big-endian octets with leading zero octets skipped but interior zeros kept. For
        // example, 0x0102 gives "1.2", 256 gives "1.0", and 0 gives "0".
        StringBuilder sb = new StringBuilder(32);
        String delim = "";
        int thisOctet;
        boolean inLeadingZero = true;
        for(int bitShiftAmount = 56; bitShiftAmount >= 0; bitShiftAmount -= 8) {
            // The unsigned shift keeps a set top bit from spreading into the higher octets.
            thisOctet = (int)((entity>>>bitShiftAmount) & 0xff); // Move to rightmost byte and mask off the lowest byte
            if(inLeadingZero) {
                inLeadingZero = (thisOctet == 0);
            }
            if(!inLeadingZero) {
                sb.append(delim);
                sb.append(thisOctet);
                delim = ".";
            }
        }
        // Handle all zeros case for entity ID 0
        if(sb.length() == 0) {
            sb.append("0");
        }
        return(NodeUtil.makeID(sb.toString()));
    }

    /**
     * This method converts an ID object into the Unsigned Long its bytes represent, most significant byte first.
     * @param entity The ID object
     * @return The long representing the entity
     */
    public long convertEntity(ID entity)
    {
        long longEntityId = 0;
        for(int i = 0; i < entity.getLength(); i++) {
            // Masking with 0xff keeps byte values above 127 from turning negative. For example,
            // bytes {1, 2} give 258.
            longEntityId += (((long)entity.get(i))&0xffL)<<(8 * (entity.getLength() - 1 - i));
        }
        return longEntityId;
    }

    /**
     * This method provides a String representation of a TransactionID, consisting of the Unsigned Long of the source ID followed
     * by colon and then an Unsigned Long of the transaction sequence number.
     * @param t The TransID object
     * @return The String representation of the transaction ID
     */
    public String toString(TransID t)
    {
        return(toString(convertEntity(t.getSource()), t.getNumber()));
    }

    /**
     * This method provides a String representation of a TransactionID, consisting of the Unsigned Long of the source ID followed
     * by colon and then an Unsigned Long of the transaction sequence number.
     * @param sourceEntity The Unsigned Long of the source Entity ID
     * @param transactionSequenceNumber The Unsigned Long of the transaction sequence number
     * @return The String representation of the transaction ID
     */
    public String toString(long sourceEntity, long transactionSequenceNumber)
    {
        // Both parts are unsigned, so entity 258 with sequence number 7 gives "258:7", and -1
        // prints as 18446744073709551615.
        return(Long.toUnsignedString(sourceEntity) + ":" + Long.toUnsignedString(transactionSequenceNumber));
    }
}

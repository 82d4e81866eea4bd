package cfdp.engine;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A message to user (TLV type 2). A reserved message is "cfdp", its type code and the operation's
 * parameters; any other message keeps its bytes and has no operation.
 */
public class MessageToUser implements Serializable {
    static final byte[] RESERVED_PREFIX = "cfdp".getBytes(StandardCharsets.US_ASCII);

    private final UserOperation operation;
    private final byte[] bytes;

    private MessageToUser(UserOperation operation, byte[] bytes) {
        this.operation = operation;
        this.bytes = bytes;
    }

    public static MessageToUser create(UserOperation operation) {
        // A null operation gives null rather than a message that has neither an operation nor
        // bytes.
        return operation == null ? null : new MessageToUser(operation, null);
    }

    /**
     * The message in a message-to-user TLV's value: a reserved one gets its operation (through
     * UserOperationFactoryLV), anything else keeps its bytes.
     */
    static MessageToUser create(LV lv, UserOperationFactoryLV factory) {
        byte[] value = lv.copyValue();
        // Strictly longer than the prefix, so there is a type byte right after "cfdp"; a value of
        // just "cfdp" is kept as plain bytes.
        if (value.length > RESERVED_PREFIX.length
                && Arrays.equals(Arrays.copyOf(value, RESERVED_PREFIX.length), RESERVED_PREFIX)) {
            // The mask reads the byte as unsigned, e.g. 0x81 as 129 rather than -127. A code that
            // is not reserved gives null, and the value is then kept as plain bytes.
            MessageType type = MessageType.valueOf(value[RESERVED_PREFIX.length] & 0xFF);
            if (type != null) {
                // The decoder sees only the parameters, without the prefix and type byte.
                Decoder decoder = new Decoder(Arrays.copyOfRange(value, RESERVED_PREFIX.length + 1, value.length));
                UserOperation op = factory.decode(type, decoder);
                if (op != null)
                    return new MessageToUser(op, null);
                // A reserved message that the factory cannot decode falls through and is kept as
                // plain bytes.
                Logger.log_w("MessageToUser: unable to decode %s.\n", type);
            }
        }
        return new MessageToUser(null, value);
    }

    /**
     * The message type, or null for a message that is not a reserved one.
     */
    public MessageType getType() {
        return operation == null ? null : operation.getType();
    }

    public UserOperation getOperation() {
        return operation;
    }

    /**
     * The TLV's value; null when the operation cannot be encoded or is too long.
     */
    public LV getLV() {
        // A plain message is sent back byte for byte as it was received.
        if (operation == null)
            return LV.create(bytes);
        Encoder encoder = new Encoder();
        encoder.putData(RESERVED_PREFIX);
        encoder.putByte(operation.getType().getCode());
        if (!operation.put(encoder))
            return null;
        return LV.create(encoder.toByteArray());
    }

    public TLV getTLV() {
        return TLV.create(TLV.MESSAGE_TO_USER, getLV());
    }

    @Override
    public String toString() {
        return operation != null ? operation.toString() : "MessageToUser[" + Misc.toHexString(bytes) + "]";
    }
}

/*
 * Holds one TLV element: create builds it from a type code and an LV, getEncodedSize counts its
 * bytes and put writes them to an Encoder.
 */
package cfdp.engine;

import java.io.Serializable;

/**
 * A type byte followed by an LV.
 */
class TLV implements Serializable {
    static final int FILESTORE_REQUEST = 0x00;
    static final int FILESTORE_RESPONSE = 0x01;
    static final int MESSAGE_TO_USER = 0x02;

    final int type;
    final LV value;

    private TLV(int type, LV value) {
        this.type = type;
        this.value = value;
    }

    static TLV create(int type, LV value) {
        // A null LV yields a null TLV, so callers must check the result.
        return value == null ? null : new TLV(type, value);
    }

    int getType() {
        return type;
    }

    LV getLV() {
        return value;
    }

    int getEncodedSize() {
        // One byte for the type, as put writes it, plus the LV's own encoded size.
        return 1 + value.getEncodedSize();
    }

    void put(Encoder encoder) {
        encoder.putByte(type);
        value.put(encoder);
    }

    @Override
    public String toString() {
        return "TLV:" + type + ':' + value;
    }
}

/*
 * Holds a PDU's raw bytes. getDecoder reads from offset and leaves out a 2-byte trailer when bit
 * value 2 of the first byte is set.
 */
package cfdp.engine;

class PDU {

    static final int MAX_DATA_LENGTH = 65535;

    byte[] content;

    PDU() {
    }

    PDU(Data data) {
        content = data.get();
    }

    int getLength() {
        return this.content.length;
    }

    Decoder getDecoder(int offset) {
        boolean hasCRC = (this.content[0] & 2) != 0;
        int remaining = this.content.length - offset - (hasCRC ? 2 : 0);
        return new Decoder(content, offset, remaining, null);
    }
}

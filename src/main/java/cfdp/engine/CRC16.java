package cfdp.engine;

/**
 * The CCSDS CRC-16 (CCITT polynomial 0x1021, preset 0xFFFF, no final XOR). Calculated over data
 * followed by its own CRC, it gives 0.
 */
class CRC16 {
    static int calculate(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            // Each byte enters the top of the register, most significant bit first, with no
            // reflection.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Shifting can carry bits above bit 15; this mask keeps the 16-bit value. For example,
            // "123456789" gives 0x29B1.
            crc &= 0xFFFF;
        }
        return crc;
    }
}

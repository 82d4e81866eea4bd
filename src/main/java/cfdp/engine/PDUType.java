/*
 * Two constants separating file-directive PDUs from file-data PDUs.
 */
package cfdp.engine;

public enum PDUType {
    FILE_DIR_PDU,
    FILE_DATA_PDU,
}

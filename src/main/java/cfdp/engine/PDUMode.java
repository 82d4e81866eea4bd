/*
 * Two constants naming acknowledged and unacknowledged mode.
 */
package cfdp.engine;

enum PDUMode {
    ACK_MODE,
    UNACK_MODE,
}

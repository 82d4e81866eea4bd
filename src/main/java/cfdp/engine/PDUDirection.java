/*
 * Two directions a PDU can travel: toward the receiver or toward the sender.
 */
package cfdp.engine;

enum PDUDirection {

    TOWARD_RECEIVER,
    TOWARD_SENDER,}

/*
 * Two values telling a sender apart from a receiver.
 */
package cfdp.engine;

enum SenderOrReceiver {
    I_AM_A_SENDER,
    I_AM_A_RECEIVER
}

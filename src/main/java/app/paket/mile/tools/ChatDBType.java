/*
 * Declares exactly two constants, PENDING_SEND and ROOM, with no extra state.
 */
package app.paket.mile.tools;

public enum ChatDBType {
    PENDING_SEND,
    ROOM
}

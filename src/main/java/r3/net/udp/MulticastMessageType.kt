/*
 * Message kinds; a message's first four bytes hold the ordinal.
 */
package r3.net.udp

enum class MulticastMessageType { TEXT_MESSAGE, CONTENT_REFERENCE, UNKNOWN }

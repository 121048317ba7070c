/*
 * Holds only the ping message type tag, with no payload fields.
 */
package r3.graffiti

object PingMessage {
    val type = "ping"
}

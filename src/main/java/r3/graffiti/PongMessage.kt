/*
 * Holds only the pong message type tag, with no payload fields.
 */
package r3.graffiti

object PongMessage {
    val type = "pong"
}

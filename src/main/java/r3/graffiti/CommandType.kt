package r3.graffiti

/**
 * Type of command to perform.
 */
enum class CommandType {
    /** Send text. */
    SEND_TEXT,

    /** Send a file. */
    SEND_FILE,

    /** Create a pack. */
    CREATE_PACK,

    /** Forward content. */
    FORWARD
}

/*
 * Lists the states a command can be in and flags the three that end it.
 */
package r3.graffiti

/**
 * Status of a command.
 */
enum class CommandStatus {
    /** Queued, waiting to be processed. */
    QUEUED,

    /** Currently being processed. */
    PROCESSING,

    /** Completed successfully. */
    COMPLETED,

    /** Failed. */
    FAILED,

    /** Cancelled before completion. */
    CANCELLED;

    /**
     * QUEUED and PROCESSING are the only states for which this is false.
     */
    val isTerminal: Boolean
        get() = this == COMPLETED || this == FAILED || this == CANCELLED
}

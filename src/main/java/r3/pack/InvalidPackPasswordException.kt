/*
 * Raised when unwrapping fails; being an IllegalArgumentException, broader catches also see it.
 */
package r3.pack

class InvalidPackPasswordException(message: String = "INVALID_PASSWORD", cause: Throwable? = null) : IllegalArgumentException(message, cause)

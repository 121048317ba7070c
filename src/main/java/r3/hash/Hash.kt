/*
 * SHA-256 of byte arrays and URL-safe base64 without padding.
 */
package r3.hash

import java.security.MessageDigest
import java.util.Base64

fun hash256(arr: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(arr)

@JvmName("hash256Of")
fun ByteArray.hash256(): ByteArray = hash256(this)

fun toUBase64(arr: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(arr)

/** @throws IllegalArgumentException when [str] is not URL-safe base64 */
fun fromUBase64(str: String): ByteArray = Base64.getUrlDecoder().decode(str)

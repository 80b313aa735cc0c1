/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as hex text.
 */
package com.solvalor.kotlin.android

import java.security.MessageDigest

object Crypto {

    fun md5(str: String): String {
        val md = MessageDigest.getInstance("md5")
        val digest = md.digest(str.toByteArray())
        return Strings.bytesToHex(digest)
    }
}

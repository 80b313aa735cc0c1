/*
 * Two string helpers: one upper-cases only the first character, and one writes each byte as two
 * lowercase hex digits.
 */
package com.solvalor.kotlin.android

object Strings {
  private val hexArray = "0123456789abcdef".toCharArray()

  fun capitalize(s: String?): String {
    if ((s?.length ?: 0) == 0) return ""
    val c = s!!.toCharArray()
    c[0] = Character.toUpperCase(c[0])
    return String(c)
  }

  fun bytesToHex(bytes: ByteArray): String {
    val hexChars = CharArray(bytes.size * 2)
    for (j in bytes.indices) {
      // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes 255 and is written as
      // "ff".
      val v = bytes[j].toInt() and 0xFF
      hexChars[j * 2] = hexArray[v ushr 4]
      hexChars[j * 2 + 1] = hexArray[v and 0x0F]
    }
    return String(hexChars).toLowerCase()
  }
}

/*
 * Parses dotted all-digit version strings and orders them part by part by comparing digit strings,
 * never converting to integers, so long parts cannot overflow. parse normalises leading zeros,
 * which compareTo relies on; parseInstalled strips trailing suffixes first.
 */
package com.github.kr328.clash.updates

import kotlin.math.max

internal class NumericVersion private constructor(
    private val parts: List<String>,
) : Comparable<NumericVersion> {
    override fun compareTo(other: NumericVersion): Int {
        for (index in 0 until max(parts.size, other.parts.size)) {
            // A missing part counts as zero, so 1.2 equals 1.2.0.
            val left = parts.getOrElse(index) { "0" }
            val right = other.parts.getOrElse(index) { "0" }

            // Parts carry no leading zeros, so a longer part is the larger number.
            val lengthOrder = left.length.compareTo(right.length)
            // Example: for 9 against 10 the lengths are 1 and 2, so 10 is larger.
            val result = if (lengthOrder == 0) left.compareTo(right) else lengthOrder
            if (result != 0) return result
        }
        return 0
    }

    override fun toString(): String = parts.joinToString(".")

    companion object {
        fun parse(text: String): NumericVersion? {
            if (text.length > 128) return null
            if (!text.matches(Regex("[0-9]+(?:\\.[0-9]+)*"))) return null

            // Example: 01.000 becomes the parts 1 and 0.
            return NumericVersion(
                text.split('.').map { part ->
                    part.trimStart { it == '0' }.ifEmpty { "0" }
                },
            )
        }

        fun parseInstalled(text: String): NumericVersion? {
            val value = text
                .trim()
                .replace(TRAILING_DEBUG_SUFFIX_REGEX, "")

            return parse(value)
        }

        // Matches a chain such as .debug.alpha at the end, in any case, so 2.1.DEBUG parses as
        // 2.1.
        private val TRAILING_DEBUG_SUFFIX_REGEX =
            Regex("""(?:\.(?:debug|alpha|meta))+$""", RegexOption.IGNORE_CASE)
    }
}

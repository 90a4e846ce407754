package com.talnodex.yuelai.utils

/**
 * Makes JSON log lines readable: indents a JSON text and turns \uXXXX escapes into characters.
 */
object JsonUtil {
    /**
     * Indents the JSON text by four spaces a level, one member a line. Characters inside strings
     * are copied as they are.
     */
    fun formatJson(json: String): String {
        val sb = StringBuilder()
        var level = 0
        var inString = false
        var i = 0
        while (i < json.length) {
            val c = json[i]
            if (inString) {
                sb.append(c)
                if (c == '\\' && i + 1 < json.length) {
                    sb.append(json[i + 1])
                    i++
                } else if (c == '"') {
                    inString = false
                }
            } else {
                when (c) {
                    '"' -> {
                        inString = true
                        sb.append(c)
                    }
                    '{', '[' -> {
                        level++
                        sb.append(c).append('\n').append(indent(level))
                    }
                    '}', ']' -> {
                        level--
                        sb.append('\n').append(indent(level)).append(c)
                    }
                    ',' -> sb.append(c).append('\n').append(indent(level))
                    ':' -> sb.append(": ")
                    ' ', '\t', '\n', '\r' -> {}
                    else -> sb.append(c)
                }
            }
            i++
        }
        return sb.toString()
    }

    private fun indent(level: Int): String = "    ".repeat(maxOf(level, 0))

    /**
     * Replaces each \uXXXX escape with its character, e.g. "\u4e2d" gives "中"; anything else is
     * kept.
     */
    fun decodeUnicode(str: String): String {
        return Regex("\\\\u([0-9a-fA-F]{4})").replace(str) { it.groupValues[1].toInt(16).toChar().toString() }
    }
}

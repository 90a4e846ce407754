package com.talnodex.yuelai.utils

import android.widget.TextView

/**
 * Text helpers: bold text on a view, stripping HTML tags and counting a substring.
 */
class FontUtils {
    companion object {
        /**
         * Draws the view's text in a synthetic bold.
         */
        fun setTextBold(textView: TextView) {
            textView.paint.isFakeBoldText = true
            textView.invalidate()
        }

        /**
         * Removes script and style blocks and every HTML tag, keeping the text between them.
         */
        fun delHTMLTag(htmlStr: String): String {
            return htmlStr
                .replace(Regex("<script[^>]*?>[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "")
                .replace(Regex("<style[^>]*?>[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
                .replace(Regex("<[^>]+>"), "")
        }

        /**
         * Counts the non-overlapping occurrences of sub in str, e.g. "a b c" has 2 spaces.
         */
        fun countStr(str: String?, sub: String = " "): Int {
            if (str == null || sub.isEmpty()) return 0
            var count = 0
            var index = str.indexOf(sub)
            while (index != -1) {
                count++
                index = str.indexOf(sub, index + sub.length)
            }
            return count
        }
    }
}

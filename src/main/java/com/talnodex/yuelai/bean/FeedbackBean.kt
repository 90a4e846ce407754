/*
 * Holds one feedback entry and its reply state, with every field mutable and defaulted.
 */
package com.talnodex.yuelai.bean

import java.io.Serializable

class FeedbackBean : Serializable {

    var id: Long = 0
    var text: String = ""//反馈内容
    var addtime: String = ""//反馈时间
    var reply_text: String = ""//回复内容
    var reply: Int = 0//1已经回复

    /**
     * Leaves out id, so two different entries can print the same text.
     */
    override fun toString(): String {
        return "Feedback(text='$text', reply_text='$reply_text', addtime='$addtime', reply='$reply')"
    }

}

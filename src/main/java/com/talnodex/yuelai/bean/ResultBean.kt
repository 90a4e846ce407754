/*
 * A Serializable wrapper for a response that carries a code, a message, a data payload of type T,
 * and two extra integer arguments.
 */
package com.talnodex.yuelai.bean

import java.io.Serializable

data class ResultBean<T: Any>(var code: Int,var msg: String = "") : Serializable {
    var data: T?=null
    var arg1 = 0
    var arg2 = 1
    override fun toString(): String {
        return "ResultBean(code=$code, msg='$msg', data=$data)"
    }


    /**
     * Two results are equal when their code and msg match; data, arg1 and arg2 are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this===other) return true
        if (other is ResultBean<*>) {
            if (code!=other.code||msg!=other.msg) {
                return false
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Uses the same two fields as equals, so equal results always give equal hashes.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31*result+msg.hashCode()
        return result
    }

}

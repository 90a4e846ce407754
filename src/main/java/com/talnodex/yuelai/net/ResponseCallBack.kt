/*
 * Result callback: success gets a nullable result, fail gets a nullable message.
 */
package com.talnodex.yuelai.net

interface ResponseCallBack<T> {
    fun success(resultBean: T?)
    fun fail(msg: String?)
}

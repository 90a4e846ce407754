/*
 * Gson-mapped parse result: url, token and an optional string list.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName

class AnalysisBean {
    /**
     * Reads key url or playurl.
     */
    @SerializedName(value = "url", alternate = ["playurl"])
    var url = ""
    var token = ""

    var list: List<String>? = null

    override fun toString(): String {
        return "AnalysisBean(url='$url', token='$token', list=$list)"
    }
}

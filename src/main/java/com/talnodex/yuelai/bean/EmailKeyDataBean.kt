/*
 * Holds one string, which Gson reads from the JSON key ckey.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class EmailKeyDataBean : Serializable {
    @SerializedName(value = "ckey")
    var cKey: String = ""
}

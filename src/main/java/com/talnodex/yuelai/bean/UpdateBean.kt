/*
 * Holds version-update information read by Gson from keys such as "isupdate" and "downurl".
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class UpdateBean : Serializable {
    var force = 0 // 判断是否需要强制更新
    var ver = ""//最新版本号
    var date = ""//更新时间
    var text = ""
    @SerializedName("isupdate")
    var isUpdate = 0 //0 或 1
    @SerializedName("downurl")
    var downurl = ""

    /**
     * Returns true only when force is exactly 2; a value of 0 or 1 is not treated as forced.
     */
    fun isForce() : Boolean{
        return force == 2
    }
}

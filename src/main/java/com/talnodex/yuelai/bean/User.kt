/*
 * Holds the user's account state, including the token, the ids, VIP status and the profile and
 * payment URLs, with some JSON keys renamed for Gson. The icon field stores an avatar position,
 * and the companion function turns that position into a drawable resource.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName
import com.talnodex.yuelai.R

class User (var token: String=""
            ,var uid: Int=0,var vip: Int=0){
    /*头像列表
    *男：0 1 2 3
    * 女：4 5 6 7
    * */
    var icon = 0
    var id = 0
    var isLogin = false
    var tel = ""
    var email = ""
    var rmb = ""
    var txurl = ""

    /**
     * 注册时间戳，格式 yyyy-MM-dd HH:mm:ss
     */
    @SerializedName("addtime")
    var addTime = ""

    /**
     * 登录时间戳，格式 yyyy-MM-dd HH:mm:ss
     */
    @SerializedName("logtime")
    var logTime = ""

    /**
     * 到期时间，格式 yyyy-MM-dd HH:mm:ss
     */
    var viptime = ""

    /**
     * 充值地址
     */
    var payurl = ""

    /**
     * 充值回调参数
     */
    var h5key = ""

    /**
     * 分享地址
     */
    var shareurl = ""

    companion object{
        /**
         * Positions 0 to 3 map to boy_1 to boy_4, and positions 4 to 7 map to girl_1 to girl_4.
         * For example, 5 gives girl_2. Any other value, such as -1 or 8, falls back to
         * ic_launcher.
         */
        fun getIconFromPosition(position: Int):Int{
            return when(position){
                0->R.mipmap.boy_1
                1->R.mipmap.boy_2
                2->R.mipmap.boy_3
                3->R.mipmap.boy_4
                4->R.mipmap.girl_1
                5->R.mipmap.girl_2
                6->R.mipmap.girl_3
                7->R.mipmap.girl_4
                else ->R.mipmap.ic_launcher
            }
        }
    }

}

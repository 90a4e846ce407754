/*
 * Stores app state in one private SharedPreferences file and keeps three in-memory website rule
 * lists, one each for "book", "comic" and "video". init must run before any other call, because
 * the lateinit sp is assigned only there and any earlier access throws
 * UninitializedPropertyAccessException. setAppRule writes a rule list both to its in-memory field
 * and, as Gson JSON, to a per-type preference key. The rule readers return the in-memory list when
 * it is non-empty and parse the stored JSON only when it is empty.
 */
package com.talnodex.yuelai.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talnodex.yuelai.bean.AppParamsBean
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.bean.WebsiteRuleBean

class CatchUtils {
    companion object {
        /**
         * Assigned only by init; every getter and setter below reads or writes through it.
         */
        private lateinit var sp: SharedPreferences

        private const val SP_NAME = "sp_name"
        private const val USER_TOKEN = "token"
        private const val USER_UID = "uid"
        private const val USER_VIP = "vip"
        private const val LOOK_AD = "lookAd"
        private const val APP_YOUMENG_KEY = "u-app"

        private const val APP_ONE_START = "app_start"

        /**
         * Prefix joined with the id to form one key per id, so id 7 is stored under "icon_7".
         */
        private const val ICON_START = "icon_"

        private const val APP_MODULE_PARAMS = "app_module"
        private const val APP_READ_MODEL = "read_model"

        private const val APP_SURVEY_STATE = "survey_state"

        /**
         * These public keys are the values getRuleType returns for the three rule types.
         */
        const val APP_BOOK_RULE = "book_rule"
        const val APP_COMIC_RULE = "comic_rule"
        const val APP_VIDEO_RULE = "video_rule"

        /**
         * setAppRule assigns the caller's list object itself, so later changes the caller makes to
         * that list are seen here as well.
         */
        var mRuleList: MutableList<WebsiteRuleBean> = mutableListOf()
        var mComicRuleList: MutableList<WebsiteRuleBean> = mutableListOf()
        var mVideoRuleList: MutableList<WebsiteRuleBean> = mutableListOf()


        /**
         * Must be called once, with any Context, before the other members are used.
         */
        fun init(context: Context) {
            sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        }

        /**
         * 登录信息存储
         * @param user User对象
         */
        fun login(user: User) {
            // The androidx edit extension applies the changes asynchronously by default, so the
            // write is not guaranteed to be on disk when login returns.
            sp.edit {
                putString(USER_TOKEN, user.token)
                putInt(USER_UID, user.uid)
                putInt(USER_VIP, user.vip)
            }
        }

        /**
         * 获取用户信息
         */
        fun getUser(): User {
            // If nothing is stored, the result is token "", uid 0 and vip 0, which is also what
            // getUser returns after logout.
            val token = sp.getString(USER_TOKEN, "")!!
            val uid = sp.getInt(USER_UID, 0)
            val vip = sp.getInt(USER_VIP, 0)

            return User(token, uid, vip)
        }

        // 当前时间 查看广告
        fun lookAdTime(time: Long) {
            sp.edit {
                putLong(LOOK_AD, time)
            }
        }

        // 获取查看广告时间
        fun getAdTime(): Long {
            return sp.getLong(LOOK_AD, 0)
        }


        /**
         * 退出登录
         */
        fun logout() {
            // Only the three login keys are cleared; ad time, icons, rules and other settings
            // stay.
            sp.edit {
                remove(USER_TOKEN)
                remove(USER_UID)
                remove(USER_VIP)
            }
        }

        // 根据Id返回Icon
        fun getIconFromTel(id: Int): Int {
            // Returns 0 when no icon has been stored for this id.
            return sp.getInt(ICON_START + id, 0)
        }

        // 根据id设置
        fun setIconFromTel(id: Int, icon: Int) {
            sp.edit {
                putInt(ICON_START + id, icon)
            }
        }

        // 设置 app 配置信息
        fun setAppConfig(init: InitBean) {
            sp.edit {
                putString(APP_YOUMENG_KEY, init.statsAppKey)
            }
        }

        fun getAppConfig(): InitBean {
            val init = InitBean()
            // Only statsAppKey is read back, and it is "" when unset; the other InitBean fields
            // keep the values from its constructor.
            init.statsAppKey = sp.getString(APP_YOUMENG_KEY, "").toString()

            return init
        }


        // 本地规则缓存
        fun setAppRule(type: String, list: MutableList<WebsiteRuleBean>) {
            // For an unknown type, no cache field changes and getRuleType returns "", so nothing
            // is persisted either.
            when (type) {
                "book" -> {
                    mRuleList = list
                }
                "comic" -> {
                    mComicRuleList = list
                }
                "video" -> {
                    mVideoRuleList = list
                }
            }
            val rule = getRuleType(type)
            if (rule == "") return
            sp.edit {
                putString(rule, Gson().toJson(list))
            }
        }


        // 获取规则
        fun getAllRule(type: String): MutableList<WebsiteRuleBean> {
            var app: MutableList<WebsiteRuleBean>
            app = getListRuleByType(type)
            // The in-memory list is empty, for example after a restart, so the stored JSON is
            // parsed; the "[]" default yields an empty list. The parsed list is not put back into
            // the cache.
            if (app.size == 0) {
                val rule = getRuleType(type)
                if (rule == "") return app
                val appString = sp.getString(rule, "[]")
                app = Gson().fromJson(appString, object : TypeToken<MutableList<WebsiteRuleBean>>() {}.type)
            }
            return app
        }

        /**
         * Returns the first rule with a matching id, from the cache or from stored JSON, and a new
         * empty WebsiteRuleBean when none matches or the type is unknown.
         */
        fun getOneRule(id: Int, type: String): WebsiteRuleBean {
            val websiteRuleBean = WebsiteRuleBean()
            var mutableList: MutableList<WebsiteRuleBean> = getListRuleByType(type)
            if (mutableList.size == 0) {
                val rule = getRuleType(type)
                if (rule == "") return websiteRuleBean
                val appString = sp.getString(rule, "[]")
                mutableList = Gson().fromJson(appString, object : TypeToken<MutableList<WebsiteRuleBean>>() {}.type)
                for (i in mutableList.indices) {
                    if (mutableList[i].id == id) {
                        return mutableList[i]
                    }
                }
            } else {
                for (i in mutableList.indices) {
                    if (mutableList[i].id == id) {
                        return mutableList[i]
                    }
                }
            }
            return websiteRuleBean
        }


        /**
         * Returns the live cache list when it is non-empty, so callers that change it change the
         * cache. Otherwise, including for unknown types, it returns a new empty list.
         */
        fun getListRuleByType(type: String): MutableList<WebsiteRuleBean> {
            if (type == "book") {
                if (mRuleList.size > 0) {
                    return mRuleList
                }
            }
            if (type == "comic") {
                if (mComicRuleList.size > 0) {
                    return mComicRuleList
                }
            }
            if (type == "video") {
                if (mVideoRuleList.size > 0) {
                    return mVideoRuleList
                }
            }
            return mutableListOf()
        }

        /**
         * Maps a rule type to its preference key and returns "" for any other string; callers take
         * "" to mean there is no storage.
         */
        fun getRuleType(type: String): String {
            return if (type == "book") {
                APP_BOOK_RULE
            } else if (type == "comic") {
                APP_COMIC_RULE
            } else if (type == "video") {
                APP_VIDEO_RULE
            } else {
                ""
            }
        }


        /**
         * 应用切换状态获得和保存
         */
        fun getAppParams(): AppParamsBean {
            val appParams = AppParamsBean()
            // The module index defaults to 0 when it was never set.
            appParams.moduleSite = sp.getInt(APP_MODULE_PARAMS, 0)
            return appParams
        }

        fun setAppParams(index: Int) {
            sp.edit {
                putInt(APP_MODULE_PARAMS, index)
            }
        }

        /**
         * 阅读模式获得和保存
         */
        fun setReadModel(model: Boolean) {
            sp.edit {
                putBoolean(APP_READ_MODEL, model)
            }
        }

        fun getReadModel(): Boolean {
            // Read mode defaults to true when it was never saved.
            return sp.getBoolean(APP_READ_MODEL, true)
        }
    }
}

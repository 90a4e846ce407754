/*
 * Holds one site's address, display data and scraping rules for Gson parsing and Java
 * serialization. Annotated fields read the key named in @SerializedName, and the others read their
 * own property name. Keys absent from the JSON keep the defaults below.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

class WebSiteBean : Serializable {
    var id: Long = 0
    @SerializedName("webId")
    var webId = 0
    /**
     * Filled from the JSON key "url", so renaming this property leaves parsing unchanged.
     */
    @SerializedName("url")
    var web_url = ""
    var web_add_url = ""
    @SerializedName("name")
    var web_name = ""
    var web_state = 0
    /**
     * Classify is Serializable so that this list survives Java serialization of the bean.
     */
    var type_arr: List<Classify> = ArrayList()
    /**
     * Null when the JSON has no header key.
     */
    @SerializedName("header")
    var header: Map<String, String>? = null

    @SerializedName("female_url")
    var female_url = ""

    @SerializedName("hide")
    var hide = ""

    @SerializedName("href")
    var href = ""

    @SerializedName("title_rule")
    var title_rule = ""

    var web_score = 0
    var web_source = ""

    var newest_chapter = ""

    var chapter_url = ""

    // chapter list rule
    var chapter_list_rule = ""

    var chapter_rule = ""

    // content rule
    var content_rule = ""

    var content_period_rule = ""

    var content_next_rule = ""


    override fun toString(): String {
        // Covers every property except content_next_rule.
        return "WebSiteBean(id=$id, webId=$webId, web_url='$web_url', web_add_url='$web_add_url', web_name='$web_name', web_state=$web_state, type_arr=$type_arr, header=$header, female_url='$female_url', hide='$hide', href='$href', title_rule='$title_rule', web_score=$web_score, web_source='$web_source', newest_chapter='$newest_chapter', chapter_url='$chapter_url', chapter_list_rule='$chapter_list_rule', chapter_rule='$chapter_rule', content_rule='$content_rule', content_period_rule='$content_period_rule')"
    }

    class Classify : Serializable {
        var name: String = ""
        var url: String = ""
    }
}

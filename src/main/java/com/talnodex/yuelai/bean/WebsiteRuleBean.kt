/*
 * Carries one site's search, listing, chapter and content rules as a Java-serializable bean whose
 * properties start empty or zero. No property has @SerializedName, so a name-based mapper such as
 * Gson needs JSON keys spelled exactly like these properties, underscores included.
 */
package com.talnodex.yuelai.bean

import java.io.Serializable
import java.util.ArrayList

class WebsiteRuleBean : Serializable {
    var id: Int = 0
    var name: String = ""
    var url: String = ""
    var h5Url: String = ""
    var star: Int = 0
    var charset: String = ""
    var init:  Int = 0
    var search_uri: String = ""
    var search_parameter: String = ""
    var search_type: String = ""
    var list_rules: String = ""
    var pic_rule: String = ""
    var pic_type: String = ""
    var update_time_rule: String = ""
    var author_rule: String = ""
    var title_rule: String = ""
    var title_url_rule: String = ""
    var title_type_rule: String = ""
    var state_rule: String = ""
    var new_chapter_url: String = ""
    var new_chapter_rule: String = ""
    var chapter_list_xid :Int = 0
    var chapter_list_rule: String = ""
    var chapter_title_rule: String = ""
    var chapter_url_rule: String = ""
    var content_url_rule: String = ""
    var intro_rule: String = ""
    var content_rule: String = ""
    var content_period_rule: String = ""
    var content_next_rule: String = ""
    /**
     * Starts as an empty list rather than null, so it can be iterated even when no replacement
     * rules were set.
     */
    var content_replace_rule: List<String> = ArrayList()
    /**
     * Null unless headers were supplied, so readers must check it before use.
     */
    var header: Map<String, String>? = null

    override fun toString(): String {
        // Leaves out h5Url, pic_type, state_rule, chapter_list_xid, intro_rule, content_next_rule,
        // content_replace_rule and header, so logs show only part of the rule set.
        return "WebsiteRuleBean(id=$id, name='$name', url='$url', star=$star, charset='$charset', init=$init, search_uri='$search_uri', search_parameter='$search_parameter', search_type='$search_type', list_rules='$list_rules', pic_rule='$pic_rule', update_time_rule='$update_time_rule', author_rule='$author_rule', title_rule='$title_rule', title_url_rule='$title_url_rule', title_type_rule='$title_type_rule', new_chapter_url='$new_chapter_url', new_chapter_rule='$new_chapter_rule', chapter_list_rule='$chapter_list_rule', chapter_title_rule='$chapter_title_rule', chapter_url_rule='$chapter_url_rule', content_url_rule='$content_url_rule', content_rule='$content_rule', content_period_rule='$content_period_rule')"
    }
}

package com.talnodex.yuelai.utils

import android.os.Bundle
import android.os.Message
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.net.URLEncoder

/**
 * Scrapes book, comic and video sites with the jsoup selectors of a WebsiteRuleBean: fetches pages
 * with the rule's headers, reads texts and images, finds a title on a site and fills a BookBean, and
 * sends every search hit of a site to the search screen.
 */
object WebDataUtils {

    /**
     * GETs url with the given headers and parses it. When rule is given and the page holds nothing
     * it matches, the page is fetched once more. Throws on any network or HTTP error.
     */
    fun setHttpHeader(url: String, header: Map<String, String>, rule: String = ""): Document {
        var doc = Jsoup.connect(url).headers(header).get()
        if (rule != "" && doc.select(rule).isEmpty()) {
            doc = Jsoup.connect(url).headers(header).get()
        }
        return doc
    }

    /**
     * Text of the elements rule selects in el, trimmed; "" for an empty rule or no match. Type 1
     * (title) and type 2 (video title) take only the first match, and type 2 also drops the labels
     * of QUtils.removeStringByRule.
     */
    fun getContentByRule(el: Element, rule: String, type: Int = 0): String {
        if (rule == "") return ""
        val elements = el.select(rule)
        return when (type) {
            1 -> elements.first()?.text()?.trim() ?: ""
            2 -> QUtils.removeStringByRule(elements.first()?.text() ?: "")
            else -> elements.text().trim()
        }
    }

    /**
     * Image address in attribute attr (src unless given, e.g. a rule's pic_type) of the first
     * element rule selects; a relative address gets baseUrl prefixed. "" when nothing is found.
     */
    fun getImgByRule(doc: Element, rule: String, baseUrl: String, attr: String = "src"): String {
        if (rule == "") return ""
        val src = doc.select(rule).attr(attr)
        if (src == "" || src.startsWith("http") || src.contains(baseUrl)) return src
        return baseUrl + src
    }

    /**
     * Chapter address (href) of the element rule selects inside a comic chapter element.
     */
    fun getComicImg(el: Element, rule: String): String {
        return el.select(rule).attr("href")
    }

    /**
     * Searches the rule's site for name and opens each result's book page; on the first page whose
     * title equals name exactly, fills book (chapter list url, cover, author, state, class, intro,
     * newest chapter, site). Errors are logged, so book keeps an empty chapter_list_url when the
     * title is not found.
     */
    fun getWebDataByRule(rule: WebsiteRuleBean, name: String, book: BookBean) {
        try {
            for (element in getSearchList(rule, name)) {
                val href = getHref(element, rule)
                if (href == "") continue
                val doc = setHttpHeader(href, rule.header ?: mapOf(), rule.title_rule)
                if (getContentByRule(doc, rule.title_rule, 1) != name) continue
                setBookData(element, rule, book)
                setBookData(doc, rule, book)
                book.chapter_list_url = href
                if (book.new_chapter == "") {
                    val chapters = doc.select(rule.chapter_list_rule)
                    if (chapters.size > 0) book.new_chapter = chapters[chapters.size - 1].select(rule.chapter_url_rule).text()
                }
                return
            }
        } catch (e: Exception) {
            Logger.i("WebDataUtils", "获取数据异常：${rule.name} $e")
        }
    }

    /**
     * Searches the rule's site for name and sends each result with a name to the "http_search"
     * handler as message 3001, the BookBean under "data". With fetchDetail each result's book page
     * is read too. Errors are logged.
     */
    fun getManyWebDataByRule(rule: WebsiteRuleBean, name: String, fetchDetail: Boolean) {
        try {
            for (element in getSearchList(rule, name)) {
                val book = BookBean()
                book.name = getContentByRule(element, rule.title_rule, 1)
                if (book.name == "") book.name = element.select(rule.title_url_rule).text().trim()
                setBookData(element, rule, book)
                book.chapter_list_url = getHref(element, rule)
                if (fetchDetail && book.chapter_list_url != "") {
                    try {
                        val doc = setHttpHeader(book.chapter_list_url, rule.header ?: mapOf(), rule.title_rule)
                        if (book.name == "") book.name = getContentByRule(doc, rule.title_rule, 1)
                        setBookData(doc, rule, book)
                    } catch (e: Exception) {
                        Logger.i("WebDataUtils", "获取详情异常：${book.chapter_list_url} $e")
                    }
                }
                if (book.name == "") continue
                val message = Message.obtain()
                message.what = 3001
                val bundle = Bundle()
                bundle.putSerializable("data", book)
                message.data = bundle
                QUtils.handlers["http_search"]?.sendMessage(message)
            }
        } catch (e: Exception) {
            Logger.i("WebDataUtils", "搜索异常：${rule.name} $e")
        }
    }

    /**
     * Result elements (list_rules) of the site's search page for name; the name is GBK-encoded
     * when the rule's charset is "gbk".
     */
    private fun getSearchList(rule: WebsiteRuleBean, name: String): List<Element> {
        val searchName = if (rule.charset == "gbk") URLEncoder.encode(name, "GBK") else name
        val url = rule.url + rule.search_uri + "?" + rule.search_parameter.replace("%t", searchName)
        return setHttpHeader(url, rule.header ?: mapOf(), rule.list_rules).select(rule.list_rules)
    }

    /**
     * Book page link (title_url_rule) of a result element; kept when it contains the site url,
     * otherwise the site url is prefixed. "" when there is none.
     */
    private fun getHref(element: Element, rule: WebsiteRuleBean): String {
        val href = element.select(rule.title_url_rule).attr("href")
        if (href == "" || href.contains(rule.url)) return href
        return rule.url + href
    }

    /**
     * Sets the site and every field whose rule finds a non-empty value in el; the others stay.
     */
    private fun setBookData(el: Element, rule: WebsiteRuleBean, book: BookBean) {
        book.web_id = rule.id
        book.book_source = rule.name
        book.web_url = rule.url
        getContentByRule(el, rule.author_rule).let { if (it != "") book.author = it }
        getContentByRule(el, rule.state_rule).let { if (it != "") book.book_state = it }
        getContentByRule(el, rule.title_type_rule).let { if (it != "") book.classify = it }
        getContentByRule(el, rule.intro_rule).let { if (it != "") book.describe = it }
        getContentByRule(el, rule.new_chapter_rule).let { if (it != "") book.new_chapter = it }
        getContentByRule(el, rule.update_time_rule).let { if (it != "") book.newest_time = it }
        getImgByRule(el, rule.pic_rule, rule.url, rule.pic_type.ifEmpty { "src" }).let { if (it != "") book.book_img = it }
    }
}

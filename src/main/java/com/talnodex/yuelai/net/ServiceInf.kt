/*
 * Declares the app's network contract, in which each call takes a string-keyed parameter map and
 * hands its result back only through a ResponseCallBack typed to the expected bean, since every
 * method returns Unit. The calls fall into account actions, start-up configuration and site rules,
 * per-media shelves for books, comics and videos, and feedback. Some callbacks are typed BaseBean
 * of an item bean and others take the bean directly, so a caller must match the wrapper the method
 * declares. The interface fixes no parameter keys, so callers and the implementation have to agree
 * on them.
 */
package com.talnodex.yuelai.net

import com.talnodex.yuelai.bean.AgreementBean
import com.talnodex.yuelai.bean.AnalysisBean
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.EmailKeyDataBean
import com.talnodex.yuelai.bean.EpisodeBean
import com.talnodex.yuelai.bean.FeedbackBean
import com.talnodex.yuelai.bean.FontsBean
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.InviteFriendBean
import com.talnodex.yuelai.bean.ModuleSwitchBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean

interface ServiceInf {
    /**
     * Login, registration, email update, profile and password reset all deliver a User bean, while
     * userPassEdit is typed Any and gives the caller no structured payload to read.
     */
    fun login(params: Map<String, Any?>, callBack: ResponseCallBack<User>)
    fun userRegister(params: Map<String, Any?>, callBack: ResponseCallBack<User>)
    fun updateEmail(params: Map<String, Any?>, callBack: ResponseCallBack<User>)
    fun userInfo(params: Map<String, Any?>, callBack: ResponseCallBack<User>)
    fun userPass(params: Map<String, Any?>, callBack: ResponseCallBack<User>)
    fun userPassEdit(params: Map<String, Any?>, callBack: ResponseCallBack<Any>)
    /**
     * userPassCode is the only account call typed EmailKeyDataBean, and getUserShare the only one
     * typed InviteFriendBean.
     */
    fun userPassCode(params: Map<String, Any?>, callBack: ResponseCallBack<EmailKeyDataBean>)
    fun getUserShare(params: Map<String, Any?>, callBack: ResponseCallBack<InviteFriendBean>)

    /**
     * init and appInit return different beans, whereas getAnalysisData and getInitUrl share
     * AnalysisBean, so callers of both read the same fields.
     */
    fun init(params: Map<String, Any?>, callBack: ResponseCallBack<InitBean>)
    fun appInit(params: Map<String, Any?>, callBack: ResponseCallBack<AgreementBean>)
    fun getAnalysisData(params: Map<String, Any?>, callBack: ResponseCallBack<AnalysisBean>)
    fun getInitUrl(params: Map<String, Any?>, callBack: ResponseCallBack<AnalysisBean>)
    fun getInitOpen(params: Map<String, Any?>, callBack: ResponseCallBack<ModuleSwitchBean>)
    /**
     * The book, video and comic site lists share the WebSiteBean item type and differ only in
     * which method is called.
     */
    fun getBookWeb(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<WebSiteBean>>)
    fun getVideoWeb(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<WebSiteBean>>)
    fun getComicWeb(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<WebSiteBean>>)
    /**
     * The three rule calls share WebsiteRuleBean items, so a handler written for one accepts
     * results from the others.
     */
    fun getComicRule(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<WebsiteRuleBean>>)
    fun getVideoRule(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<WebsiteRuleBean>>)
    fun getWebRule(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<WebsiteRuleBean>>)

    /**
     * Each media type repeats a cases, reco, read, add and del set, where the listing calls come
     * back wrapped in BaseBean and add and delete return a single bean.
     */
    fun getBookCases(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<BookBean>>)
    fun getBookReco(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<BookBean>>)
    fun getBookRead(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<BookBean>>)
    fun getBookAdd(params: Map<String, Any?>, callBack: ResponseCallBack<BookBean>)
    fun getBookDel(params: Map<String, Any?>, callBack: ResponseCallBack<BookBean>)
    fun getBookFonts(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<FontsBean>>)
    /**
     * Comic listings are typed with BookBean items, but comic add and delete return ComicBean, so
     * a shelf entry and an add or delete result are different types.
     */
    fun getComicCases(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<BookBean>>)
    fun getComicReco(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<BookBean>>)
    fun getComicRead(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<BookBean>>)
    fun getComicAdd(params: Map<String, Any?>, callBack: ResponseCallBack<ComicBean>)
    fun getComicDel(params: Map<String, Any?>, callBack: ResponseCallBack<ComicBean>)
    fun getVideoCases(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<VideoBean>>)
    fun getVideoReco(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<BookBean>>)
    fun getVideoRead(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<VideoBean>>)
    fun getVideoAdd(params: Map<String, Any?>, callBack: ResponseCallBack<VideoBean>)
    fun getVideoDel(params: Map<String, Any?>, callBack: ResponseCallBack<VideoBean>)
    /**
     * getVideoList is the only call typed with EpisodeBean items.
     */
    fun getVideoList(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<EpisodeBean>>)


    /**
     * addFeedback and feedbackShow each deliver one FeedbackBean, while selectFeedback delivers
     * them wrapped in BaseBean.
     */
    fun addFeedback(params: Map<String, Any?>, callBack: ResponseCallBack<FeedbackBean>)
    fun selectFeedback(params: Map<String, Any?>, callBack: ResponseCallBack<BaseBean<FeedbackBean>>)
    fun feedbackShow(params: Map<String, Any?>, callBack: ResponseCallBack<FeedbackBean>)
}

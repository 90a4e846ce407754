/*
 * Retrofit interface for the app's HTTP API. Every endpoint is a GET that takes all its parameters
 * as a query string through @QueryMap and returns an RxJava Observable of a ResultBean. The
 * endpoints fall by path prefix into books, comics, videos, app init, user account and feedback,
 * and list-style calls wrap their items in BaseBean. RClient turns the interface into a proxy;
 * with the RxJava3 adapter, each subscription to an Observable sends its own request.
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
import com.talnodex.yuelai.bean.ResultBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap

@JvmSuppressWildcards
interface ServiceApi {

    /**
     * The relative path "." resolves to the base URL's own directory, so this call goes to the
     * base URL itself with only the query parameters added.
     */
    @GET(".")
    fun getAnalysisData(@QueryMap args: Map<String, Any>): Observable<ResultBean<AnalysisBean>>;

    /**
     * Book endpoints: read, fonts, web, cases and reco wrap their items in BaseBean, while add and
     * del return a single BookBean.
     */
    @GET("book/read")
    fun getBookRead(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<BookBean>>>;

    @GET("book/fonts")
    fun getBookFonts(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<FontsBean>>>;

    @GET("book/web")
    fun getBookWeb(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<WebSiteBean>>>;

    @GET("book/cases")
    fun getBookCases(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<BookBean>>>;

    /**
     * Add and delete are GET requests too, so the whole change travels as query parameters, which
     * also appear in the URLs that RClient logs.
     */
    @GET("book/add")
    fun getBookAdd(@QueryMap args: Map<String, Any>): Observable<ResultBean<BookBean>>;

    @GET("book/del")
    fun getBookDel(@QueryMap args: Map<String, Any>): Observable<ResultBean<BookBean>>;

    @GET("book/reco")
    fun getBookReco(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<BookBean>>>;

    @GET("book/source")
    fun getWebRule(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<WebsiteRuleBean>>>;

    /**
     * Comic endpoints mirror the book ones under "comic/", but read, cases and reco still yield
     * BookBean items, while add and del yield ComicBean.
     */
    @GET("comic/read")
    fun getComicRead(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<BookBean>>>;

    @GET("comic/source")
    fun getComicRule(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<WebsiteRuleBean>>>;

    @GET("comic/del")
    fun getComicDel(@QueryMap args: Map<String, Any>): Observable<ResultBean<ComicBean>>;

    @GET("comic/add")
    fun getComicAdd(@QueryMap args: Map<String, Any>): Observable<ResultBean<ComicBean>>;

    @GET("comic/cases")
    fun getComicCases(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<BookBean>>>;

    @GET("comic/reco")
    fun getComicReco(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<BookBean>>>;

    @GET("comic/web")
    fun getComicWeb(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<WebSiteBean>>>;

    /**
     * Video endpoints sit under "vod/", except the episode list, whose path "lists" has no prefix
     * and returns EpisodeBean items.
     */
    @GET("vod/read")
    fun getVideoRead(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<VideoBean>>>;

    @GET("vod/source")
    fun getVideoRule(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<WebsiteRuleBean>>>;

    @GET("lists")
    fun getVideoList(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<EpisodeBean>>>;

    @GET("vod/del")
    fun getVideoDel(@QueryMap args: Map<String, Any>): Observable<ResultBean<VideoBean>>;

    @GET("vod/add")
    fun getVideoAdd(@QueryMap args: Map<String, Any>): Observable<ResultBean<VideoBean>>;

    @GET("vod/cases")
    fun getVideoCases(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<VideoBean>>>;

    /**
     * Recommendations here are typed BaseBean<BookBean>; the other vod list calls use VideoBean.
     */
    @GET("vod/reco")
    fun getVideoReco(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<BookBean>>>;

    @GET("vod/web")
    fun getVideoWeb(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<WebSiteBean>>>;

    @GET("init/open")
    fun getInitOpen(@QueryMap args: Map<String, Any>): Observable<ResultBean<ModuleSwitchBean>>;
    @GET("init/txt")
    fun appInit(@QueryMap args: Map<String, Any>): Observable<ResultBean<AgreementBean>>;

    /**
     * This returns the same AnalysisBean payload type as getAnalysisData, but from the fixed path
     * init/jiexi rather than the base URL itself.
     */
    @GET("init/jiexi")
    fun getInitUrl(@QueryMap args: Map<String, Any>): Observable<ResultBean<AnalysisBean>>;

    @GET("user/share")
    fun getUserShare(@QueryMap args: Map<String, Any>): Observable<ResultBean<InviteFriendBean>>;

    @GET("init/index")
    fun init(@QueryMap args: Map<String, Any>): Observable<ResultBean<InitBean>>;

    @GET("user/pass_code")
    fun userPassCode(@QueryMap args: Map<String, Any>): Observable<ResultBean<EmailKeyDataBean>>;

    /**
     * ResultBean<Any> leaves data untyped: Gson fills it with maps, lists, strings or doubles as
     * the JSON dictates, so callers must cast.
     */
    @GET("user/pass_edit")
    fun userPassEdit(@QueryMap args: Map<String, Any>): Observable<ResultBean<Any>>;
    /**
     * pass, reg, email, index and login each return a User bean.
     */
    @GET("user/pass")
    fun userPass(@QueryMap args: Map<String, Any>): Observable<ResultBean<User>>;

    @GET("user/reg")
    fun userRegister(@QueryMap args: Map<String, Any>): Observable<ResultBean<User>>;

    @GET("user/email")
    fun updateEmail(@QueryMap args: Map<String, Any>): Observable<ResultBean<User>>;

    @GET("user/index")
    fun userInfo(@QueryMap args: Map<String, Any>): Observable<ResultBean<User>>;

    @GET("user/login")
    fun login(@QueryMap args: Map<String, Any>): Observable<ResultBean<User>>;

    /**
     * The index call wraps FeedbackBean in BaseBean; show and add return a bare FeedbackBean.
     */
    @GET("feedback/index")
    fun selectFeedback(@QueryMap args: Map<String, Any>): Observable<ResultBean<BaseBean<FeedbackBean>>>;
    @GET("feedback/show")
    fun feedbackShow(@QueryMap args: Map<String, Any>): Observable<ResultBean<FeedbackBean>>;

    @GET("feedback/add")
    fun addFeedback(@QueryMap args: Map<String, Any>): Observable<ResultBean<FeedbackBean>>;
}

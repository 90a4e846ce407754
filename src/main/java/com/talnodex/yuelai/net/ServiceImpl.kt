/*
 * Sends each ServiceInf call to a remote service as one asynchronous request, using a ServiceApi
 * implementation from RClient, and reports the outcome to the caller's ResponseCallBack. Every
 * public method follows the same path. It wraps or casts the parameter map, subscribes on the
 * RxJava io scheduler, observes on the Android main thread, and passes both emitted results and
 * thrown errors to the private deal method. Thrown errors become a ResultBean with code -100, so
 * success and failure share one dispatch path. deal picks success or fail by result code, may post
 * a message to the handler stored under "main", and then calls RClient.close.
 */
package com.talnodex.yuelai.net

import android.os.Handler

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
import com.talnodex.yuelai.utils.QUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Declares no fields of its own. All state the calls depend on lives in RClient and in
 * QUtils.handlers, so results are the same whichever instance makes the call.
 */
class ServiceImpl : ServiceInf {
    /**
     * Every response and every transport error passes through here. Each caller subscribes with
     * observeOn(mainThread), so this runs on the Android main thread and the callbacks run there
     * too. Exactly one of success or fail is called per bean, followed by RClient.close. If
     * success or fail throws, execution leaves before the close call at the end is reached.
     */
    private fun <T: Any> deal(resultBean: ResultBean<T>?, responseCallBack: ResponseCallBack<T>) {
        // A null bean carries no code or message, so it skips the code checks and goes straight to
        // the fixed network message below.
        if (resultBean != null) {
            // Code 1 is the only success code. Any other value, including the -100 that the error
            // lambdas build, goes to fail with the bean's msg. For example, a bean with code 0 and
            // msg "x" gives fail("x") and posts no handler message.
            if (resultBean.code == 1) {
                responseCallBack.success(resultBean.data)
            } else {
                // code -1 is reported to the main handler as message 1004
                if (resultBean.code == -1) {
                    // The handler is looked up under the "main" key on every call and cast to
                    // android.os.Handler. When no handler is registered under that key, a code -1
                    // reply still reaches fail but no message is posted.
                    if (QUtils.handlers["main"] != null) {
                        (QUtils.handlers["main"] as Handler).sendEmptyMessage(1004)
                    }
                }
                // msg is passed on unchanged. For transport errors it is the throwable's message
                // or, when that message is null, the throwable's toString().
                responseCallBack.fail(resultBean.msg)
            }
        } else {
            // A fixed Chinese prompt asking the user to check the network. There is no code to
            // inspect on this path, so the main handler is not notified.
            responseCallBack.fail("请检查网络")
        }
        // Reached after both the success and the failure branches, so every completed request from
        // this class ends with RClient.close. This holds whichever RClient getter built the
        // service.
        RClient.close()
    }

    /**
     * One of only two methods here that use RClient.getService2 instead of getService; the other
     * is getAnalysisData. The map is still wrapped in RequestBean, and on success the callback
     * receives BaseBean<EpisodeBean> data.
     */
    override fun getVideoList(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<EpisodeBean>>
    ) {
        // The !! throws NullPointerException on the calling thread if RClient returns null. No
        // subscription is made then, so deal never runs and neither callback fires.
        // subscribeOn(io) moves the request off the caller's thread, and observeOn(mainThread)
        // brings both lambdas back to the UI thread. The second Consumer turns any throwable into
        // code -100. For example, an exception with message "timeout" ends as fail("timeout"). The
        // Disposable returned by subscribe is not kept, so nothing in this class can cancel a
        // request in flight.
        RClient.getService2(
            ServiceApi::class.java
        )!!.getVideoList(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same pipeline as getVideoList, but built with RClient.getService. The request carries
     * whatever map RequestBean(map).map derives from the input. On success the callback gets
     * BaseBean<WebSiteBean>, the same type as getComicWeb and getBookWeb.
     */
    override fun getVideoWeb(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<WebSiteBean>>
    ) {
        // The call is chained straight onto the service getter. A null service fails here, before
        // any scheduler is involved.
        RClient.getService(
            ServiceApi::class.java
        )!!.getVideoWeb(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<WebsiteRuleBean>, the same type as getComicRule and getWebRule. The three
     * methods differ only in which ServiceApi method they call.
     */
    override fun getVideoRule(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<WebsiteRuleBean>>
    ) {
        // Error mapping and thread hops match every other method. A change to that pattern must be
        // repeated in each method, because none of them share a helper apart from deal.
        RClient.getService(
            ServiceApi::class.java
        )!!.getVideoRule(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<VideoBean>, the same type as getVideoRead. A code -1 reply posts the same
     * main-handler message as any other method, because deal applies one rule to all calls.
     */
    override fun getVideoCases(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<VideoBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getVideoCases(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Apart from the ServiceApi method it calls, this is identical to getVideoCases, including the
     * getService getter and the RequestBean wrapping.
     */
    override fun getVideoRead(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<VideoBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getVideoRead(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Unlike the list calls, the callback type is a single VideoBean rather than a BaseBean
     * wrapper. On success, resultBean.data is handed over as that bean.
     */
    override fun getVideoAdd(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<VideoBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getVideoAdd(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Matches getVideoAdd in types, getter and threading. Only the ServiceApi method differs.
     */
    override fun getVideoDel(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<VideoBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getVideoDel(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<BookBean> rather than a video type. This matches getComicReco and
     * getBookReco.
     */
    override fun getVideoReco(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<BookBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getVideoReco(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Uses the getService getter and RequestBean wrapping. Delivers BaseBean<WebSiteBean>, the
     * same type as the other web lookups.
     */
    override fun getComicWeb(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<WebSiteBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getComicWeb(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<WebsiteRuleBean>, the same type as getVideoRule and getWebRule. Apart from
     * the ServiceApi method, its handling is the same.
     */
    override fun getComicRule(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<WebsiteRuleBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getComicRule(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Unlike getVideoCases, which delivers VideoBean, the comic version delivers
     * BaseBean<BookBean>.
     */
    override fun getComicCases(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<BookBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getComicCases(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<BookBean>, the same type as getComicCases. A transport failure reaches the
     * callback as fail with the exception text, never as success.
     */
    override fun getComicRead(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<BookBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getComicRead(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * The callback receives a single ComicBean. It is the only method in this class that uses that
     * type.
     */
    override fun getComicAdd(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<ComicBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getComicAdd(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Matches getComicAdd in result type, getter and wrapping.
     */
    override fun getComicDel(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<ComicBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getComicDel(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<BookBean> through getService. It is built the same way as getVideoReco and
     * getBookReco.
     */
    override fun getComicReco(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<BookBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getComicReco(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers AnalysisBean like getAnalysisData, but unlike it uses getService and wraps the map
     * in RequestBean.
     */
    override fun getInitUrl(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<AnalysisBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getInitUrl(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Differs from most methods in two ways. It uses getService2, and it passes the caller's map
     * straight to ServiceApi without the RequestBean wrapper.
     */
    override fun getAnalysisData(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<AnalysisBean>
    ) {
        // The cast to Map<String, Any> is unchecked because of generic erasure. A map that holds
        // null values therefore reaches ServiceApi with those nulls still in it; no exception is
        // thrown at the cast.
        RClient.getService2(
            ServiceApi::class.java
        )!!.getAnalysisData(map as Map<String, Any>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers ModuleSwitchBean through getService with RequestBean wrapping. Its result handling
     * follows the same deal rules as every other call.
     */
    override fun getInitOpen(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<ModuleSwitchBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getInitOpen(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<BookBean>. It shares its type with the other three recommendation calls
     * and the book and comic case and read calls.
     */
    override fun getBookReco(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<BookBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getBookReco(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<FontsBean>. It is the only method here that uses that result type.
     */
    override fun getBookFonts(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<FontsBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getBookFonts(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers InviteFriendBean. A failure reaches the callback only as a message string, with no
     * code, because fail gets msg alone.
     */
    override fun getUserShare(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<InviteFriendBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getUserShare(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<WebsiteRuleBean> like the video and comic rule calls, through getService.
     */
    override fun getWebRule(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<WebsiteRuleBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getWebRule(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<WebSiteBean>. Threading and error handling are identical to the video and
     * comic web calls.
     */
    override fun getBookWeb(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<WebSiteBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getBookWeb(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<BookBean>, the same type as getComicCases.
     */
    override fun getBookCases(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<BookBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getBookCases(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<BookBean>, the same type as getComicRead. Only the ServiceApi method
     * differs.
     */
    override fun getBookRead(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<BookBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getBookRead(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * The callback receives a single BookBean rather than a BaseBean list wrapper.
     */
    override fun getBookAdd(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BookBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getBookAdd(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Matches getBookAdd in result type and pipeline.
     */
    override fun getBookDel(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BookBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.getBookDel(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers User, the same type as login, userInfo, userPass and userRegister. Each success
     * hands over the User in resultBean.data.
     */
    override fun updateEmail(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<User>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.updateEmail(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers BaseBean<FeedbackBean>. feedbackShow and addFeedback deliver a single FeedbackBean
     * instead.
     */
    override fun selectFeedback(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<BaseBean<FeedbackBean>>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.selectFeedback(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * The callback type is a single FeedbackBean, unwrapped. The request map goes through
     * RequestBean.
     */
    override fun feedbackShow(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<FeedbackBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.feedbackShow(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Uses the same single FeedbackBean type and pipeline as feedbackShow.
     */
    override fun addFeedback(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<FeedbackBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.addFeedback(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Like getAnalysisData, this passes the caller's map without RequestBean through an unchecked
     * cast. Unlike getAnalysisData, it uses getService rather than getService2.
     */
    override fun init(map: Map<String, Any?>, responseCallBack: ResponseCallBack<InitBean>) {
        // The getter choice and the missing RequestBean wrapper are its only differences. The
        // threading, the -100 error mapping and the deal dispatch are the same as in every other
        // call.
        RClient.getService(
            ServiceApi::class.java
        )!!.init(map as Map<String, Any>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers User through getService with RequestBean wrapping. A reply with code -1 also posts
     * message 1004 to the main handler before fail runs.
     */
    override fun login(map: Map<String, Any?>, responseCallBack: ResponseCallBack<User>) {
        RClient.getService(
            ServiceApi::class.java
        )!!.login(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers User. Its pipeline matches login exactly.
     */
    override fun userInfo(map: Map<String, Any?>, responseCallBack: ResponseCallBack<User>) {
        RClient.getService(
            ServiceApi::class.java
        )!!.userInfo(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers User. It is built the same way as login and userInfo.
     */
    override fun userPass(map: Map<String, Any?>, responseCallBack: ResponseCallBack<User>) {
        RClient.getService(
            ServiceApi::class.java
        )!!.userPass(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers EmailKeyDataBean. It is the only method here that uses that result type.
     */
    override fun userPassCode(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<EmailKeyDataBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.userPassCode(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * The callback is typed ResponseCallBack<Any>, so success delivers data as Any. The caller
     * must cast it to use it.
     */
    override fun userPassEdit(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<Any>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.userPassEdit(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers User through the standard getService and RequestBean pipeline.
     */
    override fun userRegister(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<User>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.userRegister(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Delivers AgreementBean. This is the last method, and it uses the same getter, wrapping and
     * deal dispatch as the others.
     */
    override fun appInit(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<AgreementBean>
    ) {
        RClient.getService(
            ServiceApi::class.java
        )!!.appInit(RequestBean(map).map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultBean ->
                deal(
                    resultBean,
                    responseCallBack
                )
            }, Consumer { throwable ->
                deal(
                    ResultBean(-100, throwable.message ?: throwable.toString()),
                    responseCallBack
                )
            })
    }
}

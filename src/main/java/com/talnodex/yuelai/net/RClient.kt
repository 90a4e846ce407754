/*
 * Builds and caches two Retrofit clients, the API proxies created from them, and one shared
 * loading dialog. The first client takes its base URL from the "api.base_url" system property,
 * falling back to a built-in default, and sends every successful response through
 * ResponseDecryptInterceptor. The second client uses request_url from QUtils.mModuleSwitch and
 * does no decryption. Each client is built on first use and then kept for the life of the process,
 * so a later change to its base URL has no effect. getService and getService2 return one proxy per
 * interface from separate maps, and getImpl can replace the shown dialog before returning a new
 * ServiceImpl; close() dismisses that dialog.
 */
package com.talnodex.yuelai.net

import android.content.Context
import android.util.Log
import com.talnodex.yuelai.ui.view.CustomDialog
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import java.io.IOException
import java.net.Proxy
import java.nio.charset.Charset
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RClient {
    companion object {
        private val TAG = "okhttp"
        private var retrofit: Retrofit? = null
        private var retrofit2: Retrofit? = null
        private val apiMap: MutableMap<String, Any> = HashMap()
        private val apiMap2: MutableMap<String, Any> = HashMap()
        private var customDialog: CustomDialog? = null

        /**
         * Both clients add this as a network interceptor, so "Connection: close" goes on every
         * request actually sent and the connection is not kept alive for reuse; the final URL,
         * query string included, is logged.
         */
        class CloseConnectionInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request().newBuilder()
                    .addHeader("Connection", "close")
                    .build();
                Logger.i("okhttp_req", request.url.toString())
                return chain.proceed(request)
            }
        }

        // 响应中的 data 不为空时解密，为空时将 data 置为 null
        class ResponseDecryptInterceptor : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {

                var response: Response = chain.proceed(chain.request())

                // Only 2xx responses are rewritten; error responses pass through with their body
                // unread.
                if (response.isSuccessful) {//请求成功
                    response.body?.let {
                        val source = it.source()
                        source.request(Long.MAX_VALUE) // Buffer the entire body.
                        val buffer = source.buffer()

                        // charset(default) returns the default when the Content-Type has no
                        // charset parameter, so a bare "application/json" is read as UTF-8.
                        var charset: Charset = Charset.forName("UTF-8")
                        val contentType = it.contentType()
                        if (contentType != null) {
                            charset = contentType.charset(charset)!!
                        }
                        // Reading from a clone leaves the buffered body intact, so a response that
                        // is not rewritten still reaches Retrofit with its full body.
                        var resp: String = buffer.clone().readString(charset)
                        //解密
                        var dataResp: String = ""
                        var dataJs: JSONObject? = null;
                        try {
                            dataJs = JSONObject(resp)
                        } catch (e: Exception) {
                        }
                        // The first parse only records whether the body is a JSON object; this one
                        // reads "data", and when the body is not JSON or has no "data" the
                        // exception is swallowed and dataResp stays empty, which selects the else
                        // branch.
                        try {
                            dataJs = JSONObject(resp)
                            dataResp = dataJs.getString("data")
                        } catch (e: Exception) {
                            Logger.i(TAG, "data 中无数据")
                        }
                        // Example: {"code":1,"data":"<cipher>"} has its data decrypted, parsed and
                        // written back in place, so Gson later sees {"code":1,"data":{...}}.
                        if (!dataResp.equals("")) { //data 中有数据就解密
                            try {
                                var dataDecry: String = ThreeDESUtil.decryptDESCBC(dataResp).toString()
                                dataJs!!.put("data", JSONObject(dataDecry))
                                val newBody: ResponseBody =
                                    ResponseBody.create(contentType, dataJs.toString())
                                // newBuilder() copies the status, headers and request; only the
                                // body is swapped for the rewritten JSON, which keeps the original
                                // Content-Type.
                                response =
                                    response.newBuilder().body(newBody)
                                        .build()
                            } catch (e: Exception) {
                                // This is reached when decryption fails or its output is not a
                                // JSON object, such as an array; the response then keeps its
                                // encrypted body.
                                Logger.i("RClient", "解密异常")
                            }
                        } else {
                            // A body that is not a JSON object leaves dataJs null and is returned
                            // unchanged.
                            if (dataJs != null) {
                                Logger.i(TAG, "拦截内容：$resp")
                                // In org.json, putting null removes the key, so the rebuilt body
                                // has no "data" field at all and Gson leaves that field null.
                                dataJs!!.put("data", null)
                                val newBody: ResponseBody =
                                    ResponseBody.create(contentType, dataJs.toString())
                                response =
                                    response.newBuilder().body(newBody)
                                        .build()
                            }
                        }
                    }
                }
                return response
            }
        }

        private val LOG_MAX_LENGTH = 2000
        /**
         * This method is not synchronized itself; it is private and called only from the
         * synchronized getService.
         */
        private fun getRetrofit(): Retrofit {
            if (null == retrofit) {
                // The same logger is added as the first application interceptor, which sees the
                // response after decryption, and as a network interceptor, which sees the raw
                // body, so each call is logged twice.
                var loggingInterceptor = HttpLoggingInterceptor(RetrofitLogger)
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                // The connect timeout is 60 * 1000 = 60 000 ms (60 s); the read and write timeouts
                // are 5 * 60 * 1000 = 300 000 ms (5 min).
                val builderInit = OkHttpClient.Builder()
                    .connectTimeout(60 * 1000.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(5 * 60 * 1000.toLong(), TimeUnit.MILLISECONDS)
                    .writeTimeout(5 * 60 * 1000.toLong(), TimeUnit.MILLISECONDS)
                    .proxy(Proxy.NO_PROXY)
                    .addInterceptor(loggingInterceptor)//日志打印拦截器
                    .addInterceptor(ResponseDecryptInterceptor())//addInterceptor的时候只会执行一次，并且可以处理最终请求和响应。
                    .addNetworkInterceptor(CloseConnectionInterceptor())
                    .addNetworkInterceptor(loggingInterceptor)
                val mOkHttpClient: OkHttpClient = builderInit.build()

                // Retrofit's baseUrl() throws unless the URL ends in "/", so a property value
                // without the trailing slash fails here.
                retrofit = Retrofit.Builder()
                    .baseUrl(System.getProperty("api.base_url", "http://api.novelapp.example/appv1/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .client(mOkHttpClient)
                    .build()
            }
            return retrofit!!

        }

        private fun getRetrofit2(): Retrofit {
            if (null == retrofit2) {
                var loggingInterceptor = HttpLoggingInterceptor(Retrofit2Logger)
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                // Timeouts and logging match getRetrofit, but there is no decryption interceptor,
                // and retryOnConnectionFailure(false) means a failed connection is not retried
                // silently.
                val builderInit = OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .connectTimeout(60 * 1000.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(5 * 60 * 1000.toLong(), TimeUnit.MILLISECONDS)
                    .writeTimeout(5 * 60 * 1000.toLong(), TimeUnit.MILLISECONDS)
                    .proxy(Proxy.NO_PROXY)
                    .addInterceptor(loggingInterceptor)//日志打印拦截器
                    .addNetworkInterceptor(CloseConnectionInterceptor())
                    .addNetworkInterceptor(loggingInterceptor)
                val mOkHttpClient: OkHttpClient = builderInit.build()

                // The !! throws if QUtils.mModuleSwitch is still null, so it must be loaded before
                // the first getService2 call; "/" is appended to meet Retrofit's trailing-slash
                // rule, e.g. request_url ".../api" becomes ".../api/".
                retrofit2 = Retrofit.Builder()
                    .baseUrl(QUtils.mModuleSwitch!!.request_url+"/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .client(mOkHttpClient)
                    .build()
            }
            return retrofit2!!

        }
        /**
         * Proxies are keyed by fully qualified class name: calling
         * getService(ServiceApi::class.java) twice creates the proxy once and then returns that
         * same object.
         */
        @Synchronized
        fun <T> getService(clazz: Class<T>): T {
            // @Synchronized locks the companion object, so concurrent first calls cannot build two
            // Retrofit instances or two proxies.
            var obj: Any? = apiMap[clazz.name]
            obj = if (obj == null) {
                getRetrofit().create(clazz)
            }else{
                obj
            }
            apiMap[clazz.name] = obj!!
            Log.i("API",obj.toString())
            return obj as T
        }
        /**
         * Caching works as in getService but uses apiMap2 and the second client, so one interface
         * class can have a proxy on each base URL.
         */
        @Synchronized
        fun <T> getService2(clazz: Class<T>): T {
            var obj: Any? = apiMap2[clazz.name]
            obj = if (obj == null) {
                getRetrofit2().create(clazz)
            }else{
                obj
            }
            apiMap2[clazz.name] = obj!!
            Log.i("API",obj.toString())
            return obj as T
        }

        @Synchronized
        fun getImpl(
            context: Context,
            isShowLoading: Boolean = true
        ): ServiceImpl {
            // A dialog still held is dismissed before a new one is shown, so at most one dialog
            // from this class is on screen; with false, an earlier dialog stays as it is.
            if (isShowLoading) {
                customDialog?.dismiss()
                customDialog = CustomDialog(context)
                customDialog?.show()
            }
            return ServiceImpl()
        }

        /**
         * The reference is kept after dismissing, so a repeat close() or the next getImpl
         * dismisses the same dialog again.
         */
        fun close() {
            customDialog?.dismiss()
        }
    }

}

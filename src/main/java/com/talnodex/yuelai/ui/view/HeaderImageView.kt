/*
 * Shows a remote image through Glide and, if Glide fails, through an OkHttp request that carries
 * caller-supplied headers. The setters store their values and return the view for chaining, and
 * loading starts only in onAttachedToWindow, so they should be called before attach. onLoad uses
 * the shared memory cache or Glide, and a Glide failure calls download, whose callbacks cache and
 * show the bytes on the UI thread. The url is also stored as a tag under the view id, so late
 * results for a replaced url are dropped.
 */
package com.talnodex.yuelai.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 支持传header的imageview，可通过Okhttp获取远程图片以达到添加header的目的
 *
 * Example:
 *
 * <com.talnodex.yuelai.ui.view.HeaderImageView
 *      android:id="@+id/image_1"
 *      android:layout_width="match_parent"
 *      android:layout_height="match_parent"
 *      android:layout_below="@+id/textView"
 *      android:scaleType="fitCenter"
 *      android:adjustViewBounds="true"
 * />
 *
 *
 * imageView.setUrl(IMG_3_URL)
 * .setFixed(true)
 * .setHeader(mapOf("Referer" to referer))
 *
 */
class HeaderImageView(context: Context, attrs:AttributeSet? = null): AppCompatImageView(context, attrs), Callback {
    companion object {
        private const val TAG = "HeaderImageView"
    }

    /**
     * Each view gets its own client, created only when download first runs.
     */
    private val client by lazy { OkHttpClient() }

    /**
     * Holds the in-flight call so onDetachedFromWindow can cancel it; stays null if download never
     * ran.
     */
    private var request:Call? = null

    private var url:String? = null
    private var headers:Map<String,String>? = null
    private var error:Int? = null
    private var placeholder:Int? = null

    /**
     * When true, the Glide success path in onLoad resizes the layout params to keep the image's
     * aspect ratio at the current width.
     */
    private var fixed = false

    fun setUrl(url:String) : HeaderImageView {
        this.url = url
        // onResponse and onLoad compare this tag with url, so a result fetched for an earlier url
        // is not cached or shown after the url changes.
        setTag(id, url)
        return this
    }

    fun setFixed(fixed: Boolean): HeaderImageView {
        this.fixed = fixed
        return this
    }

    fun setHeader(headers:Map<String,String>?) : HeaderImageView {
        this.headers = headers
        return this
    }

    fun setError(error:Int) : HeaderImageView {
        this.error = error
        return this
    }

    fun setPlaceholder(placeholder:Int) : HeaderImageView {
        this.placeholder = placeholder
        return this
    }

    fun download() {
        // url must be set; onLoad returns early on a null url, so its path to download always has
        // one.
        val request = Request.Builder().url(url!!).get()
        if (headers!=null){
            headers!!.forEach {
                request.addHeader(it.key,it.value)
            }
        }
        // enqueue runs the request asynchronously, and this view receives the result in onResponse
        // or onFailure on an OkHttp background thread.
        this.request = client.newCall(request.build())
        this.request!!.enqueue(this)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful){
            Log.d(TAG, "Okhttp获取图片成功")
            // The whole body is read into memory, because it is both decoded for the cache and
            // handed to Glide.
            val byteArray = response.body!!.bytes()
            // The bytes are dropped if the view was detached or its url changed while the request
            // ran.
            if (isAttachedToWindow && url!=null && url==getTag(id)) {
                //进入内存缓存
                val bitmap=BitmapFactory.decodeByteArray(byteArray,0, byteArray.size)?:return
                lruCache.put(url,bitmap)
                Log.d(TAG, "加入到内存：${lruCache.get(url)!=null}")
                //显示
                post {
                    Glide.with(context).load(byteArray).apply {
                        error?.let { error(it) }
                        placeholder?.let { placeholder(it) }
                    }.into(this)
                }
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Log.d(TAG, "Okhttp获取图片失败：\n${e}")
        if (!isAttachedToWindow) return
        post {
            // This retry goes through Glide with the url only, without the custom headers, so the
            // error drawable can still appear.
            Glide.with(context).load(url).apply {
                error?.let { error(it) }
                placeholder?.let { placeholder(it) }
            }.into(this)
        }
    }

    fun onLoad() {
        val url=url?:return
        val bitmap = lruCache.get(url)
        // A cached bitmap is used only while the tag still matches, so a reused view does not show
        // a stale image.
        if (null != bitmap && getTag(id)==url) {
            Glide.with(this).load(bitmap).into(this)
            Log.d(TAG, "从内存缓存中加载图片")
        } else {
            Glide.with(context).asBitmap().load(url).apply {
                error?.let { error(it) }
                placeholder?.let { placeholder(it) }
            }.into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // For a 1000x500 bitmap and a width of 250, rate is 4.0 and the height becomes
                    // 125. The width!=0 check avoids dividing by zero before layout.
                    if (fixed && width!=0){
                        val rate = resource.width/width.toDouble()
                        val height = resource.height/rate
                        layoutParams.width = width
                        layoutParams.height = height.toInt()
                    }
                    setImageBitmap(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    Log.d(TAG, "Glide 加载失败: $url，开始用Okhttp获取图片资源")
                    // Retries the url through OkHttp, this time with the headers set by setHeader.
                    download()
                }
            })
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onLoad()
    }

    override fun onDetachedFromWindow() {
        // request is null when download never ran, and then nothing is cancelled.
        if (request?.isCanceled() != true) request?.cancel()
        super.onDetachedFromWindow()
    }
}

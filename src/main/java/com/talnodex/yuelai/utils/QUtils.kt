/*
 * Utility functions and app-wide shared state, all held in the companion object of QUtils and
 * called statically. Images are loaded with Glide. A URL containing ".html" is instead fetched
 * with OkHttp on a worker thread, and its response is decoded from Base64 into a Bitmap before
 * being handed back to Glide on the view's thread. Comic images can also resize their view and
 * record the size through SqlDataUtils. The rest covers dp/sp/px conversion, rounded drawables,
 * score text and star rows, TextView line counting, app file paths, cache deletion, and device
 * identifiers read from system services, sysfs files and shell commands. init must run before
 * user, handlers or verName are read.
 */
package com.talnodex.yuelai.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.ModuleSwitchBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.other.GlideRoundedCornersTransform

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.io.Reader
import java.net.NetworkInterface
import java.net.SocketException

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Has no instance members; callers reach every function and field through the companion, as
 * QUtils.name.
 */
class QUtils {
    companion object {

        /**
         * Empty until init assigns a new map; reading it earlier throws because it is lateinit.
         */
        lateinit var handlers: MutableMap<String, Handler>
        var initBean:InitBean? =null

        /**
         * Must be called once before user, handlers or verName are touched. Each call replaces
         * user and handlers with fresh objects, so anything stored in them is dropped.
         */
        fun init(context: Context) {
            user = User()
            handlers = mutableMapOf()
            verName = APKVersionCodeUtils.getVerName(context)
        }

        /**
         * Keeps the part of str before the first occurrence of rule, or all of str when rule is
         * absent. For example, ("abc-def-g", "-") gives "abc".
         */
        fun cutOutStringByRule(str: String, rule: String): String {
            return if (str.contains(rule)) {
                str.substring(0, str.indexOf(rule))
            } else str
        }

        /**
         * Deletes every occurrence of each label in wordList, then trims surrounding whitespace.
         * For example, " 影片名称:Foo " becomes "Foo".
         */
        fun removeStringByRule(str: String): String {
            val wordList = arrayListOf("影片名称:")
            var wordString = str
            for (i in wordList) {
                wordString = wordString.replace(i, "")
            }

            return wordString.trim()
        }

        /**
         * Stretches the drawable's bitmap to exactly w by h pixels, with independent x and y
         * factors, so the aspect ratio is not kept. A 100x50 bitmap with w 200 and h 100 gets
         * factors 2 and 2 and comes out 200x100. The true argument turns on bitmap filtering while
         * scaling.
         */
        fun imageScale(drawable: BitmapDrawable, w: Int, h: Float): Bitmap {
            val bmp: Bitmap = drawable.bitmap
            val width = bmp.width
            val height = bmp.height
            val matrix = Matrix()
            matrix.postScale(w / width.toFloat(), h / height)
            return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true)
        }

        /**
         * Returns true only when at least 1000 ms have passed since the previous call. Every call,
         * whatever its result, moves lastClickTime to now. Calls at 0, 500 and 1600 ms after a
         * true result give false, then true, because 1600 - 500 = 1100.
         */
        fun isFastClick(): Boolean {
            val MIN_CLICK_DELAY_TIME = 1000
            var flag = false
            val currentClickTime = System.currentTimeMillis()
            val elapsedTime = currentClickTime - lastClickTime
            if (elapsedTime >= MIN_CLICK_DELAY_TIME) {
                flag = true
            }
            lastClickTime = currentClickTime
            return flag
        }

        /**
         * Exposed as a static method to Java callers. It loads the URL with Glide's defaults: no
         * transform, placeholder or error image.
         */
        @JvmStatic
        fun loadImage(imageView: ImageView, url: String?) {
            Glide.with(imageView.context)
                .load(url)
                .into(imageView)
        }

        //导入图片
        fun loadImage(
            imageView: ImageView, url: Any?,
            transform: Transformation<Bitmap>,
            isComic: Boolean = false
        ) {
            // Decides by the text form of url, so a null url becomes "null" and goes down the
            // plain Glide branch.
            val htmlIndex = url.toString().indexOf(".html")
            if (htmlIndex != -1) {
                setHtmlImg(imageView, url, transform)
            } else {
                    Glide.with(imageView.context)
                        .load(url)
                        .transform(transform)
                        .error(R.mipmap.load_error_bg)
                        .placeholder(R.mipmap.load_1_bg)
                        .into(imageView)
                // Runs right after the Glide request is queued, not after the image has loaded.
                if (isComic) {
                    SqlDataUtils.setComicImgState(url.toString())
                }
            }

        }

        /**
         * Applies the transform and the error image, but sets no placeholder.
         */
        fun loadImage(
            imageView: ImageView,
            url: Any?,
            transform: Transformation<Bitmap>,
            placeholderId: Int?
        ) {
            Glide.with(imageView.context)
                .load(url)
                .transform(transform)
                .error(R.mipmap.load_error_bg)
                .into(imageView)
        }

        /**
         * A single client, created when the companion initialises, serves every setHtmlImg
         * request.
         */
        val mOkHttpClient = OkHttpClient()
       /**
        * Downloads on a new thread with a blocking OkHttp call, so it can be called from the main
        * thread. The body is split on commas and the second piece is Base64-decoded into a Bitmap,
        * as with a data URL. All view work is posted back to the view's thread. The request is
        * stored in the shared mRequest field before it is executed.
        */
       fun setHtmlImg(imageView: ImageView, url: Any?, transform: Transformation<Bitmap>,size_type:Int =0) {
            Thread {
                try {
                    mRequest = Request.Builder()
                        .url(url.toString())
                        .build()
                    val response = mOkHttpClient.newCall(mRequest!!).execute().body!!.string()
                    val list = response.split(",")
                    // Base64.DEFAULT accepts line breaks in the encoded text; a body with no comma
                    // makes list[1] throw and sends control to the catch block.
                    val decodedBytes = Base64.decode(list[1], Base64.DEFAULT)
                    val decodedByte = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)


                    imageView.post {
                        // With size_type 1 the view is sized to the screen width while keeping the
                        // aspect ratio. With dmWidth 1080 and a 540x800 image, scale is 2 and the
                        // view becomes 1080x1600. The cast requires the view to sit in a
                        // ConstraintLayout.
                        if(size_type==1){
                            val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
                            val scale = ScreenUtils.dmWidth.toDouble() / decodedByte.width
                            val width = (decodedByte.width * scale).toInt()
                            val height = (decodedByte.height * scale).toInt()
                            layoutParams.width = width
                            layoutParams.height = height
                            SqlDataUtils.setImgData(url.toString(),width ,height )
                        }
                        // Glide still receives the already decoded Bitmap so that the transform,
                        // placeholder and error image apply as in the other loaders.
                        Glide.with(imageView.context)
                            .load(decodedByte)
                            .transform(transform)
                            .error(R.mipmap.load_error_bg)
                            .placeholder(R.mipmap.load_1_bg)
                            .into(imageView)
                    }
                } catch (e: Exception) {
                    // Any failure in the request, the split or the decode shows the placeholder
                    // resource, passed through the same transform.
                    imageView.post {
                        Glide.with(imageView.context)
                            .load(R.mipmap.load_1_bg)
                            .transform(transform)
                            .error(R.mipmap.load_error_bg)
                            .placeholder(R.mipmap.load_1_bg)
                            .into(imageView)
                    }
                    Log.e("okhttp", " base64 图片请求错误")
                }

            }.start()
        }

        /**
         * Scales the image to the width given in targetWidth and keeps the aspect ratio. With
         * targetWidth 720 and a 360x500 image the view becomes 720x1000.
         */
        fun  loadComicImage(
            imageView: ImageView, url: Any?,    targetWidth:Int
        ) {
            // Same ".html" routing as loadImage; such URLs never reach the targetWidth branch.
            val htmlIndex = url.toString().indexOf(".html")
            if (htmlIndex != -1) {

                val cornerType = GlideRoundedCornersTransform.CornerType.ALL
                // Radius 0 gives square corners; the object only satisfies setHtmlImg's transform
                // parameter.
                val roundedCornersTransform = GlideRoundedCornersTransform(imageView.context, 0f, cornerType)

                // size_type 1 makes the HTML path size to the screen width, not to targetWidth.
                setHtmlImg(imageView, url,roundedCornersTransform,size_type = 1)
            } else {
                // Loads into a SimpleTarget instead of the view so the bitmap's real size is known
                // before the view is resized.
                Glide.with(imageView.context)
                    .asBitmap()
                    .load(url)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // 在这里处理加载完成的 Bitmap
                            imageView.post {
                                // The cast requires the view to sit in a ConstraintLayout; the new
                                // width and height go straight into its params.
                                val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
                                val scale = targetWidth.toDouble() / resource.width
                                val width = (resource.width *scale).toInt()
                                val height = (resource.height * scale).toInt()
                                println("${width}图片大小${height}")
                                layoutParams.width = width
                                layoutParams.height = height
                                // Stores the computed size under the URL string, then the bitmap
                                // is shown and the comic state is recorded on a separate thread,
                                // off the view's thread.
                                SqlDataUtils.setImgData(url.toString(),width ,height )
                                imageView.setImageBitmap(resource)
                                Thread {
                                    SqlDataUtils.setComicImgState(url.toString())
                                }.start()

                            }
                        }
                    })
            }
        }


        /**
         * 获取apk安装包的目录
         */
        fun getApkPath(context: Context): String? {
            // The data directory's absolute path is passed as the type argument, so the result is
            // a subfolder of the app's external files directory with that name. The !! throws if
            // getExternalFilesDir returns null, for example when external storage is unavailable.
            val dataDirectory = Environment.getDataDirectory()
            return context.getExternalFilesDir(dataDirectory.absolutePath)!!.absolutePath + "/install.apk"
        }

        /**
         * 获取字体目录
         */
        fun getFontPath(context: Context, name: String): String? {
            // Builds the path by hand from the package name and creates the font directory, but
            // not the .ttf file; the caller writes to the returned path.
            val childPath = "/data/data/${context.packageName}/files/font"
            createFile(childPath)
            return "$childPath/$name.ttf"
        }

        fun getVideoPath(context: Context, name: String): String? {
            // Same pattern as getFontPath, under a video folder and with a .m3u8 extension.
            val childPath = "/data/data/${context.packageName}/files/video"
            createFile(childPath)
            return "$childPath/$name.m3u8"
        }

        fun getVoicePath(context: Context, name: String): String? {
            // Unlike the two paths above, this one creates no directory and uses the files folder
            // itself.
            val childPath = "/data/data/${context.packageName}/files"
            return "$childPath/$name.m3u8"
        }

        /**
         * 创建目录
         */
        fun createFile(fileName: String) {
            // mkdirs also creates any missing parent folders. Its boolean result is ignored, so a
            // failure to create goes unnoticed here.
            val file = File(fileName)
            if (!file.exists()) {
                file.mkdirs()
            }
        }

        /**
         * 把dp转换为px
         *
         * @param dpValue
         * @return int
         */
        fun dip2px(context: Context, dpValue: Float): Int {
            // Adding 0.5 rounds to the nearest pixel instead of truncating. With density 3.0, 10.2
            // dp gives 30.6 + 0.5 = 31.1, which becomes 31.
            val scale = context.resources.displayMetrics.density
            return (dpValue * scale + 0.5f).toInt()
        }

        /**
         * Same conversion as the Context overload, reading density from the activity's resources.
         */
        fun dip2px(activity: Activity, dpValue: Float): Int {
            val scale = activity.resources.displayMetrics.density
            return (dpValue * scale + 0.5f).toInt()
        }

        /**
         * 把数值按dp换算为px
         *
         * @param pxValue
         * @return int
         */
        fun px2dip(context: Context, pxValue: Int): Int {
            // Treats the input as dp and returns pixels, truncated rather than rounded, despite
            // its name. With density 2.75, 10 gives 27.5 and returns 27.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                pxValue.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        }

        fun sp2px(context: Context, spValue: Int): Int {
            // Converts sp to pixels with the user's font scale included, truncating the fraction.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                spValue.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        }


        fun getGradientDrawable(
            context: Context,
            radiusDp: Int,
            color: Int
        ): GradientDrawable {
            // color is a color resource id, resolved through ResourcesCompat with no theme.
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(ResourcesCompat.getColor(context.resources, color, null))
            gradientDrawable.cornerRadius = dip2px(
                context,
                radiusDp.toFloat()
            ).toFloat()
            return gradientDrawable
        }

        /**
         * Like the previous overload, but also adds a border. borderWidth is in dp and borderColor
         * is a resource id.
         */
        fun getGradientDrawable(
            context: Context,
            radiusDp: Int,
            color: Int,
            borderWidth: Int,
            borderColor: Int
        ): GradientDrawable {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(ResourcesCompat.getColor(context.resources, color, null))
            gradientDrawable.cornerRadius = dip2px(
                context,
                radiusDp.toFloat()
            ).toFloat()
            // A borderColor of 0 means no border is drawn, and borderWidth is then ignored.
            if (borderColor != 0) {
                gradientDrawable.setStroke(
                    dip2px(
                        context,
                        borderWidth.toFloat()
                    ),
                    ResourcesCompat.getColor(context.resources, borderColor, null)
                )
            }
            return gradientDrawable
        }

        fun setScoreSize(
            textView: TextView,
            content: String,
            changeSize: Int = 12,
            lastChar: String = "分"
        ) {
            // lastChar is appended and only the final character of the result gets the smaller
            // size. For example, "8.5" with the defaults shows "8.5分", with "分" at 12 sp.
            val textSpanRecommend = SpannableString(content + lastChar)
            textSpanRecommend.setSpan(
                AbsoluteSizeSpan(
                    sp2px(
                        textView.context,
                        changeSize
                    )
                ),
                textSpanRecommend.length - 1,
                textSpanRecommend.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            textView.text = textSpanRecommend
        }

        fun setScoreSize2(
            textView: TextView,
            content: String,
            changeSize: Int = 12,
           index:Int =1
        ) {
            val textSpanRecommend = SpannableString(content)
            println(" 下标位置：  ${textSpanRecommend.length-index}")
            // Sizes the last index characters of content. For "9.2分" with index 1 only "分"
            // changes. An index larger than the length gives a negative start and setSpan throws.
            textSpanRecommend.setSpan(
                AbsoluteSizeSpan(
                    sp2px(
                        textView.context,
                        changeSize
                    )
                ),
                textSpanRecommend.length - index,
                textSpanRecommend.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            textView.text = textSpanRecommend
        }

        fun setStar(
            context: Context,
            stars: List<ImageView>,
            score: String
        ) {
            // A score that does not parse as a number leaves intNum at 0, so all five stars show
            // as empty.
            var intNum = 0
            try {
                val r = score.toFloat()
                intNum = r.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val star1 = ResourcesCompat.getDrawable(
                context.resources,
                R.mipmap.whole_star,
                null
            )
            val star2 = ResourcesCompat.getDrawable(
                context.resources,
                R.mipmap.half_star,
                null
            )
            val star5 = ResourcesCompat.getDrawable(
                context.resources,
                R.mipmap.star_no_click,
                null
            )
            // Each star covers two points of a 0–10 score, with the fraction truncated first.
            // Score "7.5" gives intNum 7: stars 1–3 whole (7 ≥ 2, 4, 6), star 4 half (7 ≥ 7), star
            // 5 empty. stars must hold at least five views.
            for (cur in 1..5) {
                if (intNum >= cur * 2) {
                    stars[cur - 1].background = star1
                } else if (intNum >= cur * 2 - 1) {
                    stars[cur - 1].background = star2
                } else {
                    stars[cur - 1].background = star5
                }
            }
        }

        /**
         * Assigns the attributes back to the window, because changing the copy returned by
         * window.attributes does not update the window by itself.
         */
        fun setBackgroundAlpha(alpha: Float, activity: Activity) {
            val lp = activity.window.attributes
            // Dims what lies behind the window; alpha then sets the window's own transparency.
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            lp.alpha = alpha
            activity.window.attributes = lp
        }

        /**
         * Only null and the empty string count as empty; whitespace such as " " does not.
         */
        fun isEmpty(str: String?): Boolean {
            return if (str != null) {
                str == ""
            } else {
                true
            }
        }

        /**
         * Text longer than num keeps num - 1 characters plus "...". For example, "abcdefg" with
         * num 5 gives "abcd...". Text at or under num is returned unchanged.
         */
        fun subString(text: String, num: Int): String {
            var str = text
            if (text.length > num) {
                str = text.substring(0, num - 1)
                str += "..."
            }
            return str
        }

        fun clearAllCache(context: Context) {
            // Deletes the cache directories themselves along with their contents. The external
            // cache is only touched when the storage state is MEDIA_MOUNTED.
            deleteDir(context.cacheDir)
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                deleteDir(context.externalCacheDir)
            }
        }

        /**
         * Deletes children depth-first, then the directory or file itself. It stops and returns
         * false at the first child that cannot be deleted, leaving the rest. A null argument
         * returns true.
         */
        private fun deleteDir(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                if (children != null) {
                    for (i in children.indices) {
                        val success =
                            deleteDir(File(dir, children[i]))
                        if (!success) {
                            return false
                        }
                    }
                }
            }
            return dir?.delete() ?: true
        }

        /**
         * 计算 TextView 组件显示的行数
         *
         * @param textView TextView 组件
         * @param textViewWidth    组件的宽度
         * @return int 行数
         */
        fun getTextViewLines(textView: TextView, textViewWidth: Int): Int {
            // Compound padding covers both the text padding and any compound drawables, so only
            // the width left for the text is laid out.
            val width = textViewWidth - textView.compoundPaddingLeft - textView
                .compoundPaddingRight
            val staticLayout: StaticLayout
            staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getStaticLayout23(textView, width)
            } else {
                getStaticLayout(textView, width)
            }
            val staticLayoutLines = staticLayout.lineCount
            val maxLines = textView.maxLines
            // Returns the smaller of the view's maxLines and the laid-out line count. For example,
            // 3 laid-out lines with maxLines 2 gives 2.
            return if (maxLines <= staticLayoutLines) {
                maxLines
            } else {
                staticLayoutLines
            }
        }

        /**
         * Rebuilds a layout from the view's own settings (spacing, padding, break strategy,
         * hyphenation) so the line count matches what the TextView draws on API 23+.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        private fun getStaticLayout23(textView: TextView, width: Int): StaticLayout {
            val builder = StaticLayout.Builder.obtain(
                textView.text, 0, textView
                    .text.length, textView.paint, width
            )
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setLineSpacing(
                    textView.lineSpacingExtra, textView
                        .lineSpacingMultiplier
                )
                .setIncludePad(textView.includeFontPadding)
                .setBreakStrategy(textView.breakStrategy)
                .setHyphenationFrequency(
                    textView
                        .hyphenationFrequency
                )
                .setMaxLines(if (textView.maxLines == -1) Int.MAX_VALUE else textView.maxLines)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setJustificationMode(textView.justificationMode)
            }
            // Ellipsizing is set only for non-editable text, that is, when there is no key
            // listener. Both branches then build the same configured builder.
            return if (textView.ellipsize != null && textView.keyListener == null) {
                builder.setEllipsize(textView.ellipsize)
                    .setEllipsizedWidth(width)
                builder.build()
            } else {
                builder.build()
            }
        }

        /**
         * Pre-API-23 path using the deprecated constructor. It copies fewer settings, with no
         * break strategy, hyphenation or max lines.
         */
        private fun getStaticLayout(textView: TextView, width: Int): StaticLayout {
            return StaticLayout(
                textView.text, 0, textView.text.length, textView.paint,
                width,
                Layout.Alignment.ALIGN_NORMAL, textView.lineSpacingMultiplier, textView
                    .lineSpacingExtra, textView.includeFontPadding, textView.ellipsize, width
            )
        }

        /**
         * Picks a source by API level. Below M it reads WifiInfo. From M up to N it reads the
         * interface address file. From N on it tries that file, then the first interface with a
         * hardware address, then busybox output, returning the first non-empty result.
         */
        fun getMac(context: Context?): String? {
            var macAddress: String? = null
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                macAddress = getLocalMacAddressFromWifiInfo(context!!)
                return macAddress
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M
            ) {
                macAddress = getMacAddress(context)
                return macAddress
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Android 7.0之后获取本机MAC地址
                // getMacAddress and getMachineHardwareAddress run twice when they succeed, once
                // for the check and once for the returned value, so the shell command is executed
                // again.
                if (!TextUtils.isEmpty(getMacAddress(context))) {
                    macAddress = getMacAddress(context)
                    return macAddress
                }
                if (!TextUtils.isEmpty(getMachineHardwareAddress())) {
                    macAddress = getMachineHardwareAddress()
                    return macAddress
                }
                return getLocalMacAddressFromBusybox()
            }
            macAddress = "02:00:00:00:00:00"
            return macAddress
        }

        /**
         * context must be non-null; the !! throws otherwise.
         */
        fun getIMEI(context: Context?): String? {
            val telephonyManager =
                context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var imei = ""
            // deviceId needs READ_PHONE_STATE, and from Android 10 on it is refused to ordinary apps.
            // There, or when it is null, ANDROID_ID is used instead.
            imei = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && telephonyManager.deviceId != null) { //设备IMEI号
                telephonyManager.deviceId
            } else { //设备若无IMEI号，采用Android设备的唯一编号
                Settings.Secure.getString(
                    context.applicationContext
                        .contentResolver, Settings.Secure.ANDROID_ID
                )
            }
            return imei
        }

        /**
         * Android  6.0 之前（不包括6.0）
         *
         * @param context
         * @return
         */
        fun getLocalMacAddressFromWifiInfo(context: Context): String? {
            // Reads the address from the current Wi-Fi connection info, which can be null.
            val wifi =
                context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wifi.connectionInfo
            return info.macAddress
        }

        /**
         * Android 6.0（包括） - Android 7.0（不包括）
         *
         * @param context
         * @return
         */
        fun getMacAddress(context: Context?): String? {
            // Below M it first tries WifiInfo through getMacAddress0 and returns that if it is
            // non-empty.
            var macAddress0 = ""
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                macAddress0 = getMacAddress0(context!!)
                if (!TextUtils.isEmpty(macAddress0)) {
                    return macAddress0
                }
            }
            var str: String? = ""
            var macSerial: String? = ""
            try {
                // Runs cat through a shell process and keeps the first line of its output, trimmed
                // of spaces and control characters. Any exception leaves macSerial empty.
                val pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address"
                )
                val ir = InputStreamReader(
                    pp.inputStream
                )
                val input = LineNumberReader(ir)
                // str starts as "" only so the loop is entered; the first non-null line ends it,
                // and a null first read means no output.
                while (null != str) {
                    str = input.readLine()
                    if (str != null) {
                        macSerial = str.trim { it <= ' ' } // 去空格
                        break
                    }
                }
            } catch (ex: Exception) { // 赋予默认值
            }
            // Falls back to the eth0 address file, upper-cased and cut to 17 characters, the
            // length of six two-digit hex bytes joined by colons. Any failure, including a shorter
            // file, is printed and the empty macSerial is returned.
            if (macSerial == null || "" == macSerial) {
                try {
                    return loadFileAsString(
                        "/sys/class/net/eth0/address"
                    )
                        .uppercase().substring(0, 17)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return macSerial
        }

        /**
         * Android 6.0 之前（不包括6.0）
         *
         * @param context
         * @return
         */
        private fun getMacAddress0(context: Context): String {
            // Without the ACCESS_WIFI_STATE permission, or if reading connection info throws, the
            // result is "".
            if (isAccessWifiStateAuthorized(context)) {
                val wifiMgr =
                    context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                try {
                    val wifiInfo = wifiMgr.connectionInfo
                    return wifiInfo.macAddress
                } catch (e: Exception) {
                }
            }
            return ""
        }

        /**
         * Android 7.0之后获取Mac地址
         * 遍历循环所有的网络接口，取第一个有硬件地址的接口
         *
         * @return
         */
        fun getMachineHardwareAddress(): String? {
            // If listing the interfaces throws, the function returns null at once.
            val interfaces = try {
                NetworkInterface.getNetworkInterfaces()
            } catch (e: SocketException) {
                e.printStackTrace()
                null
            } ?: return null
            var hardWareAddress: String? = null
            var iF: NetworkInterface
            // Interfaces are taken in the order the enumeration gives them. The first one with a
            // non-empty hardware address wins, and interfaces that throw are skipped.
            while (interfaces.hasMoreElements()) {
                iF = interfaces.nextElement()
                try {
                    hardWareAddress = bytesToString(iF.hardwareAddress)
                    if (hardWareAddress != null) {
                        break
                    }
                } catch (e: SocketException) {
                    e.printStackTrace()
                }
            }
            return hardWareAddress
        }

        /***
         * byte转为String
         *
         * @param bytes
         * @return
         */
        private fun bytesToString(bytes: ByteArray?): String? {
            // Null or empty input maps to null, which getMachineHardwareAddress treats as "try the
            // next interface".
            if (bytes == null || bytes.isEmpty()) {
                return null
            }
            val buf = StringBuilder()
            for (b in bytes) {
                // %02X prints a negative byte as its unsigned value, so bytes 0x0A and 0xFF give
                // "0A:FF" once the trailing colon is dropped.
                buf.append(String.format("%02X:", b))
            }
            if (buf.isNotEmpty()) {
                buf.deleteCharAt(buf.length - 1)
            }
            return buf.toString()
        }

        /**
         * 检查是否有"android.permission.ACCESS_WIFI_STATE" 权限
         *
         * @param context
         * @return
         */
        private fun isAccessWifiStateAuthorized(context: Context): Boolean {
            // checkCallingOrSelfPermission also accepts the permission when it is held by the
            // calling process during an IPC.
            if (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(
                    Manifest.permission.ACCESS_WIFI_STATE
                )
            ) { // 有该权限
                return true
            }
            return false
        }

        /**
         * Reads the whole file as text. Exceptions from opening or reading pass to the caller.
         */
        private fun loadFileAsString(fileName: String): String {
            val reader = FileReader(fileName)
            val text = loadReaderAsString(reader)
            reader.close()
            return text
        }

        /**
         * Reads in 4096-character chunks until read returns -1, appending only the characters
         * actually read in each pass.
         */
        private fun loadReaderAsString(reader: Reader): String {
            val builder = StringBuilder()
            val buffer = CharArray(4096)
            var readLength = reader.read(buffer)
            while (readLength >= 0) {
                builder.append(buffer, 0, readLength)
                readLength = reader.read(buffer)
            }
            return builder.toString()
        }

        /**
         * 根据busybox获取本地Mac
         *
         * @return
         */
        fun getLocalMacAddressFromBusybox(): String {
            // Looks for the line of busybox ifconfig output that contains "HWaddr".
            val result = callCmd(
                "busybox ifconfig", "HWaddr"
            ) ?: return "网络异常"
            //对该行数据进行解析
//例如：eth0      Link encap:Ethernet  HWaddr 00:16:E8:3E:DF:67
            if (result.isNotEmpty()) {
                // Returns the text after "HWaddr" up to, but not including, the line's last
                // character. Leading spaces are kept. Output without the marker is returned as it
                // is.
                if (result.contains("HWaddr")) {
                    val index = result.indexOf("HWaddr")
                    return result.substring(
                        index + "HWaddr".length,
                        result.length - 1
                    )
                }
            }
            return result
        }

        /**
         * 执行命令
         *
         * @param cmd
         * @param filter
         * @return
         */
        private fun callCmd(cmd: String, filter: String): String? {
            // Returns the first output line containing filter. If no line matches, it returns all
            // lines joined with no separator. If the process or the read throws, it returns
            // whatever was gathered before that.
            var result = ""
            var line: String? = ""
            try {
                val proc = Runtime.getRuntime().exec(cmd)
                val `is` = proc.inputStream
                val isr = InputStreamReader(`is`)
                val br = BufferedReader(isr)
                // The also block stores each line in line before the null and filter checks; lines
                // before the match are appended to result.
                while (br.readLine().also {
                        line = it
                    } != null && !line!!.contains(filter)) {
                    result += line
                }
                if (line != null) {
                    return line
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        /**
         * Time of the most recent isFastClick call, in milliseconds since the epoch. 0 makes the
         * first call return true.
         */
        private var lastClickTime: Long = 0
        var searchBool = true
        /**
         * Set by init; reading it earlier throws, because it is lateinit.
         */
        lateinit var user: User
        var mModuleSwitch:ModuleSwitchBean? =null
          /**
           * Shared by every setHtmlImg call; each background thread overwrites it just before
           * executing its request.
           */
          var mRequest: Request? =null

        /**
         * Filled by init from APKVersionCodeUtils.getVerName.
         */
        lateinit var verName: String
        var app_back_time=0L
        var app_state=false
    }
}

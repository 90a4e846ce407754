package com.talnodex.yuelai.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.widget.ImageView

/**
 * 图片处理：模糊图片、按两种颜色生成渐变背景图
 */
object ImageFilter {

    /**
     * 模糊图片，radius 为模糊半径（1~25）。图片先缩小到 1/4 再做三遍盒式模糊，返回新图
     */
    fun blurBitmap(context: Context, image: Bitmap, radius: Float): Bitmap? {
        val width = Math.max(image.width / 4, 1)
        val height = Math.max(image.height / 4, 1)
        // Glide may hand over a hardware bitmap, whose pixels cannot be read; a software copy can.
        val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && image.config == Bitmap.Config.HARDWARE) {
            image.copy(Bitmap.Config.ARGB_8888, false)
        } else image
        val small = Bitmap.createScaledBitmap(source, width, height, true)
        val pixels = IntArray(width * height)
        small.getPixels(pixels, 0, width, 0, 0, width, height)
        // Three box passes approximate a Gaussian blur of the given radius.
        val r = Math.max(1, Math.min(25, radius.toInt()) / 3)
        val temp = IntArray(pixels.size)
        repeat(3) {
            boxBlur(pixels, temp, width, height, r, true)
            boxBlur(temp, pixels, width, height, r, false)
        }
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, width, 0, 0, width, height)
        return out
    }

    /** One box-blur pass, along rows when horizontal is true, along columns otherwise. */
    private fun boxBlur(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val len = if (horizontal) w else h
        for (line in 0 until lines) {
            var a = 0; var red = 0; var g = 0; var b = 0
            fun index(i: Int): Int {
                val p = Math.min(Math.max(i, 0), len - 1)
                return if (horizontal) line * w + p else p * w + line
            }
            for (i in -r..r) {
                val c = src[index(i)]
                a += c ushr 24; red += c shr 16 and 0xff; g += c shr 8 and 0xff; b += c and 0xff
            }
            val n = 2 * r + 1
            for (i in 0 until len) {
                dst[index(i)] = (a / n shl 24) or (red / n shl 16) or (g / n shl 8) or (b / n)
                val add = src[index(i + r + 1)]
                val sub = src[index(i - r)]
                a += (add ushr 24) - (sub ushr 24)
                red += (add shr 16 and 0xff) - (sub shr 16 and 0xff)
                g += (add shr 8 and 0xff) - (sub shr 8 and 0xff)
                b += (add and 0xff) - (sub and 0xff)
            }
        }
    }

    /**
     * 生成与图片同尺寸、从上（startColor）到下（endColor）的渐变图，设给 imageView 并返回
     */
    fun createLinearGradientBitmap(startColor: Int, endColor: Int, image: Bitmap, imageView: ImageView): Bitmap {
        val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.shader = LinearGradient(
            0f, 0f, 0f, image.height.toFloat(), startColor, endColor, Shader.TileMode.CLAMP
        )
        Canvas(bitmap).drawRect(0f, 0f, image.width.toFloat(), image.height.toFloat(), paint)
        imageView.setImageBitmap(bitmap)
        return bitmap
    }
}

/*
 * Center-crops through CenterCrop, then paints the crop through a bitmap shader into a pooled
 * bitmap along a rounded-rectangle path, so pixels outside the rounded corners are not painted.
 * equals, hashCode and updateDiskCacheKey all use the pixel radius and the corner type, so each
 * variant is cached on its own.
 */
package com.talnodex.yuelai.other

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Glide transformation that center-crops an image and rounds its corners: all four, or only the
 * two on the right. The radius is given in dp.
 */
class GlideRoundedCornersTransform(context: Context, radius: Float, private val cornerType: CornerType) :
    CenterCrop() {
    /**
     * Radius in pixels; for example 8 dp at density 3 gives 24 px.
     */
    private val mRadius: Float = radius * context.resources.displayMetrics.density

    enum class CornerType {
        ALL, RIGHT
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val source = super.transform(pool, toTransform, outWidth, outHeight)
        // A radius of zero or less skips the rounding and returns the crop as is.
        if (mRadius <= 0f) return source
        val width = source.width
        val height = source.height
        // ARGB_8888 with setHasAlpha lets the unpainted corner area be transparent rather than
        // opaque.
        val result = pool.get(width, height, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // CLAMP only matters at the edges, since the shader bitmap and the path share one size.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Radii go top-left, top-right, bottom-right, bottom-left, an x and a y for each.
        val radii = when (cornerType) {
            CornerType.ALL -> floatArrayOf(mRadius, mRadius, mRadius, mRadius, mRadius, mRadius, mRadius, mRadius)
            // RIGHT gives zero radius to top-left and bottom-left, so only the top-right and
            // bottom-right corners are rounded.
            CornerType.RIGHT -> floatArrayOf(0f, 0f, mRadius, mRadius, mRadius, mRadius, 0f, 0f)
        }
        val path = Path()
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radii, Path.Direction.CW)
        Canvas(result).drawPath(path, paint)
        return result
    }

    override fun equals(other: Any?): Boolean {
        return other is GlideRoundedCornersTransform && other.mRadius == mRadius && other.cornerType == cornerType
    }

    override fun hashCode(): Int {
        return ID.hashCode() * 31 * 31 + mRadius.hashCode() * 31 + cornerType.hashCode()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update((ID + cornerType.name).toByteArray(Key.CHARSET))
        // The float radius goes in as its 4 raw bytes.
        messageDigest.update(ByteBuffer.allocate(4).putFloat(mRadius).array())
    }

    companion object {
        private const val ID = "com.talnodex.yuelai.other.GlideRoundedCornersTransform"
    }
}

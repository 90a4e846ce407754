/*
 * Builds radio-button menu entries inside a RadioGroup and fills image views from remote pictures
 * loaded through Glide. addButtonView inflates one of several button layouts chosen by a type
 * code, labels it and appends it to the group. setImageBg and setImageBgVague both load a bitmap
 * asynchronously; the first passes two Palette colours and the bitmap to
 * ImageFilter.createLinearGradientBitmap, and the second shows a blurred copy. Because Glide and
 * Palette run later, the view changes after these calls return, not during them.
 */
package com.talnodex.yuelai.utils

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.palette.graphics.Palette
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.view.ImageFilter

class ViewUtils{
    companion object {
        /**
         * The index becomes both the view id and the tag, and RadioGroup tracks the checked button
         * by id, so indices should be distinct within one group.
         */
        fun addButtonView(view: RadioGroup, index: Int, name: String,type:Int = 1) {
            var rawView: RadioButton? = null
            // Type 1 is added without layout params; unknown types add nothing
            var params: RadioGroup.LayoutParams? = null
            if (type == 1) {
                val mRadioButton =
                    LayoutInflater.from(view.context).inflate(R.layout.common_menu_rb_button, null) as RadioButton
                rawView = mRadioButton
                mRadioButton.let{
                    FontUtils.setTextBold(it)
                }
            }else if(type==2) {
                params = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Types 2, 4 and 5 share these margins: 16dp before and 5dp after each button,
                // converted to pixels for the current display.
                params.setMargins(QUtils.dip2px(view.context, 16f), 0, QUtils.dip2px(view.context, 5f), 0)
                val mRadioButton =
                    LayoutInflater.from(view.context).inflate(R.layout.common_rb_button, null) as RadioButton
                rawView = mRadioButton
            }else if(type==3){
                // Type 3 only gets wrap-content sizing, with no margins.
                params = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val mRadioButton =
                        LayoutInflater.from(view.context).inflate(R.layout.common_download_rb_button, null) as RadioButton
                rawView = mRadioButton
                mRadioButton.let{
                    FontUtils.setTextBold(it)
                }
            }else if(type==4){
                params = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.setMargins(QUtils.dip2px(view.context, 16f), 0, QUtils.dip2px(view.context, 5f), 0)
                val mRadioButton =
                    LayoutInflater.from(view.context).inflate(R.layout.common_rb_button, null) as RadioButton
                rawView = mRadioButton
                mRadioButton.let{
                    // Type 4 reuses the type 2 layout and margins; this setter interprets 13 as
                    // scaled pixels.
                    it.textSize = 13f
                }
            }else if(type==5) {
                params = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.setMargins(QUtils.dip2px(view.context, 16f), 0, QUtils.dip2px(view.context, 5f), 0)
                val mRadioButton =
                    LayoutInflater.from(view.context).inflate(R.layout.video_episode_rb_button, null) as RadioButton
                rawView = mRadioButton
            }
            if (rawView != null) {
                rawView.let {
                    it.id = index
                    it.text = name
                    it.tag = index
                    // Only type 4 starts with its index-0 button checked; every other type adds
                    // all buttons unchecked.
                    if(index==0&&type==4) {
                        it.isChecked = true
                    }
                    if (params != null) {
                        view.addView(it, params)
                    } else {
                        view.addView(it)
                    }
                }
            }
        }

        fun setImageBg(imageView: ImageView, url: String) {
            // The target receives the decoded bitmap instead of Glide displaying it, so the view
            // changes only through the ImageFilter calls below.
            Glide.with(imageView.context).asBitmap().load(url).into(object : SimpleTarget<Bitmap?>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                    // Palette analysis runs in the background, and onGenerated runs once the
                    // swatches are ready.
                    Palette.from(resource).generate(object : Palette.PaletteAsyncListener {
                        override fun onGenerated(palette: Palette?) {
                            if (palette == null) {
                                return
                            }
                            // Zero is the fallback passed to each getter, so a nonzero value means
                            // a dark vibrant swatch was found. Otherwise dark muted is tried, and
                            // last the light pair is used, which may still be zeros.
                            if (palette.getDarkVibrantColor(0) != 0) {
                                ImageFilter.createLinearGradientBitmap(
                                    palette.getDarkVibrantColor(0),
                                    palette.getVibrantColor(0),
                                    resource,
                                    imageView
                                )
                            } else if (palette.getDarkMutedColor(0) != 0) {
                                ImageFilter.createLinearGradientBitmap(
                                    palette.getDarkMutedColor(0),
                                    palette.getMutedColor(0),
                                    resource,
                                    imageView
                                )
                            } else {
                                ImageFilter.createLinearGradientBitmap(
                                    palette.getLightMutedColor(0),
                                    palette.getLightVibrantColor(0),
                                    resource,
                                    imageView
                                )
                            }
                        }
                    })
                }
            })
        }

        fun setImageBgVague(imageView: ImageView, url: String) {
            // A view not yet in a window, or already removed, gets no load and no later retry.
            if(!imageView.isAttachedToWindow){
                return
            }
            Glide.with(imageView.context).asBitmap().load(url).into(object : SimpleTarget<Bitmap?>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                    // The bitmap is blurred with radius 25; when blurBitmap returns null the view
                    // keeps whatever image it already had.
                    val newBitmap = ImageFilter.blurBitmap(imageView.context, resource, 25f)
                    if(newBitmap!=null){
                        imageView.setImageBitmap(newBitmap)
                    }
                }
            })
        }
    }
}

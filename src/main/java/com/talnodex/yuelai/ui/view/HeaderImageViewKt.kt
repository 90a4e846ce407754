/*
 * A process-wide bitmap cache, built on first use from a size of one eighth of the maximum heap.
 */
@file:JvmName("HeaderImageViewKt")

package com.talnodex.yuelai.ui.view

internal val lruCache: HeaderLruCache by lazy {
    val maxMemory = Runtime.getRuntime().maxMemory().div(8.0f)
    HeaderLruCache(maxMemory.toInt())
}

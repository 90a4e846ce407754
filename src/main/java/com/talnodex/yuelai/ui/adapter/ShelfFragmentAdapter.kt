/*
 * Serves a fixed list of BaseFragment pages to a FragmentPagerAdapter, returning each page by
 * index and the list size as the page count.
 */
package com.talnodex.yuelai.ui.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.talnodex.yuelai.ui.base.BaseFragment

class ShelfFragmentAdapter : FragmentPagerAdapter {
    var list: List<BaseFragment>? = null

    constructor(fragmentManager: FragmentManager?) : super(fragmentManager!!)
    constructor(fragmentManager: FragmentManager?, list: List<BaseFragment>?) : super(fragmentManager!!) {
        this.list = list
    }

    override fun getItem(position: Int): BaseFragment = list!![position]

    override fun getCount(): Int = list!!.size
}

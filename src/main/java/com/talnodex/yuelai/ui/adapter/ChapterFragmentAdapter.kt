/*
 * Feeds a fixed list of fragments to a view pager by index. The list must be set before the pager
 * asks for a count or an item, and the FragmentManager must not be null.
 */
package com.talnodex.yuelai.ui.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.talnodex.yuelai.ui.base.BaseFragment

class ChapterFragmentAdapter: FragmentPagerAdapter {
    var list: List<BaseFragment>? = null

    constructor(fm: FragmentManager?) : super(fm!!)

    constructor(fm: FragmentManager?, list: List<BaseFragment>?) : super(fm!!) {
        this.list=list
    }

    override fun getItem(position: Int): BaseFragment {
        return list!![position]
    }

    override fun getCount(): Int {
        return list!!.size
    }
}

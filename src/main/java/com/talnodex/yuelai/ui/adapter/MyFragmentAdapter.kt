/*
 * Supplies a list of BaseFragment pages to a ViewPager in list order; getItem and getCount throw
 * while list is null.
 */
package com.talnodex.yuelai.ui.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.talnodex.yuelai.ui.base.BaseFragment

class MyFragmentAdapter : FragmentPagerAdapter {
    /**
     * Leaves list null, so it must be assigned before the pager is used.
     */
    constructor(fm: FragmentManager?) : super(fm!!)

    constructor(fm: FragmentManager?, list: List<BaseFragment>?) : super(fm!!) {
        this.list = list
    }

    override fun getItem(position: Int): BaseFragment {
        return list!![position]
    }

    override fun getCount(): Int {
        return list!!.size
    }

    var list: List<BaseFragment>? = null
}

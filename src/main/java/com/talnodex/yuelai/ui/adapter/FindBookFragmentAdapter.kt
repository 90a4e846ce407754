/*
 * Supplies a list of BaseFragment pages to a ViewPager through FragmentPagerAdapter, with pages in
 * list order.
 */
package com.talnodex.yuelai.ui.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.talnodex.yuelai.ui.base.BaseFragment

class FindBookFragmentAdapter : FragmentPagerAdapter {
    var list: List<BaseFragment>? = null
    private var fragmentManager: FragmentManager? = null

    /**
     * With this constructor list stays null, so it must be assigned before the pager asks for a
     * count or item.
     */
    constructor(fm: FragmentManager?) : super(fm!!) {

    }

    constructor(fm: FragmentManager?, list: List<BaseFragment>?) : super(fm!!) {
        this.list = list
        this.fragmentManager = fm
    }

    override fun getItem(position: Int): BaseFragment {
        return list!![position]
    }

    override fun getCount(): Int {
        return list!!.size
    }
}

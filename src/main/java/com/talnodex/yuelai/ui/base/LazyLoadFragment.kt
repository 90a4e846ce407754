package com.talnodex.yuelai.ui.base

import androidx.fragment.app.Fragment

/**
 * Fragment that calls onFragmentFirstVisible once, the first time it is shown to the user: when
 * it is resumed while visible, when a pager marks it as the visible page, or when it is shown
 * after being hidden.
 */
abstract class LazyLoadFragment : Fragment() {
    private var isFirstVisible = true

    /**
     * Called once, the first time the fragment is visible to the user.
     */
    protected open fun onFragmentFirstVisible() {}

    override fun onResume() {
        super.onResume()
        dispatchFirstVisible()
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) dispatchFirstVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) dispatchFirstVisible()
    }

    private fun dispatchFirstVisible() {
        // A pager sets the hint before the fragment is resumed, so visibility waits for onResume.
        @Suppress("DEPRECATION")
        if (isFirstVisible && isResumed && userVisibleHint && !isHidden) {
            isFirstVisible = false
            onFragmentFirstVisible()
        }
    }
}

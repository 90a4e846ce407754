package com.talnodex.yuelai.read.ui

/**
 * Runnable singleton whose run returns without doing anything.
 */
internal object InitSetAdRunnable : Runnable {
    override fun run() {
    }
}

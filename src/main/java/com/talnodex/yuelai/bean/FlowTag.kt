package com.talnodex.yuelai.bean

/**
 * One tag of the search history list: its position and its text.
 */
class FlowTag(var id: Int, var title: String)

package com.talnodex.yuelai.bean

/**
 * An EventBus message between screens: a code saying what happened and an optional text.
 */
class MessageEvent(var code: Int, var msg: String)

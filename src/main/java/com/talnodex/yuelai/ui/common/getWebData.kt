/*
 * Declares an empty class with no members, fields or behaviour.
 */
package com.talnodex.yuelai.ui.common

class getWebData

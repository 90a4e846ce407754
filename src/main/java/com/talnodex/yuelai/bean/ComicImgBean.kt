/*
 * Width and height are set in the constructor, and url starts empty until assigned.
 */
package com.talnodex.yuelai.bean

class ComicImgBean(var width: Int, var height: Int) {

    var url: String = ""

}

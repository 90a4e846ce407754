/*
 * Category with its id, name, book count, Book list and cover list.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName

class BookType(var id: Int, var name: String) {
    @SerializedName(value = "book_num", alternate = ["comic_num"])
    var bookNum = 0
    @SerializedName(value = "book", alternate = ["comic"])
    var books: List<Book>? = null

    @SerializedName(value = "book_pic", alternate = ["comic_pic"])
    var bookPic: List<String>? = null

    constructor() : this(0, "")
    /**
     * Wraps a ready Book list, leaving id 0 and name empty.
     */
    constructor(books: List<Book>) : this(0, "") {
        this.books = books
    }
}

package com.talnodex.yuelai.bean

/**
 * 1	int(11)	主键自动递增
2	int(11)	书籍id
3	text	章节链接
4	text	章节名
5	int(11)	是否已有缓存文件
 */
class ChapterCacheBean {
    /**
     * The header lists five columns; c_index and c_text have no entry there.
     */
    var id: Int = 0
    var b_id: Int = 0
    var url: String = ""
    var c_name: String = ""
    var c_index: Int = 0
    var c_text: String = ""
    var c_state: Int = 0
}

package com.talnodex.yuelai.utils

import android.content.Context
import android.os.Environment

/**
 * Size of the app's caches (Glide keeps its image cache there), as shown on the Mine screen.
 */
class GlideUtils {
    companion object {
        /**
         * Total size of the internal cache and, while external storage is mounted, the external
         * cache, formatted like "1.50MB". These are the folders QUtils.clearAllCache empties.
         */
        fun getTotalCacheSize(context: Context): String {
            var size = FileUtils.getFileSizes(context.cacheDir)
            val externalCacheDir = context.externalCacheDir
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED && externalCacheDir != null) {
                size += FileUtils.getFileSizes(externalCacheDir)
            }
            return FileUtils.FormetFileSize(size)
        }
    }
}

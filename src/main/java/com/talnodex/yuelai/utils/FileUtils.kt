/*
 * Provides java.io helpers that create directory paths, delete a file or a whole directory tree,
 * total the byte size of a file or tree, and format byte counts. getAutoFileOrFilesSize picks
 * getFileSizes for directories, which recurses, or getFileSize for single files. If either throws,
 * it logs the error and keeps the size at 0 before passing it to one of the FormetFileSize
 * overloads. DeleteFolder sends regular files to deleteFile and directories to deleteDirectory,
 * which deletes the tree depth-first. Unit conversion uses powers of 1024.
 */
package com.talnodex.yuelai.utils

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class FileUtils {
    companion object {
        private var TAG: String = "FileUtils"
        //文件大小单位类型
        const val SIZETYPE_B: Int = 1//获取文件大小单位为B的double值
        const val SIZETYPE_KB: Int = 2//获取文件大小单位为KB的double值
        const val SIZETYPE_MB: Int = 3//获取文件大小单位为MB的double值
        const val SIZETYPE_GB: Int = 4//获取文件大小单位为GB的double值

        /**
         * 创建文件夹
         */
        fun createFile(fileName: String) {
            // mkdirs also creates missing parent directories. A false return from mkdirs is
            // ignored, and exceptions are only logged.
            try {
                val filePath: File = File(fileName)
                if (filePath.exists() == false) {
                    filePath.mkdirs()
                }
            } catch (e: Exception) {
                Logger.i(TAG, "创建文件夹异常！")
            }
        }

        /**
         * 删除文件与目录
         *
         * @param filePath
         */
        fun DeleteFolder(filePath: String): Boolean {
            val file: File = File(filePath)
            // A path that does not exist gives false, and nothing is deleted.
            if (!file.exists()) {
                return false
            } else {
                if (file.isFile()) {
                    // 为文件时调用删除文件方法
                    return deleteFile(filePath)
                } else {
                    // 为目录时调用删除目录方法
                    return deleteDirectory(filePath)
                }
            }
        }

        //删除目录（文件夹）以及目录下的文件
        private fun deleteDirectory(filePath: String): Boolean {
            //如果dir不以文件分隔符结尾，自动添加文件分隔符
            var filePath: String = filePath
            if (!filePath.endsWith(File.separator)) {
                filePath = filePath + File.separator
            }
            val dirFile: File = File(filePath)
            // Returns false when the path is missing or is not a directory.
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return false
            }
            var flag: Boolean = true
            //删除文件夹下的所有文件(包括子目录)
            val files: Array<File> = dirFile.listFiles()!!
            // Children are removed first, files directly and subdirectories by recursion, because
            // the directory can only be deleted once it is empty. The loop stops at the first
            // failure, which can leave the tree partly deleted.
            for (i in files.indices) {
                //删除子文件
                if (files.get(i).isFile()) {
                    flag = deleteFile(files.get(i).getAbsolutePath())
                    if (!flag) break
                } else {
                    //删除子目录
                    flag = deleteDirectory(files.get(i).getAbsolutePath())
                    if (!flag) break
                }
            }
            if (!flag) return false
            //删除当前目录
            return if (dirFile.delete()) {
                true
            } else {
                false
            }
        }

        /**
         * 删除文件
         *
         * @param fileName
         */
        fun deleteFile(fileName: String): Boolean {
            // Returns the result of File.delete, or false when the path is missing or an exception
            // is thrown.
            try {
                val filePath: File = File(fileName)
                if (filePath.exists() == true) {
                    return filePath.delete()
                }
            } catch (e: Exception) {
                Logger.i(TAG, "删除文件夹异常！")
            }
            return false
        }


        /**
         * 获取指定文件大小
         */
        fun getAutoFileOrFilesSize(filePath: String): String {
            val file: File = File(filePath)
            var size: Long = 0
            // If either size call throws, size stays 0 and the result is "0B".
            try {
                if (file.isDirectory) {
                    size = getFileSizes(file)
                } else {
                    size = getFileSize(file)
                }
            } catch (e: Exception) {
                Logger.i(TAG, "获取文件大小失败")
            }
            return FormetFileSize(size);
        }


        /**
         * 获取指定文件大小
         */
        fun getAutoFileOrFilesSize(filePath: String, sizeType: Int): Double {
            val file: File = File(filePath)
            Logger.i(TAG, "获取文件大小路径： $filePath")
            var blockSize: Long = 0
            // As in the String overload, a failure leaves blockSize at 0, so the result is 0.0 for
            // any valid sizeType.
            try {
                if (file.isDirectory) {
                    blockSize = getFileSizes(file)
                } else {
                    blockSize = getFileSize(file)
                }
            } catch (e: Exception) {
                Logger.i(TAG, "获取文件大小失败")
            }
            return FormetFileSize(blockSize, sizeType)
        }

        /**
         * 获取指定文件大小
         *
         * @param file
         * @throws IOException
         */
        @Throws(IOException::class)
        fun getFileSize(file: File): Long {
            var size: Long = 0
            // The length is read from the FileChannel of a stream opened for this call.
            if (file.exists()) {
                // The size comes from the channel of a fresh stream, and use closes the stream
                // afterwards.
                size = FileInputStream(file).use { it.channel.size() }
            } else {
                file.createNewFile()
                Logger.e("获取文件大小", "文件不存在!")
            }
            return size
        }

        /**
         * 获取指定文件夹大小
         *
         * @param file
         * @throws IOException
         */
        @Throws(IOException::class)
        fun getFileSizes(file: File): Long {
            var size: Long = 0
            val flist: Array<File> = file.listFiles()
            // Totals regular files at every depth; a directory entry adds only the sizes of its
            // contents.
            for (i in flist.indices) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSizes(flist[i])
                } else {
                    size = size + getFileSize(flist[i])
                }
            }
            return size
        }

        /**
         * 转换文件大小
         *
         * @param files
         */
        fun FormetFileSize(files: Long): String {
            // "#.00" always prints two decimal places, and the separator follows the default
            // locale. For example, 1536 bytes falls in the KB band: 1536 / 1024 = 1.5, giving
            // "1.50KB". 512 bytes gives "512.00B".
            val df: DecimalFormat = DecimalFormat("#.00")
            val fileSizeString: String
            if (files == 0L) {
                fileSizeString = "0B"
            } else if (files < 1024) {
                fileSizeString = df.format(files.toDouble()) + "B"
            } else if (files < 1048576) {
                // The band limits are 1024² (1048576) and 1024³ (1073741824) bytes.
                fileSizeString = df.format(files.toDouble() / 1024) + "KB"
            } else if (files < 1073741824) {
                fileSizeString = df.format(files.toDouble() / 1048576) + "MB"
            } else {
                fileSizeString = df.format(files.toDouble() / 1073741824) + "GB"
            }
            return fileSizeString
        }


        /**
         * 转换文件大小,指定转换的类型
         *
         * @param fileS
         * @param sizeType
         */
        fun FormetFileSize(fileS: Long, sizeType: Int): Double {
            val df: DecimalFormat = DecimalFormat("#.00", DecimalFormatSymbols(Locale.US))
            var fileSizeLong: Double = 0.0
            when (sizeType) {
                SIZETYPE_B -> fileSizeLong = df.format(fileS.toDouble()).toDouble()
                SIZETYPE_KB -> fileSizeLong = df.format(fileS.toDouble() / 1024).toDouble()
                SIZETYPE_MB -> fileSizeLong = df.format(fileS.toDouble() / 1048576).toDouble()
                SIZETYPE_GB -> fileSizeLong = df.format(fileS.toDouble() / 1073741824).toDouble()
                else -> {

            }
            }
            return fileSizeLong
        }

    }

}

/*
 * Turns Base64 text from the server into a UTF-8 string by triple-DES decryption in CBC mode with
 * PKCS5 padding, using the fixed KEY and IV.
 */
package com.talnodex.yuelai.net

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESedeKeySpec
import javax.crypto.spec.IvParameterSpec

/**
 * 解密接口返回的 data：Base64 文本经 3DES（DESede/CBC/PKCS5Padding）解密为 UTF-8 的 JSON 文本。
 * KEY（24 字节）和 IV（8 字节）须与服务端加密时所用的一致。
 */
object ThreeDESUtil {
    const val KEY = "yuelai#Reader@2024&3desK"
    const val IV = "yl2024iv"

    /**
     * 解密失败时抛出异常，由调用方捕获。
     */
    fun decryptDESCBC(src: String): String? {
        // DESedeKeySpec reads the first 24 bytes of the key's UTF-8 bytes and throws if there are
        // fewer.
        val secretKey = SecretKeyFactory.getInstance("desede")
            .generateSecret(DESedeKeySpec(KEY.toByteArray(Charsets.UTF_8)))
        val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(IV.toByteArray(Charsets.UTF_8)))
        // Bad Base64 or a bad final padding block throws here.
        val bytes = cipher.doFinal(Base64.decode(src, Base64.DEFAULT))
        return String(bytes, Charsets.UTF_8)
    }
}

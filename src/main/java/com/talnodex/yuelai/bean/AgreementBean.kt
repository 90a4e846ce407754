/*
 * Serializable holder for one text string, read from key txt.
 */
package com.talnodex.yuelai.bean

import java.io.Serializable

class AgreementBean : Serializable {
    var txt: String = ""
}

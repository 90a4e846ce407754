/*
 * Shows an about screen with the app's version name and a contact email taken from
 * QUtils.initBean, and copies that email to the clipboard when its row is tapped. onCreate fills
 * both text views and gives the back button and the email row each a MyClick listener; click then
 * acts on the tapped view's id.
 */
package com.talnodex.yuelai.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.QUtils
import com.sjm.xiaodethird.R
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity() {

    // Assigned in onCreate only when QUtils.initBean exists, else stays empty. The click handler
    // treats an empty value as nothing to copy.
    private var email: String = ""

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
            R.id.about_layout_email -> {
                // Nothing is copied and no toast is shown when onCreate found no initBean.
                if (email.isEmpty()) return
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Replaces whatever the clipboard held with the email as plain text.
                cm.setPrimaryClip(ClipData.newPlainText("Label", email))
                Toast.makeText(mActivity, "复制成功", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getStateView(): View? {
        return findViewById(com.talnodex.yuelai.R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.talnodex.yuelai.R.layout.activity_about)
        top_back.setOnClickListener(MyClick())
        top_title.text = "关于我们"
        if (QUtils.initBean != null) {
            email = QUtils.initBean!!.contactEmail
        }
        var versionName = ""
        // Any lookup failure leaves versionName empty, so the version line still renders, just
        // with an empty argument.
        try {
            versionName = getVersionName()
        } catch (e: Exception) {

        }

        about_tv_version.text = resources.getString(com.talnodex.yuelai.R.string.about_version, versionName)
        about_tv_email.text = email

        about_layout_email.setOnClickListener(MyClick())
    }

    @Throws(Exception::class)
    private fun getVersionName(): String {
        return packageManager.getPackageInfo(packageName, 0).versionName
    }
}

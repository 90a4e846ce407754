/*
 * Base activity that adds an optional named message handler, sizes a status-bar spacer view and
 * reports each resume to analytics. A subclass opts in by returning a non-empty key from
 * addHandler. onCreate then builds a MyHandler and stores it in QUtils.handlers under that key,
 * and onDestroy removes the same key, so other code can reach the activity by name while it
 * exists. Messages arrive on the main thread and are passed to dealMessage.
 */
package com.talnodex.yuelai.ui.base

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.umeng.analytics.MobclickAgent
import java.lang.ref.WeakReference

abstract class BaseActivity : AppCompatActivity() {
    protected abstract fun getStateView():View?
    protected open fun addHandler():String{
        return ""
    }

    /**
     * One listener class can serve many views: each instance carries its own arg, so MyClick(2)
     * calls click(v, 2) and the subclass can tell the sources apart.
     */
    inner class MyClick(var arg:Int=1): View.OnClickListener {
        override fun onClick(v: View?) {
            click(v, arg)
        }
    }
    protected abstract fun click(v: View?, arg:Int)

    protected open fun dealMessage(msg: Message) {}

    companion object {
        class MyHandler(activity: BaseActivity) : Handler(Looper.getMainLooper()){
            /**
             * The weak reference lets the activity be collected while messages are still queued;
             * once it is gone, messages are dropped.
             */
            private var reference: WeakReference<BaseActivity>  = WeakReference(activity)
            override fun handleMessage(msg: Message){
                super.handleMessage(msg)
                reference.get()?.dealMessage(msg)
            }
        }

    }

    lateinit var  mActivity: Activity
    protected set
    protected lateinit var  handler: MyHandler
    private var handlerName=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity=this
        handlerName=addHandler()
        if(handlerName!=""){
            handler= MyHandler(this)
            QUtils.handlers[handlerName] = handler
        }
        StatusBarUtil.setStatusTextColor(false, this)

    }

    override fun onStart() {
        super.onStart()
        var stateView=getStateView()
        if(stateView!=null){
            // Runs on every onStart and sets the spacer to the status bar height; a null view from
            // getStateView skips this.
            stateView.layoutParams.height=ScreenUtils.stateHeight
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if(handlerName!=""){
            QUtils.handlers.remove(handlerName)
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Uses up the flag that MyApplication sets after a long stay in the background, so only
        // the first activity resumed afterwards handles it.
        if (QUtils.app_state){
            QUtils.app_state=false
            Logger.i("baseActivity","显示启动广告")
        }
    }

}

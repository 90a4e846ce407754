/*
 * Base fragment that inflates its layout once and reuses that view when its view is created again,
 * optionally adds a named main-thread handler, and loads data lazily. onCreateView registers the
 * handler in QUtils.handlers when addHandler returns a non-empty key, then returns the cached or
 * newly inflated root view. Messages reach dealMessage through a weak reference, as in
 * BaseActivity. initData runs from onFragmentFirstVisible, not from onCreateView, so data loading
 * waits until the fragment is first shown.
 */
package com.talnodex.yuelai.ui.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talnodex.yuelai.utils.QUtils
import java.lang.ref.WeakReference

abstract class BaseFragment : LazyLoadFragment() {
    var mActivity: Activity?=null
    protected  set
    protected abstract fun getLayout():Int
    public  var rootView: View?=null
    protected set
    protected open fun addHandler():String{
        return ""
    }
    /**
     * Each instance passes its own arg to click, so one listener type can tell several views
     * apart.
     */
    inner class MyClick(var arg:Int=1):View.OnClickListener{
        override fun onClick(v: View?) {
            click(v, arg)
        }
    }
    protected abstract fun click(v: View?, arg:Int)
    protected open fun dealMessage(msg: Message) {}
    public open fun initView(rootView:View){}


    open fun initData() {

    }

    override fun onFragmentFirstVisible (){
        initData()
    }

    fun BaseFragment() {}

    companion object {
        class MyHandler(fragment: BaseFragment) : Handler(Looper.getMainLooper()){
            private var reference: WeakReference<BaseFragment>  = WeakReference(fragment)
            override fun handleMessage(msg: Message){
                super.handleMessage(msg)

                reference.get()?.dealMessage(msg)
            }
        }

    }

    protected lateinit var  handler: MyHandler
    protected var mInflater: LayoutInflater?=null
    private var handlerName=""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        handlerName=addHandler()
        println("addHandler*************"+handlerName)
        if(handlerName!=""){
            handler= MyHandler(this)

            QUtils.handlers[handlerName] = handler
        }

        mActivity=activity

        // Reuse the cached root view, detaching it from its previous parent
        if(rootView==null){
            // Uses attachToRoot false because the fragment framework adds the returned view
            // itself; initView runs only on this first inflation, so setup is not repeated when
            // the view is reused.
            rootView=layoutInflater.inflate(getLayout(), container, false)
            initView(rootView!!)
        }else{

            // A view can have only one parent, so adding a cached view that is still attached to
            // its old container would throw IllegalStateException.
            if (rootView!!.parent != null) {
                (rootView!!.parent as ViewGroup).removeView(rootView)

            }
        }
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Sets mActivity earlier than onCreateView does; the cast requires the host context to be
        // an Activity.
        mActivity=context as Activity
    }

    override fun onDestroy() {
        super.onDestroy()
    }



}

/*
 * Hosts three fragments behind a radio group and swaps the one shown in R.id.main_fragment
 * whenever the checked button changes. initView sets the listener first and then checks the first
 * button, so the listener picks the starting fragment.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.fragment.FragmentFind
import com.talnodex.yuelai.ui.fragment.FragmentMine
import com.talnodex.yuelai.ui.fragment.FragmentShelf
import kotlinx.android.synthetic.main.cartoon_main.*

class CartoonMainActivity : BaseActivity() {
    override fun getStateView(): View? {
        return null
    }
    private val listFragment = arrayListOf<Fragment>(FragmentFind(), FragmentShelf(), FragmentMine())
    var manager: FragmentManager?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cartoon_main)
        initView()
    }

    private fun initView() {
        layout_rg.setOnCheckedChangeListener { _, checkedId ->
            val index = when (checkedId) {
                R.id.rb_bookRack -> 1
                R.id.rb_home -> 2
                else -> 0
            }
            addFragment(listFragment[index])
        }
        // Runs after the listener is set so that this check can trigger it and fill the container.
        layout_rg.check(layout_rg.getChildAt(0).id)

    }

    fun addFragment(fragment: Fragment?){
        var transaction=supportFragmentManager.beginTransaction()
        // replace drops whatever fragment the container held; the same instances from listFragment
        // are reused on every switch, and a null argument throws here.
        transaction.replace(R.id.main_fragment,fragment!!)
        transaction.commit()
    }
    override fun click(v: View?, arg: Int) {
    }

}

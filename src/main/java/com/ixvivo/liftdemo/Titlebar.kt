package com.ixvivo.liftdemo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ixvivo.R

/**
 * Title bar of the legacy screens: a back button (id 1 to the listener), the screen name and an
 * exit button (id 2). Button type 1 shows back only, 2 back and exit.
 */
class Titlebar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface TitleBarListener {
        fun onClick(v: View, id: Int)
    }

    private val back: Button
    private val exit: Button
    private val name: TextView
    private var listener: TitleBarListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.ui_base_tcn_title_bar, this, true)
        back = findViewById<Button>(R.id.title_bar_back)!!
        exit = findViewById<Button>(R.id.title_bar_exit)!!
        name = findViewById<TextView>(R.id.title_bar_name)!!
        // The listener is read when the click happens, so a later setTitleBarListener takes
        // effect; 1 means back, 2 means exit.
        back.setOnClickListener { listener?.onClick(it, 1) }
        exit.setOnClickListener { listener?.onClick(it, 2) }
    }

    fun setButtonType(type: Int) {
        // Any type other than 2 hides exit; back stays visible for every type.
        exit.visibility = if (type == 2) View.VISIBLE else View.GONE
    }

    fun setButtonName(resId: Int) = name.setText(resId)

    fun setTitleBarListener(l: TitleBarListener?) {
        listener = l
    }

    /**
     * Clearing the button handlers means clicks stay dead even if a listener is set again later.
     */
    fun removeButtonListener() {
        listener = null
        back.setOnClickListener(null)
        exit.setOnClickListener(null)
    }
}

/*
 * Menu header view that, once inflated, puts the library's transparent logo into its logo image
 * and the brand app name into its caption. A missing child view is skipped through null-safe
 * calls.
 */
package com.zenvozo.cm_library

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.zenvozo.ade.ui.view.layout.RelativeLayout
import com.zenvozo.cm_basic.CMBasic

open class LibraryHeader
@JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr)
{
    // The caption is looked up by id on every access and is null while the layout lacks that view.
    val caption: TextView?
        get() { return findViewById(R.id.act_library_menu_header_app_name) }

    // override: ViewGroup

    override fun onFinishInflate()
    {
        super.onFinishInflate()

        val logo: ImageView? = findViewById(R.id.act_library_menu_header_logo)

        logo?.setImageResource(CMLibrary.shared.menuTransparentLogoRID)

        caption?.text = CMBasic.brandData.appName
    }
}

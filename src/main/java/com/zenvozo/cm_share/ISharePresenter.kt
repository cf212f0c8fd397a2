/*
 * The presenter is bound to a view when it loads, reacts to a chosen share type, and unbinds on
 * detach.
 */
package com.zenvozo.cm_share

import com.zenvozo.cm_dialog.Type

interface ISharePresenter {
    /**
     * ```
     * 加载实现
     *
     * @param view
     */
    fun viewDidLoad(view: IShareView)

    /**
     * ```
     * 选择器类型
     */
    fun onShareTypeSelected(type: Type)

    /**
     * ```
     * 解除与视图的绑定
     */
    fun detachView()
}

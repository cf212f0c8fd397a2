package com.zenvozo.cm_share

import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.cm_basic.BasicActivity

/**
 * act may be null, so callers must handle a missing activity.
 */
interface IShareAccessory {

    /**
     * 数据销毁助手
     */
    val disposeBag: DisposeHelper

    /**
     * Basic Activity的实例
     */
    val act: BasicActivity<*>?
}

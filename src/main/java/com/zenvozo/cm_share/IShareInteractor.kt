/*
 * Loads the available share sources asynchronously and delivers them through a callback.
 */
package com.zenvozo.cm_share

interface IShareInteractor {

    /**
     * 加载数据源
     */
    fun loadSources(completion: (List<IShareSource>) -> Unit)
}

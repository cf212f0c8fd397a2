/*
 * A contract for work that can be stopped through cancel().
 */
package com.zenvozo.cm_map

interface ITask {
    fun cancel()
}

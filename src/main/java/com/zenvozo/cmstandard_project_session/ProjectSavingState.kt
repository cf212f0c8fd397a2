/*
 * States under which a project is saved. Creatable states also validate the legend layers' source
 * types, requiring at least two after adding a source and at least one for a graphic note.
 */
package com.zenvozo.cmstandard_project_session

/**
 * 保存工程状态
 * checkLayers check 只检查图层列表内图层规则，不检查列表为空的规则
 */
sealed class ProjectSavingState {

    class BEFORE_SLEEP_SCREEN : ProjectSavingState()
    class BEFORE_OPEN_LIBRARY : ProjectSavingState()
    sealed class Creatable : ProjectSavingState() {
        /**
         * Layers whose source type is null are dropped before counting.
         */
        fun checkLayers(storage: LayersStorage) = storage.legendLayers.mapNotNull { it.source.type }.let {
            check(it)
        }
        protected abstract fun check(types: List<String>): Boolean

        @Suppress("ClassName")
        class AFTER_ADD_SOURSE : Creatable() {
            override fun check(types: List<String>) = types.size >= 2
        }

        /**
         * 图文笔记
         */
        class GRAPHIC_NOTE_CREATION(val callback: Callback?) : Creatable() {
            override fun check(types: List<String>) = types.isNotEmpty()
        }

    }
}

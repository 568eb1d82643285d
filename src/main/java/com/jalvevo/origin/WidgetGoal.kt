package com.jalvevo.origin

/** 单个目标在 Widget 内的快照。 */
data class WidgetGoal(
    val id: Int,
    val title: String,
    val remain: String,
    val hasTarget: Boolean,
    val span: String = "year",
    val createdAt: Long = 0L,
    val endAt: Long? = null,
)

package com.tornelia.app.data.model

// ==================== 操作结果 ====================

data class CollectResult(
    val collect_count: Int = 0,
    val collected: Boolean = false,
)

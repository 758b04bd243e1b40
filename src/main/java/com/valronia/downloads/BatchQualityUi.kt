package com.valronia.downloads

// Per-quality batch state for the UI: how many items of the total are present.
data class BatchQualityUi(
    val quality: String,
    val have: Int,
    val total: Int,
    val event: DlEvent,
)

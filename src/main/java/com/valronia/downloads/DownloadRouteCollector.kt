package com.valronia.downloads

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each collected effect to the host callback.
 */
internal class DownloadRouteCollector(
    private val host: (DlEffect) -> Unit,
) : FlowCollector<DlEffect> {
    /**
     * Runs host on the collecting coroutine in emission order; an exception from host ends the
     * collection.
     */
    override suspend fun emit(value: DlEffect) {
        host(value)
    }
}

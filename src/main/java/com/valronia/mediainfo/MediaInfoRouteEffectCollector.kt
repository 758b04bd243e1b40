/*
 * Forwards every collected effect to the host callback synchronously, within the emit call.
 */
package com.valronia.mediainfo

import kotlinx.coroutines.flow.FlowCollector

internal class MediaInfoRouteEffectCollector(
    private val host: (MediaInfoEffect) -> Unit,
) : FlowCollector<MediaInfoEffect> {
    override suspend fun emit(value: MediaInfoEffect) {
        host(value)
    }
}

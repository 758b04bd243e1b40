package com.valronia.mediainfo

import kotlinx.coroutines.flow.FlowCollector

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal class MediaInfoRouteEffectCollector<T>(
    private val host: Function1<MediaInfoEffect, Unit>,
) : FlowCollector<MediaInfoEffect> {
    /**
     * Passes each effect to host right away, in emission order, before accepting the next one.
     */
    override suspend fun emit(value: MediaInfoEffect) {
        host.invoke(value)
    }
}

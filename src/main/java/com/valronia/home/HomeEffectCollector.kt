/*
 * Forwards each HomeEffect collected from a flow to callbacks.onHomeEffect, one at a time, in
 * emission order.
 */
package com.valronia.home

import kotlinx.coroutines.flow.FlowCollector

internal class HomeEffectCollector(
    private val callbacks: HomeCallbacks,
) : FlowCollector<HomeEffect> {
    override suspend fun emit(value: HomeEffect) {
        callbacks.onHomeEffect(value)
    }
}

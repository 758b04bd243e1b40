package com.valronia.home

/**
 * Receives side effects emitted by the Home screen.
 */
fun interface HomeCallbacks {
    /**
     * HomeEffect is sealed, so a when over effect can be exhaustive without else.
     */
    fun onHomeEffect(effect: HomeEffect)
}

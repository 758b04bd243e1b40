/*
 * Returns its engineStarted argument unchanged and performs no check itself.
 */
package com.valronia

private suspend fun checkEnsureStarted(engineStarted: Boolean): Boolean = engineStarted

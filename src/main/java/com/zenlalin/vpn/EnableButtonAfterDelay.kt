/*
 * Waits two seconds, then re-enables the button through its shared Compose state.
 */
package com.zenlalin.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun enableButtonAfterDelay(isButtonEnabled: MutableState<Boolean>) {
    delay(2000)
    isButtonEnabled.value = true
}

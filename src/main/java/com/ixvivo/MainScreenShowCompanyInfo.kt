/*
 * Opens the company info dialog by setting its visibility state to true.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

private class MainScreenShowCompanyInfo(
    private val showCompanyInfoDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCompanyInfoDialog.value = true
    }
}

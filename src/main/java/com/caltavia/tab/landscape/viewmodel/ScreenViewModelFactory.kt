/*
 * ViewModelProvider factory that builds ScreenViewModel from the context, repository and
 * PairingViewModel it was given. It does so for any requested class that ScreenViewModel can be
 * assigned to.
 */
package com.caltavia.tab.landscape.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.caltavia.tab.landscape.data.ScreenRepository

class ScreenViewModelFactory(
    private val context: Context,
    private val repository: ScreenRepository,
    private val pairingViewModel: PairingViewModel
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ScreenViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ScreenViewModel(context, repository, pairingViewModel) as T
        }
        // Any other requested class is refused.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

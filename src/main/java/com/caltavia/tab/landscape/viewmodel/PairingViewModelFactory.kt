/*
 * Builds PairingViewModel with the given repository for a ViewModelProvider and rejects any other
 * class with IllegalArgumentException.
 */
package com.caltavia.tab.landscape.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.caltavia.tab.landscape.data.ScreenRepository

class PairingViewModelFactory(
    private val repository: ScreenRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also accepts ViewModel itself or another supertype, which then receives a
        // PairingViewModel.
        if (modelClass.isAssignableFrom(PairingViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PairingViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

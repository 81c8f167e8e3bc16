/*
 * Immutable value holding a loading flag, an integer progress and a readiness flag.
 */
package com.caltavia.tab.landscape.viewmodel

/**
 * All defaults together mean idle: not loading, zero progress, not ready.
 */
data class CacheState(val isLoading: Boolean = false, val progress: Int = 0, val isReady: Boolean = false)

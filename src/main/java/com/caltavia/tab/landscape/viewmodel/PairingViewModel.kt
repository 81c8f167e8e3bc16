/*
 * Drives a screen's pairing: at start it restores a paired screen from the repository, and
 * otherwise it asks the API for a pairing code and shows it with a countdown. Confirmation is
 * awaited on two paths at once, a Pusher channel keyed by the code and a status poll every 3
 * seconds. Whichever path reports first calls handleSuccessfulPair, which fetches and stores the
 * screen. The Compose states and the localScreen flow carry the result to the UI, while
 * isPairingInProgress stops overlapping requests until expiry, failure or reset clears it.
 */
package com.caltavia.tab.landscape.viewmodel

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caltavia.tab.landscape.data.ScreenEntity
import com.caltavia.tab.landscape.data.ScreenRepository
import com.caltavia.tab.landscape.network.ApiService
import com.caltavia.tab.landscape.network.PusherManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class PairingViewModel(
    private val repository: ScreenRepository
) : ViewModel() {

    private val TAG = "PairingViewModel"

    val pairingCode = mutableStateOf<String?>(null)
    val pairingUrl = mutableStateOf<String?>(null)
    val errorMessage = mutableStateOf<String?>(null)
    val remainingTime = mutableStateOf(0)
    val isPaired = mutableStateOf(false)
    val screenId = mutableStateOf<Int?>(null)
    val userId = mutableStateOf<Int?>(null)

    // Flujo reactivo con la pantalla guardada localmente
    private val _localScreen = MutableStateFlow<ScreenEntity?>(null)
    val localScreen: StateFlow<ScreenEntity?> = _localScreen

    /**
     * Stays true from a code request until a pair is saved, the request fails, the code expires or
     * pairing is reset; while it is true, startPairing returns at once.
     */
    private val isPairingInProgress = AtomicBoolean(false)

    // The current code's countdown and polling loops, stopped when a new code is asked for.
    private var countdownJob: Job? = null
    private var pollingJob: Job? = null

    init {
        // A stored row counts only when its isPaired column is 1; any other row, or none, starts a
        // fresh pairing.
        viewModelScope.launch {
            val screen = repository.getLocalScreen()
            if (screen != null && screen.isPaired == 1) {
                Log.d(TAG, "✅ Found paired screen in DB: ${screen.id}")
                _localScreen.value = screen
                screenId.value = screen.id
                isPaired.value = true
            } else {
                startPairing()
            }
        }
    }

    fun startPairing() {
        if (isPairingInProgress.get()) {
            Log.d(TAG, "⏳ Pairing already in progress — skipping duplicate call")
            return
        }
        // Only the new code's countdown and poll should run, and because of the early return above
        // this happens only when no pairing is in progress.
        countdownJob?.cancel()
        pollingJob?.cancel()

        viewModelScope.launch {
            try {
                isPairingInProgress.set(true)
                val response = ApiService.createPair()
                // A missing pairing_code leaves null here, which the check below turns into an
                // error.
                pairingCode.value = response.optString("pairing_code", null)
                pairingUrl.value = response.optString("pairing_url", null)
                // Without expires_in the countdown runs 300 seconds.
                val expiresIn = response.optInt("expires_in", 300)

                if (pairingCode.value != null) {
                    Log.d(TAG, "✅ Pairing code: ${pairingCode.value}")
                    startCountdown(expiresIn)
                    // Both calls launch their own coroutines and return at once, so the
                    // in-progress flag stays set after this block.
                    waitForPairingConfirmation(pairingCode.value!!)
                } else throw Exception("Invalid response format")

            } catch (e: Exception) {
                errorMessage.value = "Error creating pair: ${e.message}"
                Log.e(TAG, errorMessage.value ?: "")
                // No countdown was started, so another code needs a further call to startPairing
                // or resetPairing.
                isPairingInProgress.set(false)
            }
        }
    }

    // Resetea el estado local y reinicia el emparejamiento
    fun resetPairing() {
        // Clearing the stored screen means a new instance of the view model won't restore it, and
        // clearing the flag keeps the startPairing call below from being skipped.
        viewModelScope.launch {
            Log.d(TAG, "🔄 Resetting to unpaired state")
            repository.clearLocalScreen()
            isPaired.value = false
            _localScreen.value = null
            pairingCode.value = ""
            errorMessage.value = null
            isPairingInProgress.set(false)

            // 🔁 Reinicia el flujo: genera nuevo código y vuelve a escuchar Pusher
            startPairing()
        }
    }

    private fun waitForPairingConfirmation(pairingCode: String) {
        Log.d(TAG, "🧩 Waiting for pairing confirmation via Pusher + API fallback...")

        // 1️⃣ Escuchar por Pusher
        PusherManager.connectToPairingChannel(pairingCode) { data ->
            val screen = data.optInt("screen_id")
            val user = data.optInt("user_id")
            if (screen > 0 && user > 0 && !isPaired.value) {
                handleSuccessfulPair(screen, user)
            }
        }

        // 2️⃣ Fallback: polling del backend
        pollingJob = viewModelScope.launch {
            // The loop ends once either path marks the screen paired or a new code is asked for.
            // Errors are logged and retried every 3 seconds.
            while (!isPaired.value) {
                try {
                    val status = ApiService.checkPairingStatus(pairingCode)
                    // Any other status, or none at all, counts as pending.
                    if (status.optString("status") == "paired") {
                        val screen = status.optInt("screen_id")
                        val user = status.optInt("user_id")
                        Log.d(TAG, "✅ [Polling] Pairing confirmed: screen=$screen user=$user")
                        handleSuccessfulPair(screen, user)
                        break
                    } else {
                        Log.d(TAG, "⏳ [Polling] Still pending...")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Polling error: ${e.message}")
                }
                // With the default 300 seconds, this allows about 100 checks per code before the
                // countdown replaces it.
                delay(3000)
            }
        }
    }

    private fun handleSuccessfulPair(screen: Int, user: Int) {
        if (isPaired.value) return // evita duplicados
        // isPaired is set before the repository call, and a screen that can't be fetched or saved
        // resets pairing. It is set here, not in the coroutine, so a report that
        // arrives on Pusher's thread before the coroutine runs is stopped by the check above.
        isPaired.value = true
        viewModelScope.launch {
            try {
                screenId.value = screen
                userId.value = user

                // A null result becomes an exception, so it is handled like any other failure
                // below.
                val screenEntity = repository.getOrFetchScreen(screen)
                    ?: throw Exception("Screen $screen could not be fetched")
                _localScreen.value = screenEntity
                Log.d(TAG, "💾 Screen saved: ${screenEntity.id} (${screenEntity.name})")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error saving paired screen: ${e.message}", e)
                // This unpairs, clears the stored screen and asks for a new code, so both paths
                // can pair again.
                resetPairing()
            } finally {
                isPairingInProgress.set(false)
            }
        }
    }

    private fun startCountdown(seconds: Int) {
        // With 300 seconds the loop ticks up to 300 times, one second apart; isPaired turning true
        // ends it early with no refresh.
        countdownJob = viewModelScope.launch {
            remainingTime.value = seconds
            while (remainingTime.value > 0 && !isPaired.value) {
                delay(1000)
                remainingTime.value -= 1
            }
            if (!isPaired.value) {
                Log.d(TAG, "⏰ Pairing expired, refreshing...")
                // The flag is cleared first because startPairing returns early while it is set.
                isPairingInProgress.set(false)
                startPairing()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
    }
}

/*
 * Loads nearby fuel stations for the device's position and exposes the result as a single
 * MainUiState flow. refresh checks the coarse location permission and gets one fix through
 * currentLocation. It stores that fix in lastLocation and hands it to schedulePriceLoad, which
 * spaces repository calls at least a minute apart and writes stations, errors or notices into the
 * state. Filter, favorites and analytics choices are persisted in shared preferences and restored
 * in init, while the sort, open-only and favorites-only toggles live only in memory. An app-open
 * report is sent at most once per day, both at startup and when analytics is switched back on.
 */
package de.norraro.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.norraro.app.data.AppAnalyticsReporter
import de.norraro.app.data.FuelApiException
import de.norraro.app.data.FuelFilter
import de.norraro.app.data.FuelStationRepository
import de.norraro.app.data.ServerAppAnalyticsReporter
import de.norraro.app.data.ServerFuelStationRepository
import de.norraro.app.data.StationSort
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import java.util.UUID
import javax.net.ssl.SSLException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Minimum spacing between the starts of two repository requests, in milliseconds;
 * schedulePriceLoad compares it against lastRequestStartedAt.
 */
private const val MIN_REQUEST_INTERVAL_MS = 60_000L

/**
 * Maps a load failure to German text for the UI. A FuelApiException keeps its own message when it
 * has one, and any type not listed falls through to the generic retry text.
 */
internal fun Throwable.toGermanUserMessage(): String = when (this) {
    is FuelApiException -> message ?: "Der Preisservice ist momentan nicht verfügbar."
    is UnknownHostException, is ConnectException -> "Keine Verbindung zum Preisservice. Bitte prüfe deine Internetverbindung."
    is SocketTimeoutException -> "Der Preisservice antwortet gerade zu langsam. Bitte versuche es gleich noch einmal."
    is SSLException -> "Die sichere Verbindung zum Preisservice konnte nicht hergestellt werden."
    else -> "Die Preise konnten nicht geladen werden. Bitte versuche es erneut."
}

/**
 * The constructor defaults point at the server implementations. Passing other
 * FuelStationRepository or AppAnalyticsReporter instances swaps the data sources without touching
 * the state logic.
 */
class MainViewModel(
    application: Application,
    private val repository: FuelStationRepository = ServerFuelStationRepository(),
    private val analyticsReporter: AppAnalyticsReporter = ServerAppAnalyticsReporter(),
) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("norraro_preferences", Context.MODE_PRIVATE)
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    /**
     * Wall-clock time of the last request start. The value 0 means no request yet, which makes the
     * first computed wait negative, so it is coerced to zero.
     */
    private var lastRequestStartedAt = 0L
    /**
     * Only one price load and one location lookup run at a time; each new call cancels the job
     * stored here before replacing it.
     */
    private var priceJob: Job? = null
    private var locationJob: Job? = null
    /**
     * Last fix that reached schedulePriceLoad. setRadius reuses it so a radius change reloads
     * without a new lookup; it stays null until the first successful refresh.
     */
    private var lastLocation: Location? = null

    init {
        // An unknown stored name, such as one for an enum entry that no longer exists, falls back
        // to FuelFilter.ALL instead of failing.
        val savedFilter = preferences.getString("fuel_filter", FuelFilter.ALL.name)
            ?.let { value -> FuelFilter.entries.firstOrNull { it.name == value } }
            ?: FuelFilter.ALL
        // orEmpty covers a null return, so favorites start empty when nothing was saved.
        val savedFavorites = preferences.getStringSet("favorite_station_ids", emptySet()).orEmpty().toSet()
        val savedAnalyticsEnabled = preferences.getBoolean("analytics_enabled", true)
        _uiState.update {
            it.copy(
                filter = savedFilter,
                favoriteStationIds = savedFavorites,
                analyticsEnabled = savedAnalyticsEnabled,
            )
        }
        reportUsageIfDue()
    }

    fun onPermissionResult(granted: Boolean) {
        val wasGranted = _uiState.value.locationPermissionGranted
        _uiState.update { it.copy(locationPermissionGranted = granted) }
        // Refreshes only when permission is newly granted or nothing has been loaded yet. A
        // repeated grant while stations are on screen therefore does not start a second request.
        if (granted && (!wasGranted || _uiState.value.stations.isEmpty())) refresh()
    }

    fun setFilter(filter: FuelFilter) {
        // The filter only changes visibleStations, so it is persisted and applied without starting
        // a reload.
        preferences.edit().putString("fuel_filter", filter.name).apply()
        _uiState.update { it.copy(filter = filter) }
    }

    /**
     * These toggles are kept only in memory and return to their defaults with a new view model.
     */
    fun setSort(sort: StationSort) { _uiState.update { it.copy(sort = sort) } }
    fun setOpenOnly(enabled: Boolean) { _uiState.update { it.copy(openOnly = enabled) } }
    fun setFavoritesOnly(enabled: Boolean) { _uiState.update { it.copy(favoritesOnly = enabled) } }

    fun setAnalyticsEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("analytics_enabled", enabled).apply()
        _uiState.update { it.copy(analyticsEnabled = enabled) }
        // Turning analytics on triggers an immediate check, so the daily report does not wait for
        // the next start; turning it off sends nothing.
        if (enabled) reportUsageIfDue()
    }

    fun toggleFavorite(stationId: String) {
        val updated = _uiState.value.favoriteStationIds.toMutableSet().apply {
            // add returns false when the id is already present, so one call toggles: a new id is
            // added and an existing one is removed.
            if (!add(stationId)) remove(stationId)
        }.toSet()
        preferences.edit().putStringSet("favorite_station_ids", updated).apply()
        _uiState.update { it.copy(favoriteStationIds = updated) }
    }

    fun setRadius(radius: Int) {
        if (radius == _uiState.value.radiusKm) return
        // Values are clamped to 1..25, e.g. 40 is stored as 25 and 0 as 1.
        _uiState.update { it.copy(radiusKm = radius.coerceIn(1, 25)) }
        // Without a previous fix only the stored radius changes, and the next refresh uses it.
        lastLocation?.let { location -> schedulePriceLoad(location) }
    }

    fun dismissMessage() {
        _uiState.update { it.copy(error = null, notice = null) }
    }

    private fun reportUsageIfDue() {
        // Reads the saved opt-in directly and returns early when the user has opted out.
        if (!preferences.getBoolean("analytics_enabled", true)) return

        val today = LocalDate.now().toString()
        // Allows at most one successful report per local calendar day by comparing the stored ISO
        // date string with today's.
        if (preferences.getString("analytics_last_sent_date", null) == today) return

        // The installation id is created on the first report and reused afterwards.
        val installationId = preferences.getString("analytics_installation_id", null)
            ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("analytics_installation_id", it).apply()
            }

        viewModelScope.launch {
            // Failures are ignored. Because the sent date is written only on success, a failed
            // report is tried again on the next call on the same day.
            runCatching {
                analyticsReporter.reportAppOpen(installationId, BuildConfig.VERSION_NAME)
            }.onSuccess {
                preferences.edit().putString("analytics_last_sent_date", today).apply()
            }
        }
    }

    fun refresh() {
        val context = getApplication<Application>()
        // The permission is rechecked on every call, so a grant revoked in system settings is
        // reflected in the state before any lookup.
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        _uiState.update { it.copy(locationPermissionGranted = granted) }
        if (!granted) return

        // Cancelling the previous lookup means rapid refreshes only apply the newest location.
        locationJob?.cancel()
        locationJob = viewModelScope.launch {
            // The spinner shows only when nothing is on screen yet; otherwise the old list stays
            // visible during the lookup.
            _uiState.update { it.copy(loading = it.stations.isEmpty(), error = null) }
            // An exception from the location manager and a null fix lead to different messages.
            // The first asks the user to enable location services, the second points to GPS or
            // network positioning.
            val location = runCatching { currentLocation(context) }.getOrElse {
                _uiState.update {
                    it.copy(
                        loading = false,
                        error = "Der Standort konnte nicht ermittelt werden. Bitte aktiviere die Ortungsdienste.",
                    )
                }
                return@launch
            }
            if (location == null) {
                _uiState.update {
                    it.copy(
                        loading = false,
                        error = "Kein Standort verfügbar. Bitte aktiviere GPS oder die Netzwerkortung.",
                    )
                }
                return@launch
            }

            lastLocation = location
            schedulePriceLoad(location)
        }
    }

    private fun schedulePriceLoad(location: Location) {
        // Cancelling the queued job means a newer request replaces an older one that is still
        // waiting, instead of both running.
        priceJob?.cancel()
        priceJob = viewModelScope.launch {
            // Requests are spaced at least one minute apart; a newer request waits for the remainder.
            val waitMillis = (lastRequestStartedAt + MIN_REQUEST_INTERVAL_MS - System.currentTimeMillis()).coerceAtLeast(0L)
            // If the last request started at t=0 and a new call arrives at t=45 s, waitMillis is
            // 15 000. During that wait the spinner is hidden and the notice says the search is
            // queued.
            if (waitMillis > 0L) {
                _uiState.update {
                    it.copy(
                        loading = false,
                        pendingRefresh = true,
                        notice = "Die neue Suche ist vorgemerkt und wird gleich automatisch aktualisiert.",
                    )
                }
                delay(waitMillis)
            }

            // Radius is read after the wait, so a radius change made while queued is used;
            // loadedRadiusKm records what was actually loaded.
            val radiusToLoad = _uiState.value.radiusKm
            // The spacing is measured from the start of a request, not its end, so a slow response
            // does not lengthen the next wait.
            lastRequestStartedAt = System.currentTimeMillis()
            _uiState.update { it.copy(loading = true, pendingRefresh = false, error = null, notice = null) }
            // On failure the earlier station list and loadedRadiusKm are kept, and only loading
            // and the mapped error message change.
            runCatching {
                repository.nearbyStations(location.latitude, location.longitude, radiusToLoad)
            }.onSuccess { stations ->
                _uiState.update {
                    // An empty result still replaces the old list and loadedRadiusKm, and it sets
                    // the "no stations" error so the empty screen is explained.
                    it.copy(
                        loading = false,
                        stations = stations,
                        loadedRadiusKm = radiusToLoad,
                        lastUpdatedMillis = System.currentTimeMillis(),
                        error = stations.takeIf { result -> result.isEmpty() }
                            ?.let { "In diesem Umkreis wurden keine Tankstellen gefunden." },
                    )
                }
            }.onFailure { throwable ->
                _uiState.update { it.copy(loading = false, error = throwable.toGermanUserMessage()) }
            }
        }
    }

    /**
     * Wraps the one-shot location APIs in a suspend call. GPS is preferred over network, and null
     * is returned at once when neither provider is enabled. The permission lint is suppressed
     * because refresh checks the coarse permission before calling.
     */
    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(context: Context): Location? = suspendCoroutine { continuation ->
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> {
                continuation.resume(null)
                return@suspendCoroutine
            }
        }

        // From Android 11 getCurrentLocation is used with its callback on the main executor; older
        // versions fall back to requestSingleUpdate on the main looper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // getCurrentLocation can deliver null when no fix is obtained, and refresh turns that
            // into the "no location" message.
            manager.getCurrentLocation(provider, CancellationSignal(), context.mainExecutor) { location ->
                continuation.resume(location)
            }
        } else {
            manager.requestSingleUpdate(
                provider,
                object : LocationListener {
                    override fun onLocationChanged(location: Location) = continuation.resume(location)
                },
                context.mainLooper,
            )
        }
    }
}

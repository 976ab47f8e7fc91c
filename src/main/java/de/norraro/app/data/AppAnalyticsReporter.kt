/*
 * Suspending contract for reporting an app launch with its installation id and version.
 */
package de.norraro.app.data

interface AppAnalyticsReporter {
    suspend fun reportAppOpen(installationId: String, appVersion: String)
}

/*
 * Exception with a message, thrown when an analytics request gets a non-2xx status.
 */
package de.norraro.app.data

class FuelApiException(message: String) : Exception(message)

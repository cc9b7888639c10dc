/*
 * Invoking a provider directly delegates to httpClient(), so both forms behave alike.
 */
package com.jetbrains.app.daemon.network

import io.ktor.client.HttpClient

interface HttpClientProvider {
    operator fun invoke(): HttpClient = httpClient()
    fun httpClient(): HttpClient
}

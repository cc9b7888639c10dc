/*
 * Serializable messages that report a test client's connection state, as a sealed hierarchy whose
 * serial names tag each variant when encoded polymorphically.
 */
package com.jetbrains.app.daemon.endpoints.test.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface TestClientStatus {

    @Serializable
    @SerialName("connected")
    data class ClientConnected(val clientId: String) : TestClientStatus

    /**
     * The reason may be null, so a disconnect can carry no explanation.
     */
    @Serializable
    @SerialName("disconnected")
    data class ClientDisconnected(val reason: String?) : TestClientStatus

    @Serializable
    @SerialName("status")
    data class TestClientStatusMessage(val status: String) : TestClientStatus

}

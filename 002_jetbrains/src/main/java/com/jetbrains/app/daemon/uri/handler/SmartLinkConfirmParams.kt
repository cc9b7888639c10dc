/*
 * Holds the nonempty attempt id and token parsed from a URI query for confirmation.
 */
package com.jetbrains.app.daemon.uri.handler

data class SmartLinkConfirmParams(val attemptId: String, val attemptToken: String)

/*
 * Outcome reported to confirmation: ACKNOWLEDGED when routing succeeds, FAILED when it returns
 * false or throws.
 */
package com.jetbrains.app.daemon.uri.handler

/**
 * wireValue is each outcome's lowercase string form.
 */
enum class SmartLinkOutcome(val wireValue: String) {
  ACKNOWLEDGED("acknowledged"),
  FAILED("failed"),
}

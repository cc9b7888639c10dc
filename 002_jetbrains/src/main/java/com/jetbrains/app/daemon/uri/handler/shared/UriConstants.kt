/*
 * Declares two string constants: a URI scheme and a launch argument name.
 */
package com.jetbrains.app.daemon.uri.handler.shared

const val URI_SCHEME = "jetbrains"
const val HANDLE_URI_LAUNCH_ARG = "handleUri"

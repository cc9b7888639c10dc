/*
 * Four run modes of an IntelliJ application; the fake IDE test setup registers Monolith.
 */
package com.jetbrains.app.daemon.applications.intellij

enum class IntellijAppMode {
    Monolith,
    Headless,
    RemoteDevBackend,
    Frontend
}

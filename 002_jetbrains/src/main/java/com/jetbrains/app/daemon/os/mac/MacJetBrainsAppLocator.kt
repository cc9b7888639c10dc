/*
 * Finds the outer app bundle on macOS by taking the app registered for the URI scheme and walking
 * up out of its nested helper bundle.
 */
package com.jetbrains.app.daemon.os.mac

import com.jetbrains.app.daemon.applications.SystemJetBrainsAppLocator
import com.jetbrains.app.daemon.uri.handler.shared.URI_SCHEME

import java.nio.file.Path

import kotlin.io.path.Path

class MacJetBrainsAppLocator : SystemJetBrainsAppLocator {
  override fun findJetBrainsApp(): Path? {
    val appHelperPathString = MacUriSchemeNativeUtil.getCurrentlyRegisteredHandlerApplication(URI_SCHEME, "com.jetbrains.toolbox.helper")
    if (appHelperPathString == null) {
      return null
    }

    val appHelperPath = Path(appHelperPathString)
    val appHelperPathInAppBundle = Path("Contents", "Helpers", "JetBrains Toolbox.app")

    // Path.endsWith compares whole name elements, so a look-alike name such as "XContents" will
    // not match.
    if (!appHelperPath.endsWith(appHelperPathInAppBundle)) {
      return null
    }

    // Three parents strip Contents/Helpers/<helper>.app; for example
    // "/A/X.app/Contents/Helpers/H.app" yields "/A/X.app".
    return appHelperPath.parent.parent.parent
  }
}

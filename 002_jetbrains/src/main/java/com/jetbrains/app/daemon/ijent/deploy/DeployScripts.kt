package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.daemon.ssh.deploy.ResourceDeployScripts

/**
 * Deployment scripts for IJent, loaded from the "ijent" resource set.
 */
internal object DeployScripts : ResourceDeployScripts("ijent")

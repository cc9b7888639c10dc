/*
 * Converts the daemon's internal deployment status model into the status types sent over the
 * websocket API, copying each case's fields across.
 */
package com.jetbrains.app.daemon.endpoints.ijent.server

import com.jetbrains.app.daemon.endpoints.ijent.shared.ws.IjentDeploymentStatus
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentStatus as IjentDeploymentStatusModel

/**
 * As an expression with no else branch, the when must cover every model case, so a new case stops
 * compilation until it is mapped here.
 */
fun IjentDeploymentStatusModel.toApi(): IjentDeploymentStatus = when (this) {
    IjentDeploymentStatusModel.NotStarted -> IjentDeploymentStatus.NotStarted
    is IjentDeploymentStatusModel.FoundLocalInstallation -> IjentDeploymentStatus.FoundLocalInstallation(installationPath)
    is IjentDeploymentStatusModel.DownloadingNewIjent -> IjentDeploymentStatus.DownloadingNewIjent(snapshotUrl)
    is IjentDeploymentStatusModel.DownloadingLocalSnapshot -> IjentDeploymentStatus.DownloadingLocalSnapshot(snapshotPath, progress)
    is IjentDeploymentStatusModel.SelfCheckCompleted -> IjentDeploymentStatus.SelfCheckCompleted(version, archString, pid)
    is IjentDeploymentStatusModel.SuccessfullyDeployedIjent -> IjentDeploymentStatus.SuccessfullyDeployedIjent(remotePort, localProxyPort)
    is IjentDeploymentStatusModel.FailedToDeployIjent -> IjentDeploymentStatus.FailedToDeployIjent(error.type.wireValue, error.message.orEmpty())
    is IjentDeploymentStatusModel.IjentStopped -> IjentDeploymentStatus.IjentStopped(exitCode)
    is IjentDeploymentStatusModel.ReconnectStopped -> IjentDeploymentStatus.ReconnectStopped(reason.wireValue)
}

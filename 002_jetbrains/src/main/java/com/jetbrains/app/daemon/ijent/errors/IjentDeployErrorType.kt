/*
 * Lists the categories of deploy failure, each paired with a wireValue string that is its constant
 * name in lowercase. Every DeployError subclass reports one of these through its type property,
 * and CompositeSshValidationError always uses MULTIPLE_SSH_ERRORS.
 */
package com.jetbrains.app.daemon.ijent.errors

@Suppress("unused")
enum class IjentDeployErrorType(val wireValue: String) {
  UPLOAD_ERROR("upload_error"),
  DOWNLOAD_ERROR("download_error"),
  NO_DISK_SPACE("no_disk_space"),
  LAUNCH_ERROR("launch_error"),
  SELF_CHECK_ERROR("self_check_error"),
  UNSUPPORTED_OS_ERROR("unsupported_os_error"),
  TAR_MISSING("tar_missing"),
  UNTAR_ERROR("untar_error"),
  DEPLOY_TIMEOUT("deploy_timeout"),
  POWERSHELL_CORE_NOT_SUPPORTED("powershell_core_not_supported"),
  INVALID_LOCAL_SNAPSHOT("invalid_local_snapshot"),
  LOCAL_PATH_NOT_SPECIFIED("local_path_not_specified"),
  LOCAL_BINARY_NOT_FOUND("local_binary_not_found"),
  SSH_GENERIC_ERROR("ssh_generic_error"),
  HOST_UNREACHABLE("host_unreachable"),
  UNRESOLVED_HOSTNAME("unresolved_hostname"),
  CONNECTION_TIMEOUT("connection_timeout"),
  CONNECTION_REFUSED("connection_refused"),
  AUTHENTICATION_ERROR("authentication_error"),
  TOO_WIDE_PERMISSIONS("too_wide_permissions"),
  INACCESSIBLE_FILE("inaccessible_file"),
  HOST_KEY_VERIFICATION_FAILED("host_key_verification_failed"),
  SSH_AGENT_CONFLICT("ssh_agent_conflict"),
  FORWARDING_PROHIBITED("forwarding_prohibited"),
  MULTIPLE_SSH_ERRORS("multiple_ssh_errors"),
  UNEXPECTED_ERROR("unexpected_error")
}

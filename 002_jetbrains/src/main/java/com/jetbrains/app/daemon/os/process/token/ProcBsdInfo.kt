/*
 * Mirrors a native process-info struct for JNA, which lays the fields out in the order FieldOrder
 * lists them, each at the offset that its type and the fields before it give. The listed order and
 * the field types must stay matched to the struct for the start time to be read from its real
 * place.
 */
package com.jetbrains.app.daemon.os.process.token

import com.sun.jna.Structure

/**
 * macOS `struct proc_bsdinfo` (sys/proc_info.h), filled by `proc_pidinfo(PROC_PIDTBSDINFO)`; the
 * start time fields give the process token.
 */
@Suppress("PropertyName")
@Structure.FieldOrder(
  "pbi_flags", "pbi_status", "pbi_xstatus", "pbi_pid", "pbi_ppid", "pbi_uid", "pbi_gid", "pbi_ruid", "pbi_rgid",
  "pbi_svuid", "pbi_svgid", "rfu_1", "pbi_comm", "pbi_name", "pbi_nfiles", "pbi_pgid", "pbi_pjobc", "e_tdev",
  "e_tpgid", "pbi_nice", "pbi_start_tvsec", "pbi_start_tvusec",
)
class ProcBsdInfo : Structure() {
  @JvmField var pbi_flags: Int = 0
  @JvmField var pbi_status: Int = 0
  @JvmField var pbi_xstatus: Int = 0
  @JvmField var pbi_pid: Int = 0
  @JvmField var pbi_ppid: Int = 0
  @JvmField var pbi_uid: Int = 0
  @JvmField var pbi_gid: Int = 0
  @JvmField var pbi_ruid: Int = 0
  @JvmField var pbi_rgid: Int = 0
  @JvmField var pbi_svuid: Int = 0
  @JvmField var pbi_svgid: Int = 0
  @JvmField var rfu_1: Int = 0
  /**
   * These are inline byte arrays, not pointers, so their lengths of 16 and 32 shift every later
   * field.
   */
  @JvmField var pbi_comm: ByteArray = ByteArray(16)
  @JvmField var pbi_name: ByteArray = ByteArray(32)
  @JvmField var pbi_nfiles: Int = 0
  @JvmField var pbi_pgid: Int = 0
  @JvmField var pbi_pjobc: Int = 0
  @JvmField var e_tdev: Int = 0
  @JvmField var e_tpgid: Int = 0
  @JvmField var pbi_nice: Int = 0
  @JvmField var pbi_start_tvsec: Long = 0
  @JvmField var pbi_start_tvusec: Long = 0
}

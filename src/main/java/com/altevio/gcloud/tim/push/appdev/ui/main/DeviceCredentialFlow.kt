/*
 * One global mutable flag, false at start, that any caller reads and writes directly.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

// 标记系统设备凭据验证流程是否正在进行。
object DeviceCredentialFlow {
    var inProgress: Boolean = false
}

/*
 * Runs once per process start and brings up the domain pool, dependency container, call manager
 * and message alert center, in that order.
 */
package com.altevio.gcloud.tim.push.appdev

import android.app.Application
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanDomainPoolManager
import com.altevio.gcloud.tim.push.appdev.notify.LinLanMessageAlertCenter
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallManager

class LinLanApp : Application() {
    override fun onCreate() {
        super.onCreate()
        LinLanDomainPoolManager.init(this)
        LinLanAppContainer.init(this)
        LinLanRtcCallManager.setup(this)
        LinLanMessageAlertCenter.start(this)
    }
}

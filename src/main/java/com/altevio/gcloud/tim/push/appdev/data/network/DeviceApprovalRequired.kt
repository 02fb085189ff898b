/*
 * An exception signalling that a new-device login needs verification, carrying the challenge JSON.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import org.json.JSONObject

class DeviceApprovalRequired(val challenge: JSONObject) : Exception("请验证新设备登录")

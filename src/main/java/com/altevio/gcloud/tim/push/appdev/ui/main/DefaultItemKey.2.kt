package com.altevio.gcloud.tim.push.appdev.ui.main

/** 默认对任意 item 返回 null */
private val DefaultItemKey: (Any?) -> Any? = { null }

package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * Private at top level, so only this file can use it.
 */
private enum class ForwardFilter { All, Group, Friend }

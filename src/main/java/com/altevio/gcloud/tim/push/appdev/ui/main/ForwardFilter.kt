package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * The tabs of the forward target list.
 */
internal enum class ForwardFilter { All, Group, Friend }

/*
 * Pairs an upload URL for an avatar with the resulting avatar URL.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

data class AvatarPresignResult(
    val putUrl: String,
    val avatarUrl: String
)

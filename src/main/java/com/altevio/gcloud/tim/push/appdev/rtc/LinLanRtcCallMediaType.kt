package com.altevio.gcloud.tim.push.appdev.rtc

/** value is the signaling wire form ("mediaType" in rtc_call_v1 JSON): 1 = audio, 2 = video. */
enum class LinLanRtcCallMediaType(val value: Int) {
    AUDIO(1),
    VIDEO(2);

    companion object {
        /** An unknown value is read as AUDIO. */
        fun from(value: Int): LinLanRtcCallMediaType = entries.firstOrNull { it.value == value } ?: AUDIO
    }
}

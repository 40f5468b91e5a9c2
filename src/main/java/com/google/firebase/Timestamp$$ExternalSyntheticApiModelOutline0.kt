package com.google.firebase

import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.media.metrics.PlaybackMetrics

/**
 * Each method builds a platform class missing from older Android releases, so callers must check
 * the API level before calling.
 */
class `Timestamp$$ExternalSyntheticApiModelOutline0` {
    companion object {
        @JvmStatic
        fun m_3() {
        }

        @JvmStatic
        fun m(): AudioTrack.Builder {
            return AudioTrack.Builder()
        }

        @JvmStatic
        fun `m$1`() {
        }

        @JvmStatic
        fun `m$2`() {
        }

        @JvmStatic
        fun m(i: Int, i2: Int, i3: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
            return MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3)
        }

        @JvmStatic
        fun m_2(): PlaybackMetrics.Builder {
            return PlaybackMetrics.Builder()
        }
    }
}

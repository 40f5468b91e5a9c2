/*
 * Static factory methods that construct Android media platform objects (an audio track builder, a
 * codec performance point and a playback metrics builder), so that callers obtain each one through
 * this class rather than constructing it directly.
 */
package com.google.firebase

import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.media.metrics.PlaybackMetrics

class `Timestamp$$ExternalSyntheticApiModelOutline0` {
    companion object {
        @JvmStatic
        fun m_3() {
        }

        @JvmStatic
        fun audioTrackBuilder(): AudioTrack.Builder {
            return AudioTrack.Builder()
        }

        @JvmStatic
        fun `m$1`() {
        }

        @JvmStatic
        fun `m$2`() {
        }

        /**
         * The frame rate is in frames per second; for example (1920, 1080, 30) describes 1080p at
         * 30 fps.
         */
        @JvmStatic
        fun performancePoint(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
            return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
        }

        /**
         * PlaybackMetrics exists only from API level 31, so callers must check the SDK level
         * before calling this.
         */
        @JvmStatic
        fun playbackMetricsBuilder(): PlaybackMetrics.Builder {
            return PlaybackMetrics.Builder()
        }
    }
}

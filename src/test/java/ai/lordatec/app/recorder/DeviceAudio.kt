package ai.lordatec.app.recorder

import android.media.MediaFormat
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin

/**
 * The device's audio part for the recorder: a microphone that delivers a 440 Hz tone as 16 kHz
 * mono PCM at four times real time, and an AAC encoder whose "encoding" passes the PCM through.
 */
object DeviceAudio {
    @Volatile
    var amplitude = 8_000.0
    private var phase = 0

    fun install() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 2 * 1000L / 16_000 / 4)
                for (i in 0 until sizeInBytes / 2) {
                    val sample = (amplitude * sin(2 * PI * 440 * phase++ / 16_000)).toInt()
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(16_384, 16_384) { input: ByteBuffer, output: ByteBuffer -> output.put(input) },
        )
    }
}

package ai.lordatec.app.recorder

import kotlin.math.PI

/**
 * Minimal iterative radix-2 FFT in pure Kotlin, without a native dependency. Only power-of-two
 * sizes are supported, so no padding or arbitrary-size handling is needed. Allocation-free per
 * call: the transform works in place on the caller's buffers.
 */
internal class Fft(val size: Int) {
    private val twiddleRe: DoubleArray
    private val twiddleIm: DoubleArray
    private val reversed: IntArray

    init {
        // Infix `and` binds tighter than `==`, so this is (size and (size - 1)) == 0. For example,
        // 8 and 7 is 0.
        require(size >= 2 && size and (size - 1) == 0) { "FFT size must be a power of two >= 2, was $size" }
        // Only size/2 twiddles are needed, because butterfly indices k * step stay below size/2.
        // The negative exponent gives the forward transform.
        twiddleRe = DoubleArray(size / 2) { kotlin.math.cos(-2.0 * PI * it / this.size) }
        twiddleIm = DoubleArray(size / 2) { kotlin.math.sin(-2.0 * PI * it / this.size) }
        val bits = size.countTrailingZeroBits()
        // Bit-reversal table. For size 8 (3 bits), index 1 (001) maps to 4 (100).
        reversed = IntArray(size) { i ->
            var r = 0
            var x = i
            repeat(bits) {
                r = (r shl 1) or (x and 1)
                x = x shr 1
            }
            r
        }
    }

    /** In-place forward DFT of [re]/[im] (both [size] long). Result overwrites the inputs. */
    fun transform(re: DoubleArray, im: DoubleArray) {
        require(re.size == size && im.size == size) {
            "buffers must be $size long, were ${re.size}/${im.size}"
        }
        for (i in 0 until size) {
            val j = reversed[i]
            // Swapping only when i < j handles each pair once; a second swap would undo it.
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= size) {
            val half = len shr 1
            // Stride into the full-size twiddle table. At len 2 the stride is size/2 and only
            // twiddle[0] = 1 is used.
            val step = size / len
            var start = 0
            while (start < size) {
                for (k in 0 until half) {
                    val wr = twiddleRe[k * step]
                    val wi = twiddleIm[k * step]
                    val i1 = start + k
                    val i2 = i1 + half
                    val vr = re[i2] * wr - im[i2] * wi
                    val vi = re[i2] * wi + im[i2] * wr
                    // i2 is written first while re[i1] and im[i1] still hold their pre-butterfly
                    // values.
                    re[i2] = re[i1] - vr
                    im[i2] = im[i1] - vi
                    re[i1] += vr
                    im[i1] += vi
                }
                start += len
            }
            len = len shl 1
        }
    }
}

/*
 * Turns a picked image into JPEG bytes small enough to upload. prepare reads the file once and
 * measures it without decoding pixels. It then decodes a power-of-two subsample, rotates it by its
 * EXIF orientation and caps the longer side at 1600px. Finally it searches scale and quality
 * settings until the bytes fit. Any failed stage throws IllegalStateException with a user-facing
 * message, and the result reports the final bitmap's dimensions.
 */
package hong.writerpro.com.jinduoduo.core

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

object ImageUploadPreparer {
    /**
     * Meeting this size ends the compression search at once. Results between it and
     * MAX_UPLOAD_BYTES are only kept as a fallback.
     */
    const val TARGET_UPLOAD_BYTES = 900_000
    const val MAX_UPLOAD_BYTES = 1_200_000
    const val MAX_IMAGE_DIMENSION_PX = 1600

    fun prepare(
        contentResolver: ContentResolver,
        uri: Uri,
    ): PreparedProofImage {
        // The bytes are held in memory and reused for the bounds pass, the decode and the EXIF
        // read, because the stream can be read only once.
        val originalBytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("无法读取所选图片")

        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, this only fills outWidth and outHeight. For data it cannot
        // decode they stay non-positive, which the check below rejects.
        BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size, bounds)
        val sourceWidth = bounds.outWidth
        val sourceHeight = bounds.outHeight
        check(sourceWidth > 0 && sourceHeight > 0) { "图片解析失败，请换一张后重试" }

        val sampledBitmap = decodeSampledBitmap(originalBytes, sourceWidth, sourceHeight)
        val orientedBitmap = rotateIfNeeded(
            sampledBitmap = sampledBitmap,
            exifOrientation = readExifOrientation(originalBytes),
        )
        val boundedBitmap = scaleToMaxDimension(orientedBitmap, MAX_IMAGE_DIMENSION_PX)
        val preparedBytes = compressBitmap(boundedBitmap)

        return PreparedProofImage(
            bytes = preparedBytes,
            mimeType = "image/jpeg",
            width = boundedBitmap.width,
            height = boundedBitmap.height,
        )
    }

    /**
     * Divides by 1024 twice, so MAX_UPLOAD_BYTES of 1,200,000 prints as 1.14MB.
     */
    fun formatSize(sizeBytes: Int): String = "%.2fMB".format(sizeBytes / 1024.0 / 1024.0)

    private fun decodeSampledBitmap(
        bytes: ByteArray,
        sourceWidth: Int,
        sourceHeight: Int,
    ): Bitmap {
        val sampleSize = calculateInSampleSize(sourceWidth, sourceHeight)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: error("图片解码失败，请重新选择")
    }

    // Halves the decode size until the longer side is at most 3200px.
    private fun calculateInSampleSize(
        sourceWidth: Int,
        sourceHeight: Int,
    ): Int {
        var sampleSize = 1
        var width = sourceWidth
        var height = sourceHeight
        // Example: 7000x5000 halves to 3500x2500, then to 1750x1250, so sampleSize is 4.
        while (max(width, height) > 3200) {
            sampleSize *= 2
            width /= 2
            height /= 2
        }
        return sampleSize.coerceAtLeast(1)
    }

    /**
     * Any EXIF read failure falls back to ORIENTATION_NORMAL, leaving the image unrotated instead
     * of failing the upload.
     */
    private fun readExifOrientation(bytes: ByteArray): Int =
        runCatching {
            val exif = ExifInterface(ByteArrayInputStream(bytes))
            exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    private fun rotateIfNeeded(
        sampledBitmap: Bitmap,
        exifOrientation: Int,
    ): Bitmap {
        // Only the three pure rotations are handled. Mirrored and transposed orientation values
        // fall through to 0 degrees.
        val degrees = when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees == 0f) return sampledBitmap
        val matrix = Matrix().apply { postRotate(degrees) }
        // For 90 and 270 degrees the new bitmap has width and height swapped, and these rotated
        // dimensions are the ones reported in PreparedProofImage.
        return Bitmap.createBitmap(
            sampledBitmap,
            0,
            0,
            sampledBitmap.width,
            sampledBitmap.height,
            matrix,
            true,
        )
    }

    private fun scaleToMaxDimension(
        bitmap: Bitmap,
        maxDimension: Int,
    ): Bitmap {
        if (max(bitmap.width, bitmap.height) <= maxDimension) return bitmap
        // Example: a 3200x2400 bitmap gives scale 0.5, which yields 1600x1200.
        val scale = maxDimension.toFloat() / max(bitmap.width, bitmap.height).toFloat()
        return scaleBy(bitmap, scale)
    }

    // Tries decreasing scales and JPEG qualities; returns the first result under the target size,
    // otherwise the smallest result that still fits under the hard limit.
    private fun compressBitmap(bitmap: Bitmap): ByteArray {
        var working = bitmap
        var bestBytes: ByteArray? = null

        // Each scale applies to the bounded input bitmap, not to the previous scaled copy. So 0.6
        // gives at most 960px on the longer side, and at most 4 x 5 = 20 encodes are tried.
        listOf(1f, 0.85f, 0.72f, 0.6f).forEach { scale ->
            working = if (scale == 1f) bitmap else scaleBy(bitmap, scale)
            listOf(88, 80, 72, 64, 56).forEach { quality ->
                val output = ByteArrayOutputStream()
                working.compress(Bitmap.CompressFormat.JPEG, quality, output)
                val compressed = output.toByteArray()
                // The first hit wins, so the largest scale and highest quality that meet the
                // target are used.
                if (compressed.size <= TARGET_UPLOAD_BYTES) {
                    return compressed
                }
                // Keeps the smallest result that fits under the hard limit; it is returned only if
                // no attempt reaches the target.
                if (compressed.size <= MAX_UPLOAD_BYTES) {
                    if (bestBytes == null || compressed.size < bestBytes!!.size) {
                        bestBytes = compressed
                    }
                }
            }
        }

        // Reached only when all 20 attempts exceed MAX_UPLOAD_BYTES.
        return bestBytes ?: error("图片压缩后仍超过 ${formatSize(MAX_UPLOAD_BYTES)}，请换一张更清晰的近景照片")
    }

    private fun scaleBy(
        bitmap: Bitmap,
        scale: Float,
    ): Bitmap {
        // Scales of 1 or more return the input unchanged, so this only shrinks. Each side is
        // rounded and kept at least 1px, giving createScaledBitmap valid sizes.
        if (scale >= 1f) return bitmap
        val targetWidth = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
        val targetHeight = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }
}

/*
 * Copies an image picked by content Uri into the app's cache directory and hands that file to an
 * upload call for a coupon. uploadImageForCoupon calls importPhoto, which checks the MIME type,
 * makes a cache file and streams the Uri's bytes into it with Okio. The resulting File, or null,
 * goes with the coupon id and callback to TMOkHttpFactory.applyImageForAssetToCoupon.
 */
package com.peldalio.fuelbookshared.khloud.api

import android.content.Context
import android.net.Uri
import com.peldalio.fuelbookshared.model.FuelbookApplicationType
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import okhttp3.Callback
import okio.BufferedSink
import okio.BufferedSource
import okio.Okio

class ImageFileHelper {

    companion object {
        // Unknown content types are treated as images.
        private fun isImage(context: Context, uri: Uri): Boolean {
            val type = context.contentResolver.getType(uri)
            return type?.startsWith("image/") ?: true
        }

        @Throws(IOException::class)
        private fun createImageFile(dir: File, fileName: String? = null): File {

            return if (fileName == null) {
                // "kk" is the hour of day from 1 to 24, so a 2 PM capture gives something like
                // IMG_20240101-140509.
                val imageFileName = "IMG_" + SimpleDateFormat("yyyyMMdd-kkmmss").format(Calendar.getInstance().time)
                // createTempFile inserts random characters between prefix and suffix, so two calls
                // in the same second still get distinct files.
                File.createTempFile(imageFileName, ".jpg", dir)
            } else {
                // Only builds the path; no file is created until the copy writes to it.
                File(dir, fileName)
            }
        }

        @Throws(IOException::class)
        private fun copyUriToFile(context: Context, uri: Uri, outputFile:File) {
            val inp: BufferedSource = Okio.buffer(Okio.source(context.contentResolver.openInputStream(uri)))
            inp.use {
                val out: BufferedSink = Okio.buffer(Okio.sink(outputFile))
                // Closing the sink flushes its buffer, so the file is complete only once use closes it.
                out.use { out.writeAll(inp) }
            }
        }

        private fun importPhoto(uri: Uri, context: Context): File? {
            if (!isImage(context, uri)) {
                return null
            }
            try {
                val outputFile = createImageFile(context.cacheDir)
                copyUriToFile(context, uri, outputFile)
                return outputFile

            } catch (e: IOException) {
                // The error is printed and swallowed, so callers see only a null result.
                e.printStackTrace()
            }
            return null
        }

        fun uploadImageForCoupon(fileUri: Uri,
                                 couponId: Long,
                                 context: Context,
                                 callback: Callback) {
            val okHttp = TMOkHttpFactory(context, null, null, FuelbookApplicationType.MANAGER)
            // Not an image or a failed copy both pass null here.
            okHttp.applyImageForAssetToCoupon(couponId, importPhoto(fileUri, context), callback)
        }
    }

}

/*
 * Builds CODE_128 barcode bitmaps and caches each one as a JPEG in the app cache directory, with
 * the file name taken from the barcode text. getBarcode runs on ioDispatcher and tries the cache
 * file first. On a miss it renders the ZXing bit matrix into a bitmap and hands it to onSuccess on
 * mainDispatcher, while a child coroutine writes the cache file. Both dispatchers can be injected
 * so tests can replace them.
 */
package it.alriro.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import it.alriro.utils.takeIfNotBlank
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BarcodeViewModel @JvmOverloads constructor(
    application: Application,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
) : AndroidViewModel(application) {

    private val cacheFilePrefix: String
        get() = "CF_"
    private val cacheFileExt: Bitmap.CompressFormat
        get() = Bitmap.CompressFormat.JPEG

    fun getBarcode(
        barcode: String,
        width: Int,
        height: Int,
        onSuccess: (Bitmap) -> Unit,
        onError: (Exception) -> Unit
    ) {
        viewModelScope.launch(ioDispatcher) {
            // Use the cached image when a non-empty cache file exists and decodes
            barcode.takeIfNotBlank()
                ?.let { getCacheFile(it) }
                ?.takeIf { it.exists() && it.length() > 0 }
                ?.let { generateBarcodeImageFromCache(it) }
                ?.let { bitmap ->
                    withContext(mainDispatcher) {
                        onSuccess(bitmap)
                    }
                    // A null from any step in the chain (blank text, missing or empty file, failed
                    // decode) falls through to regeneration, which then overwrites the file.
                    return@launch
                }

            // A blank barcode makes generateBarcodeImageFromString throw IllegalStateException,
            // and ZXing can throw WriterException; both reach onError here.
            try {
                val bitmap = generateBarcodeImageFromString(barcode, width, height)
                // The write runs as a child coroutine, so onSuccess does not wait for it. Its
                // failures are only logged and never reach onError.
                launch(ioDispatcher) {
                    runCatching { saveBitmapToCache(barcode, bitmap) }
                        .onFailure { Log.e(TAG, "Error saving bitmap to cache", it) }
                }

                withContext(mainDispatcher) {
                    onSuccess(bitmap)
                }
            } catch (e: Exception) {
                withContext(mainDispatcher) {
                    onError(e)
                }
            }
        }
    }

    private fun generateBarcodeImageFromCache(cacheFile: File): Bitmap? {
        return runCatching {
            BitmapFactory.decodeFile(cacheFile.absolutePath)
        }.onFailure {
            Log.e(TAG, "Error creating barcode from cache", it)
            // This runs only when decoding throws. Deleting the unreadable file lets the next call
            // regenerate it.
            cacheFile.delete().also { result ->
                if (!result) Log.e(TAG, "Error deleting cache file (${cacheFile.absolutePath})")
            }
        }.getOrNull()
    }

    private fun getCacheFile(barcode: String): File {
        // The format enum's name supplies the extension, so barcode "123" maps to
        // cacheDir/CF_123.JPEG.
        return File(getApplication<Application>().cacheDir, "$cacheFilePrefix$barcode.$cacheFileExt")
    }

    @Throws(WriterException::class)
    private fun generateBarcodeImageFromString(barcode: String, width: Int, height: Int): Bitmap {
        val writer = MultiFormatWriter()
        val bitMatrix = barcode.takeIfNotBlank()
            ?.let { writer.encode(it, BarcodeFormat.CODE_128, width, height) }
            ?: throw IllegalStateException("Error creating barcode")
        return runCatching {
            // RGB_565 has no alpha channel, which is enough for a pure black and white image.
            Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).apply {
                for (x in 0 until width) {
                    for (y in 0 until height) {
                        // True matrix cells become black and false cells white, one setPixel call
                        // per pixel.
                        setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
            }
        }.onFailure { Log.e(TAG, "Error creating barcode from string", it) }
            .getOrNull() ?: throw IllegalStateException("Error creating barcode")
    }

    private fun saveBitmapToCache(barcode: String, bitmap: Bitmap) {
        // The use block closes the stream and yields compress's boolean, which also checks.
        // Quality 100 is the highest JPEG setting.
        FileOutputStream(getCacheFile(barcode)).use { outputStream ->
            bitmap.compress(cacheFileExt, 100, outputStream)
        }.also {
            if (!it) Log.e(TAG, "Error saving bitmap to cache (${getCacheFile(barcode).absolutePath})")
        }
    }

    companion object {
        private const val TAG = "BarcodeViewModel"
    }
}

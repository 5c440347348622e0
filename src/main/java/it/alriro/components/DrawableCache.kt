/*
 * Builds drawables lazily per string key with a caller-supplied generator and keeps them in the
 * LruCache passed in; provideCache creates such a cache sized from the maximum heap.
 */
package it.alriro.components

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.collection.LruCache

class DrawableCache(private val context: Context, private val lruCache: LruCache<String, Drawable>) {

    internal fun getOrGenerate(cacheKey: String, drawableGenerator: (Context) -> Drawable?): Drawable? {
        var drawable = lruCache[cacheKey]

        // A null result is not stored, so the generator runs again on the next request for that
        // key.
        if (drawable == null) {
            drawable = drawableGenerator(context)
            if (drawable != null) {
                lruCache.put(cacheKey, drawable)
            }
        }

        return drawable
    }

    companion object {
        fun provideCache(): LruCache<String, Drawable> {
            // This is one eighth of the max heap in KiB; for example, a 256 MiB heap gives
            // 268435456 / 1024 / 8 = 32768.
            val cacheSize = (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
            return LruCache(cacheSize)
        }
    }
}

/*
 * A Picasso transformation that crops a bitmap to its centred square and paints that square as a
 * circle on a new bitmap.
 */
package nz.org.calmetix.myworldvision.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops an image to a circle, centred on the image.
 */
class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // For example, a 300×200 image gives size 200, x 50 and y 0.
        val size = Math.min(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        // A null config falls back to ARGB_8888.
        val config = source.config ?: Bitmap.Config.ARGB_8888

        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // When the crop covers the whole image, createBitmap may return the source itself, so the
        // source is recycled only if a copy was made.
        if (squaredBitmap != source) {
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(size, size, config)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true

        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        squaredBitmap.recycle()
        return bitmap
    }

    /**
     * Picasso uses this key to tell transformed images apart in its cache.
     */
    override fun key() = "circle_transform"
}

package nz.org.calmetix.myworldvision.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Convert image to round rect bitmap.
 */
class RoundRectTransform(var mRadius: Float) : Transformation {
    /**
     * Convert image to round rect bitmap.
     *
     * @param source Bitmap
     * @return Returns round rect bitmap.
     */
    override fun transform(source: Bitmap): Bitmap {
        // The smaller side is used only for the default corner radius.
        val size = Math.min(source.width, source.height)

        val squaredBitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height)
        if (squaredBitmap != source) {
            // Recycled only when a new bitmap came back. When createBitmap returned source itself,
            // it is recycled at the end instead.
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(source.width, source.height, source.config)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true

        // If mRadius is not set, it calculates 1/5 of image radius.
        val r = if (mRadius > 0) mRadius else size / 10.toFloat()
        // With mRadius 0 on a 200×300 image, r = 200 / 10 = 20 px.
        val firstRect = RectF(0F, 0F, source.width.toFloat(), source.height.toFloat())
        canvas.drawRoundRect(firstRect, r, r, paint)
        // Picasso expects the input to be recycled when a new bitmap is returned.
        squaredBitmap.recycle()
        return bitmap
    }

    /**
     * Picasso uses this in its cache key, so it varies with mRadius.
     */
    override fun key() = "round_rect_transform($mRadius)"
}

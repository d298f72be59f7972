package nz.org.calmetix.myworldvision.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Button
import java.util.Calendar
import nz.org.calmetix.myworldvision.AppApplication

/**
 * Activity view with Button.
 *
 * @param context
 * @param attrs
 * @param defStyleAttr
 */
class ActivityButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : Button(context, attrs, defStyleAttr) {
    private val DEFAULT_DOT_COUNT = 4

    private var mDotCount = DEFAULT_DOT_COUNT
    private var mDotAlpha = 0.25f
    private var mDotColor = -0x1
    private var mDotRadius = 14f
    private var mDotScale = 1.4f

    private var mFrameIdx = 0
    private var mPrevTime = 0L
    private var mIsLoading = false

    private var mPaint = Paint()

    /**
     * Initialize view.
     */
    private fun initView() {
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.FILL
    }

    /**
     * Implement onDraw event.
     *
     * @param canvas [Canvas]
     */
    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) {
            return
        }

        val cal = Calendar.getInstance()
        val t = cal.timeInMillis

        // Resetting mPrevTime to 0 makes the first loading frame draw at once. A loading pass
        // within 60 ms of the previous frame draws nothing.
        if (!mIsLoading) {
            // Draw default button string to the Canvas.
            super.onDraw(canvas)
            mPrevTime = 0L
        } else if (t - mPrevTime > 60) {
            val diameter = mDotRadius * 2f
            // With the defaults, the first x is (width − 42·4) / 2 = (width − 168) / 2, and each
            // next dot is 4 × 14 = 56 px further right.
            var cx = (width - (3 * mDotRadius).toInt() * mDotCount) / 2f
            val cy = height / 2f

            // Size ratio of a dot for each animation frame.
            val ratios = arrayOf(1f, 1.1f, 1.2f, 1.3f, 1.4f, 1.4f, 1.3f, 1.2f, 1.1f, 1f, 1f, 1f, 1f,
                1f, 1f, 1f, 1f, 1f)
            val frames = ratios.size
            for (i in 0 until mDotCount) {
                // Each dot runs 2 frames apart in the 18-frame cycle, so the dots pulse as a wave.
                val idx = (frames - mFrameIdx + i * 2) % frames
                val ratio = ratios[idx]

                // Get color with alpha value.
                val alphaVal = (0xFF * ratios[idx] / mDotScale).toInt()
                // Alpha follows size: ratio 1 gives 255 / 1.4 = 182, and ratio 1.4 gives 255.
                mPaint.color = Color.argb(alphaVal,
                    Color.red(mDotColor), Color.green(mDotColor), Color.blue(mDotColor))
                canvas.drawCircle(cx, cy, mDotRadius * ratio, mPaint)
                cx += diameter * 2
            }

            // The loop keeps itself going only while loading. After stop, the next draw shows the
            // plain button.
            postInvalidateDelayed(60L)
            mFrameIdx = (mFrameIdx + 1) % frames
            mPrevTime = t
        }
    }

    /**
     * Override onTouchEvent event.
     *
     * @param event [MotionEvent]
     * @return True if the event was handled.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Touches are consumed so no click reaches the button while loading.
        return if (mIsLoading) {
            // To disable click event, it should just returns true.
            true
        } else super.onTouchEvent(event)
    }

    /**
     * Start animation on UiThread.
     */
    fun startAnimation() {
        AppApplication.postAction {
            synchronized(this) {
                this.isClickable = false
                this.mIsLoading = true
                // Each start begins the wave at the same phase.
                this.mFrameIdx = 0
                invalidate()
            }
        }
    }

    /**
     * Stop animation on UiThread.
     */
    fun stopAnimation() {
        AppApplication.postAction {
            synchronized(this) {
                this.isClickable = true
                this.mIsLoading = false
                invalidate()
            }
        }
    }

    init {
        initView()
    }
}

/*
 * Draws a row of dots centred in the view and, while loading, pulses each dot's radius through the
 * mDotRatios table one frame at a time. Attaching to a window starts the animation and detaching
 * stops it; onDraw keeps it running by calling postInvalidateDelayed and advancing mFrameIdx, so
 * no separate timer is needed. Colour, count and radius come from layout attributes read once in
 * init. onMeasure and the drawing code both size the view for dots at mDotScale, the largest ratio
 * in the table, so a fully pulsed dot still fits.
 */
package nz.org.calmetix.myworldvision.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.Calendar
import nz.org.calmetix.myworldvision.R

/**
 * Loading-indicator view.
 *
 * @param context
 * @param attrs
 * @param defStyleAttr
 */
class ActivityIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * As an ARGB int, -0x1 is opaque white.
     */
    private val DEFAULT_DOT_COLOR = -0x1
    private val DEFAULT_DOT_COUNT = 4
    private val DEFAULT_DOT_RADIUS = 14f
    /**
     * Matches the largest value in the ratio table; it sets both spacing and minimum size.
     */
    private val DEFAULT_DOT_SCALE = 1.4f

    private var mDotColor = DEFAULT_DOT_COLOR
    private var mDotCount = DEFAULT_DOT_COUNT
    private var mDotRadius = DEFAULT_DOT_RADIUS
    private var mDotScale = DEFAULT_DOT_SCALE
    private var mDotAlpha = 0.25f

    /**
     * One size ratio per animation frame, 18 in all; set in initView, and onDraw relies on it
     * being non-null.
     */
    private var mDotRatios : Array<Float>? = null

    private var mFrameIdx = 0
    private var mPrevTime = 0L
    private var mIsLoading = false

    private var mPaint = Paint()

    /**
     * Initialize view.
     */
    private fun initView(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) {
        // With a null context the styled attributes are skipped and every default applies.
        val styled = context?.obtainStyledAttributes(
            attrs, R.styleable.ActivityIndicator, defStyleAttr, 0
        )

        // Initialize with attributes from layout.
        mDotColor = styled?.getInt(R.styleable.ActivityIndicator_color, DEFAULT_DOT_COLOR) ?: DEFAULT_DOT_COLOR
        mDotCount = styled?.getInt(R.styleable.ActivityIndicator_count, DEFAULT_DOT_COUNT) ?: DEFAULT_DOT_COUNT
        mDotRadius = styled?.getDimension(R.styleable.ActivityIndicator_radius, DEFAULT_DOT_RADIUS) ?: DEFAULT_DOT_RADIUS
        // The typed array must be recycled after reading and not used afterwards.
        styled?.recycle()

        mDotRatios = arrayOf(1f, 1.1f, 1.2f, 1.3f, 1.4f, 1.4f, 1.3f, 1.2f, 1.1f, 1f, 1f, 1f, 1f,
            1f, 1f, 1f, 1f, 1f)

        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.FILL
    }

    /**
     * Implement onAttachedToWindow event.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    /**
     * Implement onDetachedFromWindow event.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing mIsLoading ends the postInvalidateDelayed loop in onDraw.
        stopAnimation()
    }

    /**
     * Draws the dots.
     *
     * @param cx     X position of the first dot.
     * @param cy     Y position of the dots.
     * @param canvas [Canvas]
     */
    private fun drawDots(cx: Float, cy: Float, canvas: Canvas) {
        var x = cx
        for (i in 0 until mDotCount) {
            val radius = mDotRadius
            mPaint.color = mDotColor
            canvas.drawCircle(x, cy, radius, mPaint)
            // Spaces dot centres three radii apart at the base radius.
            x += mDotRadius * 3
        }
    }

    private fun getRatio(index: Int) : Float {
        // When idle, every dot is drawn at its base radius.
        if (!mIsLoading) {
            return 1f
        }

        var ratio = 1f
        mDotRatios?.get(index)?.let { ratio = it }
        return ratio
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

        val frames = mDotRatios!!.size
        val ct = Calendar.getInstance().timeInMillis
        if (mIsLoading) {
            // A draw less than 60 ms after the last frame returns without drawing or rescheduling.
            if (ct - mPrevTime < 60)
                return
        }

        val cy = height / 2f
        // Centres the row. Radius 14, scale 1.4, four dots: minimum width 156. In a 200-wide view
        // the first centre is 22 + 19.6 = 41.6, and each next centre is 39.2 further.
        var cx = (width - getMinWidth()) / 2f + mDotRadius * mDotScale
        for (i in 0 until mDotCount) {
            // Each dot is two frames ahead of the previous one. With 18 frames and mFrameIdx 3,
            // dot 1 uses (18 - 3 + 2) % 18 = 17. Peaks therefore travel left to right.
            val idx = (frames - mFrameIdx + i * 2) % frames
            val ratio = getRatio(idx)

            // Alpha is forced to 0xFF, so any alpha in mDotColor is ignored.
            mPaint.color = Color.argb(0xFF,
                Color.red(mDotColor), Color.green(mDotColor), Color.blue(mDotColor))
            canvas.drawCircle(cx, cy, mDotRadius * ratio, mPaint)
            cx += mDotRadius * mDotScale * 2
        }

        if (mIsLoading) {
            postInvalidateDelayed(60L)
            mFrameIdx = (mFrameIdx + 1) % frames
            mPrevTime = ct
        } else {
            // Zero lets the first frame after a restart draw at once.
            mPrevTime = 0L
        }
    }

    /**
     * Implement onMeasure event.
     *
     * @param widthMeasureSpec  Width measure spec.
     * @param heightMeasureSpec Height measure spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val minW = getMinWidth()
        val minH = getMinHeight()

        val widthSize: Int
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        if (widthMode == MeasureSpec.EXACTLY) {
            // In exact mode the size is never below the dot minimum, and padding is not added.
            widthSize = Math.max(minW, MeasureSpec.getSize(widthMeasureSpec))
        } else {
            widthSize = minW + paddingLeft + paddingRight
        }

        val heightSize: Int
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        if (heightMode == MeasureSpec.EXACTLY) {
            heightSize = Math.max(minH, MeasureSpec.getSize(heightMeasureSpec))
        } else {
            heightSize = minH + paddingTop + paddingBottom
        }

        setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * Gets the minimum width size of view.
     *
     * @return Returns the minimum width size.
     */
    private fun getMinWidth() : Int {
        // Room for mDotCount dots, each 2 × radius × scale wide.
        return (mDotRadius * 2 * mDotScale * mDotCount).toInt()
    }

    /**
     * Gets the minimum height size of view.
     *
     * @return Returns the minimum height size.
     */
    private fun getMinHeight() : Int {
        return (mDotRadius * 2 * mDotScale).toInt()
    }

    /**
     * Set the indicator color (dot color).
     *
     * @param color
     */
    fun setIndicatorColor(color: Int) {
        mDotColor = color
        invalidate()
    }

    /**
     * Set the radius size of indicator.
     *
     * @param radius
     */
    fun setIndicatorRadius(radius: Float) {
        mDotRadius = radius
        // The radius changes the minimum size, so layout is requested, not just a redraw.
        requestLayout()
    }

    /**
     * Start animation.
     */
    fun startAnimation() {
        synchronized(this) {
            mIsLoading = true
            // Each start begins the pulse from frame 0.
            mFrameIdx = 0
            invalidate()
        }
    }

    /**
     * Stop animation.
     */
    fun stopAnimation() {
        synchronized(this) {
            mIsLoading = false
            // The redraw shows static dots and resets mPrevTime.
            invalidate()
        }
    }

    init {
        // Initialize view.
        initView(context, attrs, defStyleAttr)
    }
}

// Stand-in for romandanylyk's PageIndicatorView (com.rd.PageIndicatorView): a row of dots, one per
// page, the selected one drawn darker. Layout attribute: piv_viewPager, the id of a ViewPager whose
// page count and selected page it follows.
package com.rd

import android.content.Context
import android.content.res.TypedArray
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class PageIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The radius, the spacing and both colours are fixed here, while the library reads them from
     * layout attributes such as piv_radius, piv_padding, piv_selectedColor and
     * piv_unselectedColor.
     */
    private val radius = 4 * resources.displayMetrics.density
    private val padding = 8 * resources.displayMetrics.density
    private val selectedColor = Color.parseColor("#424242")
    private val unselectedColor = Color.parseColor("#BDBDBD")
    private var selection = 0
    private var viewPagerId = View.NO_ID
    private var viewPager: ViewPager? = null
    private var adapter: PagerAdapter? = null

    var count = 0
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            setSelection(position)
        }
    }

    private val adapterObserver = object : DataSetObserver() {
        override fun onChanged() {
            count = adapter?.count ?: 0
        }
    }

    private val adapterListener = ViewPager.OnAdapterChangeListener { pager, _, _ -> follow(pager) }

    init {
        // Only piv_viewPager is read in this stub; other attributes such as piv_count are ignored,
        // unlike the library, which honours them.
        viewPagerId = attr(attrs, "piv_viewPager") { it.getResourceId(0, View.NO_ID) } ?: viewPagerId
    }

    /**
     * The change is drawn at once with no animation, unlike the library, which animates the move
     * by its piv_animationType.
     */
    fun setSelection(position: Int) {
        selection = position
        invalidate()
    }

    /**
     * Reads one attribute of the layout. Its id is looked up by name: the ids in
     * com.rd.pageindicatorview.R come from another build and are not the ones aapt gives the app.
     */
    private fun <T> attr(attrs: AttributeSet?, name: String, read: (TypedArray) -> T): T? {
        val id = resources.getIdentifier(name, "attr", context.packageName)
        if (attrs == null || id == 0) {
            return null
        }
        val array = context.obtainStyledAttributes(attrs, intArrayOf(id))
        try {
            return if (array.hasValue(0)) read(array) else null
        } finally {
            array.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val pager = if (viewPagerId != View.NO_ID) rootView.findViewById<View>(viewPagerId) as? ViewPager else null
        if (pager != null) {
            viewPager = pager
            pager.addOnPageChangeListener(pageListener)
            pager.addOnAdapterChangeListener(adapterListener)
            follow(pager)
        }
    }

    override fun onDetachedFromWindow() {
        viewPager?.removeOnPageChangeListener(pageListener)
        viewPager?.removeOnAdapterChangeListener(adapterListener)
        adapter?.unregisterDataSetObserver(adapterObserver)
        viewPager = null
        adapter = null
        super.onDetachedFromWindow()
    }

    private fun follow(pager: ViewPager) {
        adapter?.unregisterDataSetObserver(adapterObserver)
        adapter = pager.adapter
        adapter?.registerDataSetObserver(adapterObserver)
        count = adapter?.count ?: 0
        setSelection(pager.currentItem)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val diameter = 2 * radius
        val width = paddingLeft + paddingRight + count * diameter + Math.max(count - 1, 0) * padding
        val height = paddingTop + paddingBottom + diameter
        setMeasuredDimension(resolveSize(Math.ceil(width.toDouble()).toInt(), widthMeasureSpec),
                resolveSize(Math.ceil(height.toDouble()).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = paddingTop + radius
        for (i in 0 until count) {
            paint.color = if (i == selection) selectedColor else unselectedColor
            canvas.drawCircle(paddingLeft + radius + i * (2 * radius + padding), y, radius, paint)
        }
    }
}

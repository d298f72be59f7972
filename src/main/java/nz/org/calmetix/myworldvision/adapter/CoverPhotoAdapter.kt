/*
 * Pages through cover images, given as strings passed to Picasso's load, building one page view
 * per position when the pager asks for it. setData replaces the list and addData appends to it,
 * and because getItemPosition answers POSITION_NONE for every page, each change makes the pager
 * rebuild the pages it holds. getData returns a page's string with its position checked.
 */
package nz.org.calmetix.myworldvision.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso

import nz.org.calmetix.myworldvision.R

class CoverPhotoAdapter(context: Context) : PagerAdapter() {

    private var mContext: Context? = null
    private val mData: MutableList<String> = ArrayList<String>()

    init {
        mContext = context
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as the key, so the test is whether the view
        // equals that key.
        return view.equals(obj)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var inflator = LayoutInflater.from(mContext)
        var view: View = inflator.inflate(R.layout.view_cover_photo, container, false)
        var imageView = view.findViewById(R.id.img_cover) as ImageView

        // Load image
        var imgString = mData[position]
        // An empty string leaves the image view blank and makes no Picasso call.
        if (TextUtils.isEmpty(imgString) == false) {
            // Large images are scaled down to fit inside 1024 by 1024 keeping their aspect ratio,
            // and smaller ones are not enlarged: 2048 by 1536 becomes 1024 by 768, while 800 by
            // 600 stays as it is.
            Picasso.with(view.context)
                    .load(imgString)
                    .resize(1024, 1024)
                    .centerInside()
                    .onlyScaleDown()
                    .into(imageView)
        }
        // The pager expects instantiateItem to add the page to the container itself; destroyItem
        // removes it again.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun getCount(): Int {
        return mData.size
    }

    /**
     * Every page is made again after setData or addData, so none keeps an old image.
     */
    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    fun setData(data: List<String>?) {
        mData.clear()
        data?.let {
            mData.addAll(it)
        }
        notifyDataSetChanged()
    }

    fun addData(data: String?) {
        // A null string is ignored, with no redraw.
        data?.let {
            mData.add(it)
            notifyDataSetChanged()
        }
    }

    fun getData(position: Int?): String? {
        position ?: return null
        // Null or out-of-range positions, such as -1 or the list size, give null instead of
        // throwing.
        if (position < 0 || position >= mData.size) {
            return null;
        }
        return mData[position]
    }
}

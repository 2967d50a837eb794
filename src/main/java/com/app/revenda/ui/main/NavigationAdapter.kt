/*
 * Supplies menu items to a list widget, showing each ItemMenu's dsNome as a row title. Assigning
 * items refreshes the widget, and getView reuses recycled rows through a holder kept in each row's
 * tag, so the title view is looked up once per inflated row.
 */
package com.app.revenda.ui.main

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.app.revenda.R
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.utils.extensions.find

class NavigationAdapter(private val context: Context) : BaseAdapter() {

    var items: List<ItemMenu> = mutableListOf()
        set(value) {
            field = value
            // Makes the attached list re-query the count and the rows after each assignment.
            notifyDataSetChanged()
        }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, view: View?, parent: ViewGroup): View? {
        val item = items[position]
        val holder: ItemViewHolder
        var convertView = view
        if (convertView != null) {
            holder = convertView.tag as ItemViewHolder
        } else {
            // The context must be an Activity, or this cast throws whenever a new row has to be
            // inflated.
            val inflater = (context as Activity).layoutInflater
            convertView = inflater.inflate(R.layout.navigation_item, parent, false)
            holder = ItemViewHolder(convertView)
            convertView.tag = holder
        }
        holder.tvTitle!!.text = item.dsNome
        return convertView
    }

    class ItemViewHolder(view: View) {
        var tvTitle: TextView? = view.find(R.id.menu_title)
        var iconView: ImageView? = null
    }

}

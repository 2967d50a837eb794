/*
 * Backs a grid of guess strings held in a mutable list. getView binds each string to a row
 * inflated from item_grid_palpites. Every change made through the setter, addItem, delItem or
 * clearItens refreshes the grid and then fires onUpdatePalpites. Tapping either the text or the
 * delete icon of a row removes that row.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.app.revenda.R
import com.app.revenda.utils.TextViewUtils
import com.app.revenda.utils.extensions.find

class PalpitesAdapter(private val mContext: Context) : BaseAdapter() {

    /**
     * Optional listener that runs after each list change, once the grid has already been told to
     * redraw.
     */
    var onUpdatePalpites: (() -> Unit)? = null

    var palpites: MutableList<String> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
            onUpdatePalpites?.invoke()
        }

    override fun getCount(): Int {
        return palpites.size
    }

    override fun getItem(position: Int): String {
        return palpites[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun addItem(item: String) {
        palpites.add(palpites.size, item)
        notifyDataSetChanged()
        onUpdatePalpites?.invoke()
    }

    /**
     * A position outside 0 until size makes removeAt throw. The exception is logged, and the list,
     * the view and the listener are left untouched.
     */
    fun delItem(position: Int) {
        try {
            palpites.removeAt(position)
            notifyDataSetChanged()
            onUpdatePalpites?.invoke()
        } catch (ex: Exception) {
            Log.d("PalpitesAdapter", ex.message!!)
        }
    }

    fun clearItens() {
        palpites.clear()
        notifyDataSetChanged()
        onUpdatePalpites?.invoke()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ItemViewHolder

        // A recycled row already carries its holder in tag, so the child lookups run only once per
        // inflated row.
        if (convertView != null) {
            holder=convertView.tag as ItemViewHolder
        }else{
            // The cast requires mContext to be an Activity, because rows are inflated through its
            // layoutInflater.
            convertView = (mContext as Activity).layoutInflater.inflate(R.layout.item_grid_palpites, parent, false)

            holder= ItemViewHolder(convertView!!)
            convertView.tag = holder
        }

        holder.tvPalpite.text = palpites[position]

        TextViewUtils.breakLineOnTextViewCreated(holder.tvPalpite)

        // The listeners capture this bind's position. Every change calls notifyDataSetChanged, so
        // rows are rebound and the captured index follows the current list.
        holder.tvPalpite.setOnClickListener {
            delItem(position)
        }

        holder.btDeletePalpite.setOnClickListener {
            delItem(position)
        }

        return convertView
    }

    class ItemViewHolder(view: View) {
        var tvPalpite: TextView = view.find(R.id.tv_palpite)
        var btDeletePalpite: ImageView = view.find(R.id.bt_deletar)
    }
}

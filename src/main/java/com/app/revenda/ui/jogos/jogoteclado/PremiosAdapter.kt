/*
 * Shows prize strings in the same grid row layout as the guesses, tinted with the blue_box colour.
 * Changes made through the setter, addItem or clearItens only refresh the view and fire no
 * listener. onUpdatePremios runs only from delItem, which a tap on a row's text or delete icon
 * triggers, and it receives the index that was removed. As with the guess grid, mContext must be
 * an Activity for inflation to work.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.Activity
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.app.revenda.R
import com.app.revenda.utils.TextViewUtils
import com.app.revenda.utils.extensions.find

class PremiosAdapter(private val mContext: Context) : BaseAdapter() {

    /**
     * Receives the index that was just removed. For example, deleting the second of three prizes
     * passes 1, while the list now holds two items.
     */
    var onUpdatePremios: ((Int) -> Unit)? = null

    var premios: MutableList<String> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getCount(): Int {
        return premios.size
    }

    override fun getItem(position: Int): String {
        return premios[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun addItem(item: String) {
        premios.add(premios.size, item)
        notifyDataSetChanged()
    }

    /**
     * An invalid position makes removeAt throw before the view refresh and the callback run, so
     * nothing happens apart from the log line.
     */
    fun delItem(position: Int) {
        try {
            premios.removeAt(position)
            notifyDataSetChanged()
            onUpdatePremios?.invoke(position)
        } catch (ex: Exception) {
            Log.d("PalpitesAdapter", ex.message!!)
        }
    }

    fun clearItens() {
        premios.clear()
        notifyDataSetChanged()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ItemViewHolder

        // Reuses the holder stored in tag for recycled rows, and inflates and tags a new row only
        // when none is given.
        if (convertView != null) {
            holder=convertView.tag as ItemViewHolder
        }else{
            convertView = (mContext as Activity).layoutInflater.inflate(R.layout.item_grid_palpites, parent, false)

            holder= ItemViewHolder(convertView!!)
            convertView.tag = holder
        }

        holder.tvPalpite.text = premios[position]

        TextViewUtils.breakLineOnTextViewCreated(holder.tvPalpite)

        holder.tvPalpite.setOnClickListener {
            delItem(position)
        }

        // The tint is set on every bind, so a reused row shows the blue colour whatever it showed
        // before.
        holder.llBackground.backgroundTintList = ResourcesCompat.getColorStateList(mContext.resources, R.color.blue_box, null)

        holder.btDeletePalpite.setOnClickListener {
            delItem(position)
        }

        return convertView
    }

    class ItemViewHolder(view: View) {
        var tvPalpite: TextView = view.find(R.id.tv_palpite)
        var llBackground: LinearLayout = view.find(R.id.ll_background)
        var btDeletePalpite: ImageView = view.find(R.id.bt_deletar)
    }
}

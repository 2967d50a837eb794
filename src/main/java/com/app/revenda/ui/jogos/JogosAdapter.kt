/*
 * Binds menu items to recycled button rows and reports a tap as the tapped item's id. Reassigning
 * items refreshes the list, and a holder kept in each view's tag lets rows be reused.
 */
package com.app.revenda.ui.jogos

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import com.app.revenda.R
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.utils.extensions.find

class JogosAdapter(private val context: Context) : BaseAdapter() {

    class ItemViewHolder(view: View) {
        val btnOpcao: Button = view.find(R.id.btn_item)
        val background: LinearLayout = view.find(R.id.background)
    }

    /**
     * The setter notifies observers, so assigning a new list redraws every row.
     */
    var items: List<ItemMenu> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onClickSelecionaJogo: ((Int) -> Unit)? = null


    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): ItemMenu {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ItemViewHolder

        if (convertView != null) {
            view = convertView
            // Views this adapter created always carry the holder set below, so the cast holds for
            // them.
            holder = view.tag as ItemViewHolder
        } else {
            // The context must be an Activity or this cast throws.
            val inflater = (context as Activity).layoutInflater
            view = inflater.inflate(R.layout.item_button, parent, false)
            holder = ItemViewHolder(view)
            view.tag = holder
        }
        holder.btnOpcao.text = items[position].dsNome

        // Rebound on every bind so a recycled row uses its current position; the id is read from
        // items at tap time.
        holder.btnOpcao.setOnClickListener {
            onClickSelecionaJogo?.invoke(items[position].id)
        }

        return view
    }
}

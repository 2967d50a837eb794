/*
 * Lists prize values, stored as digit strings, for the player to pick from. Each row shows the
 * value passed through PremioFormatHelper.formatPremio, and tapping the text hands the parsed
 * number to onSelectPremio. Rows cannot be removed here: the delete icon of the shared row layout
 * is hidden and there is no delItem. The setter, addItem and clearItens refresh the grid and then
 * fire onUpdatePalpites.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.Activity
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.app.revenda.R
import com.app.revenda.utils.PremioFormatHelper
import com.app.revenda.utils.TextViewUtils
import com.app.revenda.utils.extensions.find

class PremiosSelecionaveisAdapter(private val mContext: Context) : BaseAdapter() {

    /**
     * Gets the prize value, not its position. For premios of ["5", "10"], tapping the second row
     * passes 10.
     */
    var onSelectPremio: ((Int) -> Unit)? = null
    var onUpdatePalpites: (() -> Unit)? = null

    var premios: MutableList<String> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
            onUpdatePalpites?.invoke()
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
        onUpdatePalpites?.invoke()
    }

    fun selectPremio(premio: Int) {
        onSelectPremio?.invoke(premio)
    }

    fun clearItens() {
        premios.clear()
        notifyDataSetChanged()
        onUpdatePalpites?.invoke()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ItemViewHolder

        if (convertView != null) {
            holder=convertView.tag as ItemViewHolder
        }else{
            // The cast requires mContext to be an Activity.
            convertView = (mContext as Activity).layoutInflater.inflate(R.layout.item_grid_palpites, parent, false)

            holder= ItemViewHolder(convertView!!)
            convertView.tag = holder
        }

        // Each entry must parse as an Int. A non-numeric string makes toInt throw
        // NumberFormatException during binding.
        holder.tvPalpite.text = PremioFormatHelper.formatPremio(premios[position].toInt())

        TextViewUtils.breakLineOnTextViewCreated(holder.tvPalpite)

        holder.tvPalpite.setOnClickListener {
            selectPremio(premios[position].toInt())
        }

        // The orange tint sets these selectable rows apart from the blue ones of the removable
        // prize grid.
        holder.llBackground.backgroundTintList = ResourcesCompat.getColorStateList(mContext.resources, R.color.bt_orange, null)

        // This is set on every bind rather than once, so the icon stays hidden whichever row is
        // recycled. No click listener is attached to it here.
        holder.btDeletePalpite.visibility = View.GONE

        return convertView
    }

    class ItemViewHolder(view: View) {
        var tvPalpite: TextView = view.find(R.id.tv_palpite)
        var llBackground: LinearLayout = view.find(R.id.ll_background)
        var btDeletePalpite: ImageView = view.find(R.id.bt_deletar)
    }
}

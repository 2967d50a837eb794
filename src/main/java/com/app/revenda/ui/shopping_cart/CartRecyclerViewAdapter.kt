/*
 * Shows each ticket (bilhete) of an ApostaUnico bet as a collapsible list row, and each bilhete's
 * guesses (palpites) as child views that are rebuilt on every bind. The host registers callbacks
 * through chained setters: edit and repeat clicks are passed to it, and deletions change the
 * shared ApostaUnico model before the list is notified and updateListener runs. Both the ticket
 * rows and the palpite views read from aposta and bilhetes, so changes made to the model show up
 * in later binds.
 */
package com.app.revenda.ui.shopping_cart

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import com.app.revenda.R
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.utils.TextViewUtils
import com.app.revenda.utils.extensions.find
import com.app.revenda.utils.extensions.formatDecimal
import com.github.aakira.expandablelayout.ExpandableLayoutListener
import com.github.aakira.expandablelayout.ExpandableRelativeLayout

class CartRecyclerViewAdapter(val context: Context, apostaUnico: ApostaUnico) : RecyclerView.Adapter<CartRecyclerViewAdapter.ViewHolder>() {
    var parent: ViewGroup? = null
    var view: View? = null
    var apostaUnico: ApostaUnico = apostaUnico
    var aposta = apostaUnico
    /**
     * Reads the same ticket list the model exposes at construction; getItemCount and binding index
     * into it, while removals go through aposta.
     */
    var bilhetes: MutableList<ApostaUnico.BilheteUnico> = aposta.bilhetes
    private val FRAGMENT_STACK_KEY = "Fragments_stack"
    /**
     * Computed once from the initial tickets: index 0 maps to false and every later index to true,
     * so three tickets give [false, true, true].
     */
    val expandState = aposta.bilhetes.mapIndexed { i, bilhete -> i!=0  }
    var editListener: ((ApostaUnico.PalpiteUnico, ApostaUnico.BilheteUnico) -> Unit)? = null
    var repeatListener: ((ApostaUnico.PalpiteUnico?, ApostaUnico.BilheteUnico) -> Unit)? = null
    var updateListener: (() -> Unit)? = null

    /**
     * Each setter returns the adapter so registrations can be chained, for example
     * setOnEditListener {…}.setOnRepeatListener {…}.
     */
    fun setOnUpdateListener(onUpdateListener: () -> Unit): CartRecyclerViewAdapter {
        this.updateListener = onUpdateListener
        return this
    }

    fun setOnEditListener(onEditListener: (ApostaUnico.PalpiteUnico, ApostaUnico.BilheteUnico) -> Unit): CartRecyclerViewAdapter {
        this.editListener = onEditListener
        return this
    }

    fun setOnRepeatListener(onRepeatListener: (ApostaUnico.PalpiteUnico?, ApostaUnico.BilheteUnico) -> Unit): CartRecyclerViewAdapter {
        this.repeatListener = onRepeatListener
        return this
    }

    override fun getItemCount(): Int {
        return bilhetes.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CartRecyclerViewAdapter.ViewHolder {
        this.parent = parent
        val view: View = LayoutInflater.from(context).inflate(R.layout.shop_cart_bilhete, null)
        return ViewHolder(view)
    }

    /**
     * Builds a fresh, unrecycled view for one palpite inside the ticket's expandable container. It
     * needs context to be an Activity because of the cast below.
     */
    private fun createPalpiteView(palpite: ApostaUnico.PalpiteUnico, parentHolder: ViewHolder, bilhete: ApostaUnico.BilheteUnico) : View {
        val container: LinearLayout = parentHolder.expandableContent
        val inflater = (context as Activity).layoutInflater
        val view = inflater.inflate(R.layout.shop_cart_palpite, container, false)
        val holder = PalpiteViewHolder(view)
        // Keeps the plain holder on the view itself, since these child views are not managed by
        // the RecyclerView.
        view.tag = holder
        holder.tvModalidade.text = palpite.modalidade.toString()
        holder.tvSorteios.text = palpite.getPremioLabel()
        // Joins the numbers with " - ", adding the guess count to each when the palpite is
        // combined. For example, numbers 12 and 34 with qtdPalpites 2 give "12 (2) - 34 (2)".
        holder.tvPalpites.text = palpite.numeros.map { it + if (palpite.isCombinada()) {" (" + palpite.qtdPalpites() + ")"} else {""} }.joinToString(" - ")
        val text = holder.tvPalpites.text
        val palpites = text.split('-')
        TextViewUtils.breakLineOnTextViewCreated(holder.tvPalpites)
        holder.tvValor.text = palpite.valorTotal.formatDecimal()
        holder.tvTeimosinha.text = ""+palpite.nrRepeticao
        // The view is freshly inflated on every call, so the row only has to be hidden for a
        // single repetition and never has to be shown again.
        if (palpite.nrRepeticao == 1) {
            holder.trTeimosinha.visibility = View.GONE
        }
        holder.llBilhete.setOnClickListener {
            editListener?.invoke(palpite, bilhete)
        }
        holder.btDeletePalpite.setOnClickListener {
            // The index is taken before removal, because once the bilhete leaves the model indexOf
            // would no longer find it.
            val i = bilhetes.indexOf(bilhete)
            aposta.removePalpite(bilhete, palpite)
            (view.parent as ViewGroup).removeView(view)
            // Its last palpite gone, the bilhete has left the model, so its row leaves the list
            if (bilhete.palpites.isEmpty()) notifyItemRemoved(i)
            // The ticket's subtotal is rewritten from the model after the palpite is removed, so
            // the header shows the reduced value.
            parentHolder.tvSubamount.text = bilhete.valorTotal.formatDecimal()
            updateListener?.invoke()
        }
        holder.btRepeatPalpite?.setOnClickListener {
            repeatListener?.invoke(palpite, bilhete)
        }
        return view
    }

    /**
     * Clears the model, then tells the list, which drops its rows.
     */
    public fun clearCarrinho() {
        aposta.clearApostas()
        notifyDataSetChanged()
    }

    /**
     * Removes from the model by index, then tells the list, which removes the item's row.
     */
    private fun removeBilhete(holder: ViewHolder?, i: Int) {
        aposta.removeBilhete(i)
        notifyItemRemoved(i)
    }

    /**
     * Wires the header toggle, sets the colour hooks and fills in the ticket fields, then rebuilds
     * the palpite children from the current model.
     */
    override fun onBindViewHolder(holder: ViewHolder?, i: Int) {
        holder?.contentHeader?.setOnClickListener({
            holder.expandableLayout.toggle()
        })
        // Each bind restores the expansion from expandState, and toggling never writes back to
        // that list.
        holder?.expandableLayout?.setExpanded(expandState[i])
        holder?.expandableLayout?.setListener(object : ExpandableLayoutListener {
            override fun onAnimationStart() {}

            override fun onAnimationEnd() {}

            // The colour is switched before the animation starts, so the row is already recoloured
            // while it opens or closes.
            override fun onPreOpen() {
                holder.contentMain.setBackgroundResource(R.color.cart_opened)
            }

            override fun onPreClose() {
                holder.contentMain.setBackgroundResource(R.color.cart_closed)
            }

            override fun onOpened() {}

            override fun onClosed() {}

        })
        // Products
        holder?.tvProductTitle?.text = bilhetes[i].descProduto
        holder?.tvLottery?.text = bilhetes[i].dsLoteria
        holder?.tvLotteryDate?.text = bilhetes[i].dataApostaAgendamento
        holder?.tvSubamount?.text = bilhetes[i].valorTotal.formatDecimal()
        // i is the position at bind time: deleting an earlier ticket shifts the later ones
        val bilhete = bilhetes[i]
        holder?.btDeleteBilhete?.setOnClickListener {
            removeBilhete(holder, bilhetes.indexOf(bilhete))
            // Runs after the model and the list have both changed, so the host sees the cart
            // without the ticket.
            updateListener?.invoke()
        }
        holder?.btRepeatBilhete?.setOnClickListener {
            // A null palpite in the callback means the whole ticket is repeated rather than a
            // single guess.
            repeatListener?.invoke(null, bilhete)
        }
        // A recycled holder still carries the palpite views of its previous bilhete
        holder?.expandableContent?.removeAllViews()
        for (palpite: ApostaUnico.PalpiteUnico in bilhetes[i].palpites) {
            holder?.expandableContent?.addView(createPalpiteView(palpite, holder, bilhetes[i]))
        }
    }

    /**
     * Looks up the row's views once per inflated row, and RecyclerView reuses them across binds.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var contentHeader :LinearLayout = view.find(R.id.content_header)
        var contentMain :LinearLayout = view.find(R.id.content_main)
        var expandableLayout: ExpandableRelativeLayout = view.find(R.id.expandable_layout)
        var expandableContent :LinearLayout = view.find(R.id.content_expandable)
        var tvProductTitle :TextView = view.find(R.id.tv_product_title)
        var tvLottery :TextView = view.find(R.id.tv_lottery)
        var tvLotteryDate :TextView = view.find(R.id.tv_lottery_date)
        var tvSubamount :TextView = view.find(R.id.tv_subamount)
        var btDeleteBilhete: ImageButton = view.find(R.id.bt_delete_bilhete)
        var btRepeatBilhete: ImageButton = view.find(R.id.bt_repetir_bilhete)
    }

    /**
     * A plain holder, not a RecyclerView one. It lives only in the palpite view's tag.
     */
    class PalpiteViewHolder(view: View) {
        var tvModalidade: TextView = view.find(R.id.tv_palpite_modalidade)
        var llBilhete: LinearLayout = view.find(R.id.ll_itemBilhete)
        var tvSorteios: TextView = view.find(R.id.tv_palpite_sorteios)
        var tvPalpites: TextView = view.find(R.id.tv_palpite_palpites)
        var trTeimosinha: TableRow = view.find(R.id.tr_teimosinha)
        var tvTeimosinha: TextView = view.find(R.id.tv_teimosinha)
        var tvValor: TextView = view.find(R.id.tv_palpite_valor)
        var btDeletePalpite : ImageView = view.find(R.id.bt_palpite_deletar)
        var btRepeatPalpite: ImageButton = view.find(R.id.bt_palpite_repetir)
    }
}

/*
 * Backs a grid of numbered buttons used to pick palpites, tracking which are selected up to
 * maxPalpites and reporting each change through onSelectionChanged. getView creates the buttons
 * and registers them in btn_list. Taps and setPalpitesByList both go through onClickPalpite, which
 * toggles a selection and asks the view to change the button's look. Selections are kept in two
 * lists: palpitesSelecionados holds everything picked and palpitesManual holds what was picked by
 * hand. This lets selectAllRandom keep hand-picked numbers while filling the rest at random.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import com.app.revenda.R
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.find

class PalpiteGridAdapter(private val context: Context, private val jogoFragment: JogoTecladoContract.View, var onSelectionChanged : (()->Unit)?= null) : BaseAdapter() {
    var palpites: MutableList<String> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    private var palpitesManual: List<String> = listOf()
        set(value) {
            field = value
            onSelectionChanged?.invoke()
        }
    var palpitesSelecionados: List<String> = listOf()
        set(value) {
            field = value
            onSelectionChanged?.invoke()
        }
    var maxPalpites: Long = 0
    private var runningRandom = false;
    class ItemViewHolder(view: View) {
        var btPalpite: Button = view.find(R.id.bt_padrao)
    }

    /**
     * Other methods index this by grid position, so it must hold the buttons in the same order as
     * palpites. getView adds a button only when no registered button already has its id.
     */
    var btn_list = listOf<Button>()
    override fun getCount(): Int {
        return palpites.size
    }

    override fun getItem(position: Int): String {
        return palpites[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * If the selection is already full, it is cleared, the manual palpites are reselected, and
     * random picks fill from the manual count. Otherwise random picks fill from the current count.
     * With maxPalpites 5, 2 manual and 5 selected, 3 new random numbers replace the other 3.
     */
    fun selectAllRandom(rangeMax: Long) {
        var start = palpitesManual.size
        if(palpitesSelecionados.count().toLong() == this.maxPalpites) {
            clearItens()
            palpitesManual.forEach { i ->
                selectItem(i.toInt() - 1)
                // Treats each manual palpite's number minus one as its grid position.
                jogoFragment.SELECT_BUTTON(btn_list[i.toInt() - 1])
            }
        } else start = palpitesSelecionados.count()
        if(runningRandom)
            return
        runningRandom = true
        for (i in start until maxPalpites) {
            var random: Int
            do {
                // Draws again until selectItem accepts an unselected position. With rangeMax 25
                // and Math.random 0.5, ceil(12.5 - 1) gives position 12.
                random = kotlin.math.ceil((Math.random() * rangeMax) - 1).toInt()
            } while (!selectItem(random))
            jogoFragment.SELECT_BUTTON(btn_list[random])
        }
        runningRandom = false
    }

    /**
     * Adds the palpite at this position only if it is not yet selected and fewer than maxPalpites
     * are chosen. A false result both makes the random loop draw again and makes onClickPalpite
     * deselect.
     */
    fun selectItem(position: Int): Boolean {
        val encontradoNaLista = palpitesSelecionados.firstOrNull {
            it == palpites[position]
        }
        if (encontradoNaLista == null && palpitesSelecionados.count() < maxPalpites) {
            palpitesSelecionados = palpitesSelecionados.plus(palpites[position])
            return true;
        }
        return false;
    }


    fun setPalpitesByList(palp: List<String>) {
        Handler(Looper.getMainLooper()).post(Runnable {
            // Selections are applied only once getView has registered a button for every palpite;
            // until then they are tried again 50 ms later.
            if (btn_list.count() == palpites.count()) {
                palp.forEach {
                    onClickPalpite(palpites.indexOf(it))
                }

            } else {
                Handler(Looper.getMainLooper()).postDelayed({ setPalpitesByList(palp) }, 50)
            }
        })
    }

    fun clearItens(clearManual : Boolean = false) {
        if(clearManual)
            palpitesManual = listOf()
        palpitesSelecionados = listOf();
        btn_list.forEach {
            jogoFragment.UNSELECT_BUTTON(it)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ItemViewHolder
        val row: View

        if (convertView != null) {
            row = convertView
            holder = row.tag as ItemViewHolder
        } else {
            val inflater = (context as Activity).layoutInflater
            row = inflater.inflate(R.layout.item_jogo_buttom_grid, parent, false)
            holder = ItemViewHolder(row)
            row.tag = holder
        }
        holder.btPalpite.text = palpites.get(position)
        val btn = holder.btPalpite
        // The button id is set to the palpite's numeric value, and btn_list compares these ids to
        // avoid registering a button twice.
        btn.id = palpites.get(position).toInt()
        btn.setOnClickListener {
            globalOnClick(it)
            onClickPalpite(position)

        }
        val destination = btn_list.filter { b -> b.id == btn.id }
        if (destination.isEmpty())
            btn_list = btn_list.plus(btn)
        return row
    }

    fun globalOnClick(view: View? = null){
        SoundHelper.playSound(context)
    }

    /**
     * Works as a toggle. When selectItem refuses, because the palpite is already selected or the
     * limit is reached, the button is shown unselected and the palpite is removed from both lists
     * if present.
     */
    fun onClickPalpite(position: Int) {
        val addItem = selectItem(position)
        if (addItem) {
            jogoFragment.SELECT_BUTTON(btn_list[position])
            palpitesManual = palpitesManual.plus(palpites[position])
            return
        } else {
            jogoFragment.UNSELECT_BUTTON(btn_list[position])
            val encontreiNaLista = palpitesSelecionados.firstOrNull {
                it == palpites[position]
            }
            if (encontreiNaLista != null) {
                palpitesSelecionados = palpitesSelecionados.minus(encontreiNaLista)
            }

            val manual = palpitesManual.firstOrNull {
                it == palpites[position]
            }
            if (manual != null) {
                palpitesManual = palpitesManual.minus(manual)
            }
        }
    }


}

/*
 * Drives the fragment's keypad confirm button in three modes: entering palpites, typing one bet
 * value, and, when inProgramaRP15 is set, alternating between a prize number and that prize's
 * value. Each path reads the ed_palpite field and updates fragment or parent-activity state. Once
 * input is complete it calls AddJogoAction. That action may expand palpite pairs into ranges and
 * ask, through a posted dialog, whether to use them. Otherwise it submits at once, then clears the
 * fragment and opens the listing.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.app.revenda.R
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.utils.PremioFormatHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.requireView

internal class TecladoClickListener(private val fragment: JogoTecladoFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        var premioTmp: Int
        // Runs on every click, before any branch below can return early.
        fragment.globalOnClick(v)
        val addJogoAction = AddJogoAction(this)

        // When set, the field holds amounts or prizes. Otherwise it holds palpites, handled in the
        // final else.
        if (fragment.tecladoParaPagarAposta) {
            if (fragment.inProgramaRP15) {
                // For these modalidades the typed text is a value, not a prize number. premioTmp
                // ends as the premio of the last selected entry, or 0 if none. For example,
                // premioSelected [PremioNovo(3, 5.0)] with "10" typed becomes [PremioNovo(3,
                // 10.0)].
                if (listOf("0", "X", "!", "h").indexOf(fragment.modalidade.idModalidade) != -1) {
                    premioTmp = 0
                    fragment.parentActivity.premioSelected.forEach { premioTmp = it.premio }
                    val premio = PremioNovo(
                            premioTmp,
                            fragment.requireView().findViewById<EditText>(R.id.ed_palpite).text.toString().toDoubleOrNull() ?: run {
                                fragment.showAlert("Aviso", "Digite um valor")
                                return
                            }
                    )
                    // Replaces the first selected prize, if any, with the typed value.
                    fragment.parentActivity.premioSelected = fragment.parentActivity.premioSelected.drop(1)
                    fragment.parentActivity.premioSelected = fragment.parentActivity.premioSelected.plus(premio)
                    addJogoAction()
                    return
                }
                // Selecionar premio
                if (fragment.requireView().findViewById<EditText>(R.id.ed_palpite).text.isNullOrEmpty() || fragment.parentActivity.premioSelected.size == 4) {
                    if (fragment.parentActivity.premioSelected.isEmpty())
                        fragment.showAlert("Erro", "Adicione premios")
                    else
                        addJogoAction()
                } else {
                    // A premioInformado of -1 means the field holds a prize number. Any other
                    // value means a prize is pending and the field holds its value.
                    if (fragment.premioInformado == -1) {
                        // With exactly one allowed prize, that prize is selected directly and the
                        // typed text is not read.
                        if (fragment.modalidade.cdPremios != null && fragment.modalidade.cdPremios!!.size == 1) {
                            fragment.selecionePremio(fragment.modalidade.cdPremios?.first() ?: 0)
                            return
                        }
                        premioTmp = fragment.requireView().findViewById<EditText>(R.id.ed_palpite).text.toString().toIntOrNull() ?: run {
                            fragment.showAlert("Erro", "Prêmio inválido")
                            return
                        }
                        // Rejects a prize that is already chosen. The alert lists the chosen
                        // prizes, formatted and comma-separated.
                        if (fragment.parentActivity.premioSelected.any { it.premio == premioTmp }) {
                            fragment.showAlert("Erro", "Prêmio já informado ${fragment.parentActivity.premioSelected.map { PremioFormatHelper.formatPremio(it.premio) }.joinToString(",")}")
                            return
                        }
                        // When cdPremios is null, the safe call yields null and the comparison
                        // with true is false, so any number passes this check.
                        if (fragment.modalidade.cdPremios?.all { it != premioTmp } == true) {
                            fragment.showAlert("Erro", "Prêmio inválido")
                            return
                        }

                        fragment.selecionePremio(premioTmp)
                    } else {
                        // Pairs the pending prize with the typed value and lists it as the
                        // formatted prize, " $ " and the value. It then resets the label, the
                        // field and premioInformado, so the next click expects a prize number
                        // again.
                        val premio = PremioNovo(
                                fragment.premioInformado,
                                fragment.requireView().findViewById<EditText>(R.id.ed_palpite).text.toString().toDouble()
                        )
                        fragment.premioAdapter.addItem(PremioFormatHelper.formatPremio(premio.premio) + " $ " + premio.valor)
                        fragment.parentActivity.premioSelected = fragment.parentActivity.premioSelected.plus(premio)
                        fragment.premioInformado = -1
                        fragment.requireView().findViewById<TextView>(R.id.tv_premio_pagar).text = "Prêmio:"
                        fragment.requireView().findViewById<EditText>(R.id.ed_palpite).setText("")
                        // This single-prize check reads parentActivity.modalidadeSelected, not
                        // fragment.modalidade as the earlier check does.
                        if (fragment.parentActivity.modalidadeSelected.cdPremios != null && fragment.parentActivity.modalidadeSelected.cdPremios!!.size == 1) {
                            addJogoAction()
                        }
                    }
                }
            } else {
                if (fragment.requireView().findViewById<EditText>(R.id.ed_palpite).text.isNullOrEmpty()) {
                    fragment.showAlert("Aviso", "Digite um valor")
                } else {
                    // Outside RP15 the field holds a single bet value, stored in valorAposta
                    // before submitting.
                    fragment.valorAposta = fragment.requireView().findViewById<EditText>(R.id.ed_palpite).text.toString().toDouble()
                    addJogoAction()
                }
            }
        } else {
            // An empty field with palpites already entered switches to paying. Otherwise the text
            // is offered as a palpite, and the field is cleared only if adicionarPalpite accepts
            // it.
            if (fragment.requireView().findViewById<EditText>(R.id.ed_palpite).text.isNullOrEmpty() && fragment.palpites.isNotEmpty()) {
                fragment.onPagarAposta()
            } else {
                if (fragment.adicionarPalpite(fragment.requireView().findViewById<EditText>(R.id.ed_palpite).text.toString()))
                    fragment.requireView().findViewById<EditText>(R.id.ed_palpite).setText("")
            }
        }
    }

    /**
     * Being a function type lets the branches above call addJogoAction() directly. It reaches the
     * fragment through owner, the enclosing listener.
     */
    private inner class AddJogoAction(val owner: TecladoClickListener) : () -> Any? {
        override fun invoke(): Any? {
            // true when every pair of palpites spans at least three numbers
            fun teSequencia(): Boolean {
                // Only even indices do work. invoke calls this only when palpites has an even
                // size, so x + 1 stays in range.
                for (x in owner.fragment.palpites.indices) {
                    if (x % 2 == 0)
                        if (owner.fragment.palpites[x + 1].toInt() - owner.fragment.palpites[x].toInt() < 2)
                            return false
                }
                return true
            }

            fun getNumeros(): List<String> {
                val palpTmp = arrayListOf<String>()
                var posicao = 0
                owner.fragment.palpites.forEachIndexed { index, _ ->
                    if (index % 2 == 0) {
                        // Each (start, end) pair with a gap above one expands to every number from
                        // start to end inclusive, zero-padded to qtMaxCaracteresPalpite. For
                        // example, "01","05" at width 2 gives 01, 02, 03, 04, 05. Pairs with a gap
                        // of 0 or 1 add nothing.
                        if (owner.fragment.palpites[index + 1].toInt() - owner.fragment.palpites[index].toInt() > 1)
                            for (numero in owner.fragment.palpites[index].toInt()..owner.fragment.palpites[index + 1].toInt()) {
                                palpTmp.add(posicao++, numero.toString().padStart(owner.fragment.modalidade.qtMaxCaracteresPalpite, '0'))
                            }
                    }
                }
                return palpTmp
            }

            fun addJogo() {
                // When the presenter refuses the bilhete, it stops without clearing or navigating.
                if (!owner.fragment.presenter.addBilhete(
                    owner.fragment.palpites,
                    owner.fragment.valorAposta,
                    owner.fragment.operador)) return

                owner.fragment.clear()
                owner.fragment.chamaJogoListagens(2)
            }

            // The sound plays before any check, so it also plays when the SEGUIDAS dialog follows.
            SoundHelper.playSound(owner.fragment.context!!, R.raw.cha_ching)
            // Expansion applies only to modalidades O, M, C and Z with an even count of palpites.
            // If any pair is too close, or the expansion exceeds config.qtdPalpites, it submits
            // directly. Posting to the main looper shows the dialog after the current click
            // handling returns.
            return if (owner.fragment.palpites.size % 2 == 0 && listOf("O", "M", "C", "Z").indexOf(owner.fragment.modalidade.idModalidade) != -1) {
                val palpTmp = getNumeros()
                if (!teSequencia() || palpTmp.size > owner.fragment.config.qtdPalpites)
                    addJogo()
                else
                    Handler(Looper.getMainLooper()).post(AddJogoRunnable(this, palpTmp))
            } else {
                addJogo()
            }
        }
    }

    /**
     * "Não" has no listener, so it only closes the dialog. Either answer then reaches
     * SeguidasDismissListener.
     */
    private inner class AddJogoRunnable(val owner: AddJogoAction, val palpTmp: List<String>) : Runnable {
        override fun run() {

            AlertDialog.Builder(owner.owner.fragment.context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Fazer SEGUIDAS?").setMessage("\"SIM\" para confirmar, \"NÃO\" para prosseguir")
                .setPositiveButton("Sim", SeguidasPositiveListener(this))
                .setNegativeButton("Não", null)
                .setOnDismissListener(SeguidasDismissListener(this))
                .show()

        }
    }

    private inner class SeguidasPositiveListener(private val owner: AddJogoRunnable) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // An AlertDialog button's listener runs before the dialog dismisses, so the adapter
            // already holds the expanded numbers when the dismiss listener submits.
            owner.owner.owner.fragment.adapter.clearItens()
            owner.palpTmp.forEach { owner.owner.owner.fragment.adapter.addItem(it) }
        }
    }

    private inner class SeguidasDismissListener(private val owner: AddJogoRunnable) : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            // Fires however the dialog closes ("Sim", "Não" or cancel), so the bet is submitted in
            // every case, with the same steps as addJogo.
            if (!owner.owner.owner.fragment.presenter.addBilhete(
                owner.owner.owner.fragment.palpites,
                owner.owner.owner.fragment.valorAposta,
                owner.owner.owner.fragment.operador
            )) return

            owner.owner.owner.fragment.clear()
            owner.owner.owner.fragment.chamaJogoListagens(2)
        }
    }
}

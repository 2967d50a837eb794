/*
 * Shows a screen where the user picks a date and then a lottery to request results for. On
 * creation it reads products and config from Realm. Once the view exists it sets the date to now
 * and builds a fixed "Todas" button plus one button per distinct lottery that fits that date.
 * Choosing another date in the picker rebuilds the buttons. Tapping a button plays a sound and
 * asks the presenter for results of that date and lottery id, and the presenter answers through
 * the view methods with toasts, the loader, alerts or a ticket dialog with close and print
 * actions.
 */
package com.app.revenda.ui.resultados

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.database.ProdutoNovoRealm
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.ConfigRealm
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.Loteria
import com.app.revenda.data.models.Produto
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.colorStateListFrom
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateParse
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import io.realm.Realm

import kotlinx.android.synthetic.main.fragment_resultados.*
import kotlinx.android.synthetic.main.item_button.view.*

import java.util.Calendar
import java.util.Date
import java.util.Locale

class ResultadosFragment : Fragment(), ResultadosContract.View {

  val selected_colorstatelist_button by colorStateListFrom(R.color.selected_background_bt_tradicional)

  private lateinit var presenter: ResultadosPresenter
  private lateinit var parentActivity: MainActivity
  private lateinit var produtos: List<Produto>
  private lateinit var config: Config
  var loterias: List<Loteria> = emptyList()
  var loteriaButtons: List<Button> = emptyList()
  private var loader: LoaderHelper? = null
  /**
   * The setter writes the date into ed_loteria_data, so it may only be assigned once the view
   * exists, and assigning null throws at the !!.
   */
  var dataAposta: Date? = null
    set(value) {
      field = value
      ed_loteria_data.setText(value!!.asString("dd/MM/yyyy"))
    }

  override fun clear() {}

  override fun close() {}

  override fun showToast(message: String) {
    val toast = Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT)
    toast.view!!.backgroundTintList = selected_colorstatelist_button
    toast.show()
  }

  override fun showLoader(flag: Boolean, title: String?, message: String?) {
    when (flag) {
      // The safe call makes both branches do nothing until onViewCreated creates the loader.
      true -> loader?.enableParentOn(loteriaButtons, message)
      false -> loader?.disableParentOn(loteriaButtons)
    }
  }

  fun loadRealmObject(): Boolean {
    val realm = Realm.getDefaultInstance()

    realm.use {
      // Objects are converted with toObject inside the block because use closes the Realm instance
      // when it ends. The config line needs at least one ConfigRealm row, otherwise !! throws.
      this.produtos = it.where(ProdutoNovoRealm::class.java).findAll().map { it.toObject()!! }.toList()
      this.config = it.where(ConfigRealm::class.java).findFirst()!!.toObject()
    }
    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    parentActivity = activity as MainActivity
    val app = parentActivity.application as RevendaApplication
    presenter = ResultadosPresenter(app.defaultApi, app.defaultPrinter)
    // Runs before onViewCreated, so produtos and config are ready when setupViews and the date
    // picker read them.
    loadRealmObject()
  }

  fun onLoteriaSelected(loteria: Loteria) {
    // dataAposta is set in onViewCreated before any button exists, so it is non-null here.
    presenter.solicitarResultado(dataAposta!!, loteria.idLoteria)
  }

  fun listLoterias() {
    loterias = listOf()
    produtos.forEach {
      it.loterias?.forEach {
        // Keeps only the first lottery seen for each idLoteria across all products; for example,
        // products holding lotteries 1,2 and 2,3 yield 1,2,3.
        if (loterias.filter { lot -> lot.idLoteria == it.idLoteria }.isEmpty())
          loterias += it
      }
    }
  }

  fun addLoteriaButton(loteria: Loteria) {
    val inflater = (context as Activity).layoutInflater
    val view = inflater.inflate(R.layout.item_button, ll_listagem, false)
    val btn = view.btn_item

    btn.text = loteria.dsLoteria
    btn.setOnClickListener {
      globalOnClick(it)
      onLoteriaSelected(loteria)
    }

    loteriaButtons += btn
    ll_listagem.addView(view)
  }

  fun setupLoteriaButtons() {
    loteriaButtons = listOf()
    // Resetting both the list and the layout keeps buttons from piling up each time the date
    // changes.
    ll_listagem.removeAllViews()
    listLoterias()
    ll_Data.visibility = View.VISIBLE
    // This button is added before any filtering, so it shows for every date and sends lottery id
    // 0.
    addLoteriaButton(Loteria("Todas", 0, "23:59:59", "1111111", listOf(), 5))
    loterias.forEach() {
      // A lottery gets a button only if it is active on the chosen date and its betting time for
      // that date has passed.
      if (it.estaAtivaNoDia(dataAposta!!) && !(it.aindaEstaEmTempoDeApostar(dataAposta!!)))
        addLoteriaButton(it)
    }
  }

  fun globalOnClick(view: View? = null) {
    SoundHelper.playSound(context!!)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_resultados, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    presenter.attachView(this)
    this.dataAposta = Date()
    this.loader = LoaderHelper(parentActivity, ll_Data)
    this.setupViews()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    presenter.detachView()
  }

  private fun setupViews() {
    this.setupLoteriaButtons()
    ed_loteria_data.setOnClickListener { onClickEditTextDatepicker(it as EditText) }
    // Plays the click sound, then leaves the screen by popping the back stack at once.
    tv_voltar.setOnClickListener { globalOnClick(it); activity?.getSupportFragmentManager()?.popBackStackImmediate() }
  }

  override fun showBilheteDialog(impressao: Impressao) {
    ResultadosDialogFragment.Builder(parentActivity, impressao)
        .setOnCloseClickListener(presenter::bilheteDidClose)
        .setOnEmailClickListener { }
        .setOnPrintClickListener {
          globalOnClick()
          // The print handler plays the sound before handing printing to the presenter, which
          // receives the activity.
          presenter.printBilhete(parentActivity)
        }
        .show()
  }

  override fun showAlert(title: String, message: String?) {
    AlertDialog.Builder(context!!)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        .show()
  }

  private fun onClickEditTextDatepicker(editText: EditText) {
    val calendar = Calendar.getInstance()

    val onDatepickerListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
      calendar.clear()
      calendar.set(Calendar.MONTH, monthOfYear)
      calendar.set(Calendar.YEAR, year)
      calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
      this.dataAposta = calendar.time
      this.setupLoteriaButtons()
    }

    // Results can be looked up at most 10 days before the system date
    val minDate = Calendar.getInstance(Locale("pt", "BR"))
    minDate.time = dateParse(config.dtSistema, "dd/MM/yyyy HH:mm:ss")
    // The earliest selectable day is ten days before the config's system date. If that date is day
    // 20 of a month, day 10 is the first allowed, while the latest is the device's current date.
    minDate.add(Calendar.DAY_OF_YEAR, -10)

    val datePicker = DatePickerDialog()
    globalOnClick()
    datePicker.maxDate = Calendar.getInstance(Locale("pt", "BR"))
    datePicker.minDate = minDate
    datePicker.setOnDateSetListener(onDatepickerListener)
    datePicker.show((context as MainActivity).fragmentManager!!, "JogoPadraoFragment")
  }

  companion object {

    fun getStartInstance(): ResultadosFragment {
      return ResultadosFragment()
    }
  }
}

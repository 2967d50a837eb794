/*
 * Runs a statement screen that works as the View half of a pair with ExtratoPresenter. onCreate
 * loads the stored Config from Realm and builds the presenter from the application's API and
 * printer. onViewCreated attaches this view, sets the title and visible fields from the fragment
 * arguments, wires the buttons, then calls presenter.start. The date fields open a picker bounded
 * by the config's system date, and the chosen dates are kept in dataInicial and dataFinal. The
 * search button sends those dates with the promoter id and password to buscarExtrato, and the
 * presenter answers through showLoader, showAlert, showToast, the date setters and
 * showBilheteExtrato.
 */
package com.app.revenda.ui.extrato

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.ConfigRealm
import com.app.revenda.data.models.Impressao
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.CacheHelper
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateParse
import com.app.revenda.utils.extensions.requireView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import io.realm.Realm

import java.util.Calendar
import java.util.Date
import java.util.Locale

class ExtratoFragment : Fragment(), ExtratoContract.View {

    companion object {
        fun getStartInstance() = ExtratoFragment()
    }

    /**
     * Both values are overwritten from the arguments in setupViews, so these defaults only matter
     * before the view is created.
     */
    override var tipoExtrato: String = "diario"
    override var tipoListagem: String = "extrato"

    private lateinit var presenter: ExtratoPresenter
    private lateinit var parentActivity: MainActivity
    private lateinit var config: Config
    private lateinit var progressDialog: ProgressDialog

    /**
     * These stay null until a date is picked or the presenter sets one, and buscarExtrato receives
     * them as they are.
     */
    internal var dataInicial: Date? = null
    internal var dataFinal: Date? = null

    private var loader: LoaderHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a MainActivity, or this cast throws.
        parentActivity = (activity as MainActivity)
        val app = parentActivity.application as RevendaApplication

        val api = app.getDefaultApi(parentActivity)
        val printer = app.defaultPrinter
        // This must run here, because config is lateinit and the date picker reads
        // config.dtSistema.
        loadRealmObject()

        presenter = ExtratoPresenter(api, printer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        CacheHelper.clearOldCache()
        return inflater.inflate(R.layout.fragment_extrato, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is attached before setupViews and start, so callbacks that start triggers reach
        // an inflated layout; onDestroyView detaches it again.
        presenter.attachView(this)

        // The loader is nullable, so showLoader does nothing until this line has run.
        loader = LoaderHelper(parentActivity, requireView().findViewById<LinearLayout>(R.id.content_main))

        setupViews()

        presenter.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    private fun setupViews() {
        val args = arguments
        // Missing arguments or missing keys both fall back to "extrato" and "diario".
        tipoListagem = args?.getString("tipo_listagem", "extrato") ?: "extrato"
        tipoExtrato = args?.getString("tipo_extrato", "diario") ?: "diario"

        // The promoter id and password block is hidden here and shown again only for "fita".
        requireView().findViewById<LinearLayout>(R.id.ll_promotor_dados).visibility = View.GONE
        // The "bonus" and "fita" branches return early, so tipoExtrato never changes their title
        // or the end date field.
        when (tipoListagem) {
            "bonus" -> {
                requireView().findViewById<TextView>(R.id.tv_title).text = "EXTRATO DE BÔNUS"
                bindListeners()
                return
            }
            "fita" -> {
                requireView().findViewById<TextView>(R.id.tv_title).text = "FITA DE PRÉ-CAIXA"
                requireView().findViewById<LinearLayout>(R.id.ll_promotor_dados).visibility = View.VISIBLE
                bindListeners()
                return
            }
            else -> requireView().findViewById<TextView>(R.id.tv_title).text = "EXTRATO"
        }

        // For plain "extrato", any value other than "diario" switches to the period layout and
        // reveals the end date field.
        if (tipoExtrato != "diario") {
            requireView().findViewById<TextView>(R.id.tv_title).text = "EXTRATO POR PERIODO"
            requireView().findViewById<LinearLayout>(R.id.ll_data_final).visibility = View.VISIBLE
        }

        bindListeners()
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(context!!)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    private fun bindListeners() {
        val views = listOf(requireView().findViewById<EditText>(R.id.ed_data_inicial),
                requireView().findViewById<EditText>(R.id.ed_data_final))
        views.forEach { v -> v.setOnClickListener { onClickEditTextDatepicker(it) } }

        // The promoter fields are read even when their block is hidden, in which case their
        // current text is sent.
        requireView().findViewById<Button>(R.id.bt_buscar).setOnClickListener {
            globalOnClick()
            presenter.buscarExtrato(
                    dataInicial, dataFinal,
                    requireView().findViewById<EditText>(R.id.ed_id_promotor).text.toString(),
                    requireView().findViewById<EditText>(R.id.ed_senha_promotor).text.toString()
            )
        }
        requireView().findViewById<Button>(R.id.bt_voltar).setOnClickListener {
            globalOnClick(it)
            activity?.supportFragmentManager?.popBackStackImmediate()
        }
    }

    fun loadRealmObject(): Boolean {
        // use closes the Realm instance after the copy, and findFirst()!! throws if no ConfigRealm
        // row is stored.
        Realm.getDefaultInstance().use {
            this.config = it.where(ConfigRealm::class.java).findFirst()!!.toObject()
        }
        return true
    }

    fun globalOnClick(view: View? = null) {
        // context!! throws if the fragment is no longer attached.
        SoundHelper.playSound(context!!)
    }

    fun onClickEditTextDatepicker(v: View) {
        globalOnClick()
        val dateSelected = Calendar.getInstance()
        fun onDatepickerListener(view: DatePickerDialog, year: Int, month: Int, day: Int) {
            // clear() zeroes the time fields, so every picked date falls at midnight and two picks
            // of the same day compare equal with ==.
            dateSelected.clear()
            dateSelected.set(Calendar.MONTH, month)
            dateSelected.set(Calendar.YEAR, year)
            dateSelected.set(Calendar.DAY_OF_MONTH, day)

            when (v.id) {
                R.id.ed_data_inicial -> {
                    // The start date must come strictly before the end date; picking the same day
                    // as the end is rejected too. A daily statement's hidden end date only follows
                    // the start, so it is not checked there.
                    if (tipoExtrato != "diario" && (dateSelected.time.after(dataFinal) or
                            (dateSelected.time == dataFinal))) {
                        showAlert("Alerta", "Data inicial deve ser menor que a data final!")
                    } else {
                        setDataInicial(dateSelected.time)
                        // For a daily statement the hidden end date is moved to the same day as
                        // the start.
                        if (tipoExtrato == "diario") setDataFinal(dateSelected.time)
                    }
                }
                R.id.ed_data_final -> {
                    // The end must be strictly later than the start; for example, a start and an
                    // end both on 5 March is rejected and nothing is stored.
                    if (dateSelected.time.before(dataInicial) or
                            (dateSelected.time == dataInicial))
                        showAlert("Alerta", "Data inicial deve ser menor que a data final!")
                    else
                        setDataFinal(dateSelected.time)
                }
            }
        }

        // Earliest selectable date: 10 days before the system date for daily statements, 60 otherwise
        val minDate = Calendar.getInstance(Locale("pt", "BR"))
        // The system date comes from the stored Config, not from the device. For example, a system
        // date of 15 April gives a minimum of 5 April for "diario" and 14 February otherwise.
        minDate.time = dateParse(this.config.dtSistema, "dd/MM/yyyy HH:mm:ss")
        if (tipoExtrato == "diario") {
            minDate.add(Calendar.DAY_OF_YEAR, -10)
        } else
            minDate.add(Calendar.DAY_OF_YEAR, -60)

        val dialog = DatePickerDialog().apply {
            globalOnClick()
            // The upper bound is the device's current time, so it does not follow the config
            // system date.
            maxDate = Calendar.getInstance(Locale("pt", "BR"))
            this.minDate = minDate
            setOnDateSetListener { view, y, m, d -> onDatepickerListener(view, y, m, d) }
        }

        // This picker is shown through the activity's framework fragmentManager, which requires
        // the context to be a MainActivity.
        dialog.show((context as MainActivity).fragmentManager, "ResumoFragment")
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            // The loader is tied to the search button, and only the message is passed on; the
            // title is not used.
            loader?.enableOn(requireView().findViewById<Button>(R.id.bt_buscar), message)
        } else {
            loader?.disableOn(requireView().findViewById<Button>(R.id.bt_buscar))
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun setDataInicial(dataInicial: Date) {
        this.dataInicial = dataInicial
        // The Date field keeps the exact value for the search, while the EditText only shows it
        // formatted.
        requireView().findViewById<EditText>(R.id.ed_data_inicial).setText(dataInicial.asString("EEE, d MMM yyyy"))
    }

    override fun setDataFinal(dataFinal: Date) {
        this.dataFinal = dataFinal
        requireView().findViewById<EditText>(R.id.ed_data_final).setText(dataFinal.asString("EEE, d MMM yyyy"))
    }

    override fun showBilheteExtrato(extrato: Impressao) {
        BilheteExtratoDialogFragment.Builder(parentActivity, extrato).apply {
            setOnCloseClickListener { }
            setOnEmailClickListener { }
            // Of the three dialog actions, only print calls the presenter, which receives the
            // current context.
            setOnPrintClickListener {
                presenter.printExtrato(context!!)
            }
            show()
        }
    }
}

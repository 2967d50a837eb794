/*
 * Sets up the about screen, which has an app update button with a progress bar, a logo refresh
 * button, a notification sound picker, a Bluetooth printer picker, version text and a hidden tap
 * sequence that opens the admin screen. onViewCreated wires every listener and then calls
 * setupSpinner and setupBluetooth, so the view must exist before either runs. The Bluetooth
 * button's label records its mode: once it reads "SALVAR BT", the next press saves or connects
 * instead of listing devices. The chosen device and the tap counters are fields shared between
 * callbacks.
 */
package com.app.revenda.ui.about

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.login.AdminActivity
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.ConfigUtils
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.UpdateHelper
import com.app.revenda.utils.extensions.requireView

import org.jetbrains.anko.toast

/**
 * Must be hosted by MainActivity, because onCreate casts the activity and every helper call uses
 * that reference.
 */
class AboutFragment : Fragment() {

    lateinit var parentActivity: MainActivity
    companion object {

        /**
         * Returns a new instance with no arguments, so the fragment keeps no startup state.
         */
        fun getStartInstance(): AboutFragment {
            return AboutFragment()
        }
    }

    /**
     * Tap counters used by tratarClicks, kept across taps and reset to 0 by any tap that breaks
     * the sequence.
     */
    var imageClick = 0
    var versionClick = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host is not a MainActivity.
        parentActivity = activity as MainActivity
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    /**
     * Set by the printer spinner, where row 0 means no device, and read when the save button
     * connects.
     */
    var btChosenDevice: BluetoothDevice? = null

    /**
     * When a printer MAC is already saved, lists devices at once and switches the button to save
     * mode, so the user skips the first press.
     */
    fun setupBluetooth(){
        if (ConfigUtils.getBluetoothPrinterMAC(parentActivity).length>0) {
            requireView().findViewById<Spinner>(R.id.sp_itens_bluetooth).visibility =
                View.VISIBLE
            if (BluetoothPrinter.enableBluetoothOnDevice(parentActivity) {
                    onListBluetooth(it)
                }) {
                requireView().findViewById<Button>(R.id.bt_bluetooth).text = "SALVAR BT"
            }
        }
        requireView().findViewById<Button>(R.id.bt_bluetooth).setOnClickListener {
            requireView().findViewById<Spinner>(R.id.sp_itens_bluetooth).visibility =
                View.VISIBLE
            // The label sets the mode: any label other than "SALVAR BT" means devices have not
            // been listed yet.
            if(requireView().findViewById<Button>(R.id.bt_bluetooth).text!="SALVAR BT") {

                if (BluetoothPrinter.enableBluetoothOnDevice(parentActivity) {
                        onListBluetooth(it)
                    }) {
                    requireView().findViewById<Button>(R.id.bt_bluetooth).text = "SALVAR BT"
                }
            } else {

                // The spinner and button stay disabled until onBluetoothConnected re-enables them,
                // which blocks a second connect while one is running.
                if (btChosenDevice!=null) {
                    requireView().findViewById<Spinner>(R.id.sp_itens_bluetooth).isEnabled = false
                    requireView().findViewById<Button>(R.id.bt_bluetooth).isEnabled = false
                    BluetoothPrinter.connectDevice(btChosenDevice!!){
                        onBluetoothConnected(it)
                    }
                }
                //Salvar
                else {
                    // Choosing the "- Nenhum -" row and pressing save clears the stored printer
                    // MAC.
                    ConfigUtils.saveBluetoothPrinterMAC(parentActivity, "")
                }
            }

        }
    }

    fun onBluetoothConnected(result:Boolean){
        // The view updates are posted to the UI thread, so this callback may be invoked from any
        // thread.
        parentActivity.runOnUiThread {
            requireView().findViewById<Spinner>(R.id.sp_itens_bluetooth).isEnabled = true
            requireView().findViewById<Button>(R.id.bt_bluetooth).isEnabled = true
            if (result) {
                // Uses the device chosen when connect was pressed, which must still be set when
                // the result arrives.
                ConfigUtils.saveBluetoothPrinterMAC(
                    parentActivity,
                    btChosenDevice?.address!!
                )
                parentActivity.toast("Conectado a impressora")
            } else{
                parentActivity.toast("Problema para conectar na impressora")
            }
        }
    }

    /**
     * Builds the spinner rows with a "- Nenhum -" placeholder at row 0 followed by each device
     * name, so row n stands for bluetoothList[n-1].
     */
    fun onListBluetooth(bluetoothList: List<BluetoothDevice>){
        var arraySpinner = listOf<String?>()
        arraySpinner = arraySpinner + "- Nenhum -"
        for (s in bluetoothList)
            arraySpinner = arraySpinner + s.name

        val adapter = ArrayAdapter(
            activity ?: throw NullPointerException(),
            android.R.layout.simple_spinner_item, arraySpinner
        )

        requireView().findViewById<Spinner>(R.id.sp_itens_bluetooth).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parentView: AdapterView<*>,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    // Row 0 clears the choice; for example, row 2 picks bluetoothList[1].
                    btChosenDevice = if (position>0) bluetoothList[position-1] else null
                }

                override fun onNothingSelected(parentView: AdapterView<*>) {
                }

            }
        val btLastMacSelected = ConfigUtils.getBluetoothPrinterMAC(parentActivity)
        var lastSelectedPosition = 0
        // Finds the index of the device whose address matches the saved MAC; the last match wins.
        for(i in 0 until bluetoothList.size)
            if (bluetoothList[i].address == btLastMacSelected)
                lastSelectedPosition = i
        requireView().findViewById<Spinner>(R.id.sp_itens_bluetooth).adapter = adapter
        // Adds 1 for the placeholder row, so a saved device at index 2 is shown at row 3.
        requireView().findViewById<Spinner>(R.id.sp_itens_bluetooth).setSelection(lastSelectedPosition + 1)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.bt_atualizar_app).setOnClickListener {
            updateApp()
        }

        requireView().findViewById<ImageView>(R.id.imageViewLogo).setOnClickListener {
            tratarClicks(it)
        }
        requireView().findViewById<TextView>(R.id.tv_versao).setOnClickListener {
            tratarClicks(it)
        }
        // The button stays disabled until checkForLogo reports back, which prevents overlapping
        // downloads.
        requireView().findViewById<Button>(R.id.bt_atualizar_imagens).setOnClickListener(object : View.OnClickListener{
            override fun onClick(btn: View) {
                btn.isEnabled = false
                CustomImageHelper(context ?: throw NullPointerException()).checkForLogo(true){result->
                    btn.isEnabled = true

                    Toast.makeText(parentActivity, if (result) "Imagens atualizadas" else "Houve um problema no download", Toast.LENGTH_SHORT).show()
                }
            }
        })
        val ctx = context?:throw NullPointerException()
        // Uses the downloaded ic_login.png when it exists; otherwise the layout's logo stays.
        val icLogin = CustomImageHelper(ctx).getDrawable("ic_login.png")
        if (icLogin!=null)
            requireView().findViewById<ImageView>(R.id.imageViewLogo).setImageDrawable(icLogin)
        setupSpinner()
        setupBluetooth()
        // The version text is fixed here, while the serial comes from DeviceUtils at runtime.
        requireView().findViewById<TextView>(R.id.tv_versao).text =
                "Versão: 27\nNome de Versão: 1.2.3.3974\nTipo: debug\nSerial: " +
                DeviceUtils.getDeviceId(ctx)


    }

    // A hidden sequence of taps on the logo and the version text opens the admin screen
    fun tratarClicks(view: View){
        // The required order is logo, version, version, logo, logo, version. Tracing from 0/0:
        // logo sets image to 1, two version taps bring version to 2, two logo taps bring image to
        // 3, and a final version tap brings version to 3. A tap out of order resets only its own
        // counter.
        if (view == requireView().findViewById<ImageView>(R.id.imageViewLogo)){
            if (versionClick==2 || (versionClick==0 && imageClick==0))
                imageClick++
            else
                imageClick = 0
        } else{
            if ((imageClick==1 && versionClick<2) ||imageClick==3)
                versionClick++
            else
                versionClick = 0
        }

        Log.d("Aki","image $imageClick version $versionClick")

        // Keeps either counter from going past 3, which the equality checks below expect.
        if (imageClick>3) imageClick = 0
        if (versionClick>3) versionClick = 0

        // Both counters are reset before showAdmin, so returning to this screen starts the
        // sequence over.
        if (imageClick==3 && versionClick==3){
            imageClick = 0
            versionClick = 0
            showAdmin()
        }
    }

    /**
     * Lists every field of R.raw by reflection, each becoming a spinner row after the placeholder
     * at row 0.
     */
    fun setupSpinner(){

        var arraySpinner = listOf<String?>()
        arraySpinner = arraySpinner + "- Nenhum -"
        val fields = R.raw::class.java.fields
        for (f in fields) {
            arraySpinner = arraySpinner + f.name
        }

        val adapter = ArrayAdapter(activity?:throw  NullPointerException(), android.R.layout.simple_spinner_item, arraySpinner)

        requireView().findViewById<Spinner>(R.id.sp_soms).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {

                    override fun onItemSelected(
                            parentView: AdapterView<*>,
                            selectedItemView: View?,
                            position: Int,
                            id: Long
                    ) {
                        // Maps the row name back to its raw resource id; getIdentifier returns 0
                        // when no resource has that name, as with the placeholder row.
                        val id_ = resources.getIdentifier(arraySpinner[position], "raw", context?.getPackageName())
                        // Stores both the resource id and the row position; the position is read
                        // back below to restore the selection.
                        SoundHelper.setDefaultAudio(context?:throw NullPointerException(), id_, position)
                        SoundHelper.playSound(context?:throw NullPointerException())
                        Log.d("Aki", "Teste")

                    }

                    override fun onNothingSelected(parentView: AdapterView<*>) {
                    }

                }
        requireView().findViewById<Spinner>(R.id.sp_soms).adapter = adapter
        // Restores the saved row by position, so adding or removing raw resources can shift which
        // sound it points to.
        requireView().findViewById<Spinner>(R.id.sp_soms).setSelection(
        SoundHelper.getDefaultAudioIndex(context?:throw NullPointerException())
        )
    }

    fun showAdmin(){
        startActivity(Intent(parentActivity, AdminActivity::class.java))

    }

    /**
     * The button is disabled until checkForUpdate's completion callback runs, and that callback
     * looks the button up again to re-enable it.
     */
    fun updateApp() {
        var btn = requireView().findViewById<Button>(R.id.bt_atualizar_app)
        btn.isEnabled = false
        val helper = UpdateHelper()
        helper.checkForUpdate(parentActivity, true, { readed, total ->
            progressFunction(readed, total)
        }, {
            btn = requireView().findViewById(R.id.bt_atualizar_app)
            btn.isEnabled = true
        })
    }

    /**
     * Narrows the byte counts to Int, and the bar's max is reset on every progress call.
     */
    fun progressFunction(readed: Long, total: Long) {
        requireView().findViewById<ProgressBar>(R.id.pb_download).max = total.toInt()
        requireView().findViewById<ProgressBar>(R.id.pb_download).progress = readed.toInt()
    }
}

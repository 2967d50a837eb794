/*
 * Runs a barcode scanning screen. A CaptureManager drives the layout's DecoratedBarcodeView, reads
 * its setup from the launching intent and starts decoding in onCreate. Each lifecycle callback
 * forwards to the manager after the superclass call, so the camera follows the screen's lifecycle.
 * A flashlight button toggles the torch when the device reports a flash and is hidden otherwise.
 */
package com.app.revenda.ui.pagamento_premios

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import com.app.revenda.R
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class CustomScannerActivity : Activity(), DecoratedBarcodeView.TorchListener {
    private var capture: CaptureManager? = null
    private var barcodeScannerView: DecoratedBarcodeView? = null
    /**
     * Starts false and is changed only by switchFlashlight.
     */
    var isTorchOn: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcodescan)

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        barcodeScannerView!!.setTorchListener(this)
        capture = CaptureManager(this, barcodeScannerView!!)
        // Applies the launching intent's scan settings and any saved state before decode starts
        // scanning.
        capture!!.initializeFromIntent(intent, savedInstanceState)
        capture!!.decode()
        if (hasFlash()) {
            findViewById<ImageButton>(R.id.ib_flashLight).setOnClickListener { switchFlashlight() }
        } else {
            val ibFlashLight = findViewById<ImageButton>(R.id.ib_flashLight)
            ibFlashLight.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        capture!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture!!.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture!!.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture!!.onSaveInstanceState(outState)
    }

    override fun onTorchOn() {

    }

    override fun onTorchOff() {

    }

    private fun hasFlash(): Boolean = applicationContext.packageManager
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)


    /**
     * Picks on or off from isTorchOn, because onTorchOn and onTorchOff are empty and keep no
     * state.
     */
    private fun switchFlashlight() {
        if (isTorchOn) {
            barcodeScannerView!!.setTorchOff()
            isTorchOn = false
        } else {
            barcodeScannerView!!.setTorchOn()
            isTorchOn = true
        }
    }
}

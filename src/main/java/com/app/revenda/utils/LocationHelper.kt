/*
 * Keeps a process-wide last known GPS fix in lastLocation. startLocation checks and, if needed,
 * requests permission, and opens the location settings screen when location is off. It then
 * registers one shared listener for GPS updates, and each update overwrites lastLocation.
 */
package com.app.revenda.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.util.Log

class LocationHelper(var context: Context) {

    companion object {

        var lastLocation: Location? = null
        private var locationManager: LocationManager? = null
        /**
         * One listener object serves every startLocation call; only position changes are handled.
         */
        private val locationListener: LocationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                lastLocation  = location
            }
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        const val MY_PERMISSION_LOCATION = 666

        /**
         * The permission result is neither used nor waited for: without a grant,
         * requestLocationUpdates throws a SecurityException that the catch below logs, so updates
         * start only from a call made after permission is granted.
         */
        @SuppressLint("MissingPermission")
        fun startLocation(context:Context) {
            try {
                checkPermission(context)
                locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // getInt without a default throws SettingNotFoundException when the setting is
                // absent, which also lands in the catch below.
                val locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
                if(locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                    val onGPS = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    context.startActivity(onGPS)
                }

                if (hasGps(context)){
                    // Minimum interval 5 * 60 * 1000 = 300000 ms (five minutes) and minimum
                    // distance 0, so only time throttles updates.
                    locationManager?.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            5* 60 * 1000.toLong(),
                            0F,
                            locationListener
                    );
                }
            } catch(ex:Exception){
                Log.d("LocationHelper","Security Exception, no location available")
            }
        }

        private fun hasNetGps(context:Context):Boolean{
            return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
        }

        private fun hasGps(context: Context):Boolean{
            return  context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        }

        /**
         * Returns true when fine or coarse location is already granted, otherwise false. With
         * requestPermission true it also asks for both, which needs context to be an Activity; the
         * answer arrives later in that Activity's callback, so false is returned even if the user
         * then accepts.
         */
        fun checkPermission(context:Context,requestPermission:Boolean = true):Boolean {
            var permissionGranted = false
            if (ActivityCompat.checkSelfPermission(
                            context,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(
                            context,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
            ) {

                if (requestPermission){
                    ActivityCompat.requestPermissions((context as Activity),
                            listOf(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION).toTypedArray(),
                        MY_PERMISSION_LOCATION
                    )
                }
            } else {
                permissionGranted = true
            }
            return permissionGranted
        }
    }

}

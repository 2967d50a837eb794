/*
 * Plays raw-resource sounds through one shared MediaPlayer and stores the chosen default sound in
 * the SOUND_CONFIG preferences. defaultAudio caches the stored id, and playSound loads it on first
 * use, saving a built-in default when none is stored. Each playSound call cuts off the sound
 * before it.
 */
package com.app.revenda.utils

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

import com.app.revenda.R

class SoundHelper {
    companion object {
        private var SOUND_CONFIG_KEY = "SOUND_CONFIG"
        private var SOUND_ID = "SOUND_ID"
        private var SOUND_INDEX = "SOUND_INDEX"
        private val player = MediaPlayer()
        /**
         * A value of -1 means the id has not yet been read from preferences.
         */
        private var defaultAudio = -1

        fun setDefaultAudio(context: Context, resourceId: Int, index: Int = 0) {
            defaultAudio = resourceId
            val sharedPref = context.getSharedPreferences(SOUND_CONFIG_KEY, Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putInt(SOUND_ID, resourceId)
                putInt(SOUND_INDEX, index)
                // apply writes to disk asynchronously, while defaultAudio has already been updated
                // in memory.
                apply()
            }

        }

        fun getDefaultAudioIndex(context: Context):Int{
            val sharedPref = context.getSharedPreferences(SOUND_CONFIG_KEY, Context.MODE_PRIVATE)
            return sharedPref.getInt(SOUND_INDEX, 0)
        }

        private fun loadDefault(context: Context) {

            val sharedPref = context.getSharedPreferences(SOUND_CONFIG_KEY, Context.MODE_PRIVATE)
            defaultAudio = sharedPref.getInt(SOUND_ID, -1)
            if (defaultAudio == -1) {
                setDefaultAudio(context, R.raw.tap_hollow, 7)
            }

        }

        fun playSound(context: Context, resourceId: Int = 0) {
            try {
                if (defaultAudio == -1) {
                    loadDefault(context)
                }
                val resID = if (resourceId != 0) resourceId else defaultAudio

                // A resourceId of 0 means the default is played. A nonzero default is also
                // required, so a stored id of 0 silences every call.
                if (resID != 0 && defaultAudio != 0) {
                    val afd = context.resources.openRawResourceFd(resID)
                    val fileDescriptor = afd.fileDescriptor
                    player.setOnPreparedListener { it.start() }
                    if (player.isPlaying) {
                        player.stop()
                    }
                    player.reset()
                    player.setDataSource(fileDescriptor, afd.startOffset, afd.length)
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed before preparing.
                    afd.close()
                    player.isLooping = false
                    // Preparation runs in the background, and playback starts in the prepared
                    // listener set above.
                    player.prepareAsync()
                }
            } catch (ex: Exception) {
                Log.d("SoundHelper",ex.toString())
            }
        }

    }
}

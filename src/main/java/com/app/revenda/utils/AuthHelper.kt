/*
 * Keeps login data in one private SharedPreferences file, named by the ACCESS_TOKEN_KEY value.
 * setAuth stores the token, region, id and password. authenticate checks an entered password and
 * writes the current time or 0 to DT_AUTENTICADO, and validateAuth passes only while that time
 * falls on today. logout resets only the timestamp and keeps the credentials, while clearAuth
 * removes every key.
 */
package com.app.revenda.utils

import android.content.Context
import com.app.revenda.data.remote.AuthModel
import com.app.revenda.utils.extensions.isSameDay
import java.util.Date

class AuthHelper {

    companion object {
        val ACCESS_TOKEN_KEY = "ACCESS_TOKEN_KEY"
        val ID_KEY: String = "ID_KEY"
        val ID_REGIAO: String = "ID_REGIAO"
        val PASSWORD: String = "DS_SENHA"
        val DT_AUTENTICADO: String = "DT_AUTENTICADO"

        fun setAuth(context: Context, auth: AuthModel?) {
            val sharedPref = context.getSharedPreferences(
                ACCESS_TOKEN_KEY, Context.MODE_PRIVATE
            )

            with(sharedPref.edit()) {
                // With a null auth every value is null, and SharedPreferences treats a null string
                // as a removal, so those keys are cleared.
                putString(ACCESS_TOKEN_KEY, auth?.token)
                putString(ID_REGIAO, auth?.idRegiao)
                putString(ID_KEY, auth?.id)
                putString(PASSWORD, auth?.password)
                apply()
            }
        }

        fun clearAuth(context: Context) {
            val sharedPref = context.getSharedPreferences(
                ACCESS_TOKEN_KEY, Context.MODE_PRIVATE
            )

            with(sharedPref.edit()) {
                remove(ACCESS_TOKEN_KEY)
                remove(ID_REGIAO)
                remove(ID_KEY)
                remove(PASSWORD)
                remove(DT_AUTENTICADO)
                apply()
            }
        }

        fun logout(context: Context) {
            val sharedPref = context.getSharedPreferences(
                ACCESS_TOKEN_KEY, Context.MODE_PRIVATE
            )

            with(sharedPref.edit()) {
                putLong(DT_AUTENTICADO, 0L)
                apply()
            }
        }

        fun authenticate(context: Context, pass: String) {
            val sharedPref = context.getSharedPreferences(
                ACCESS_TOKEN_KEY, Context.MODE_PRIVATE
            )

            val password = sharedPref.getString(PASSWORD, "")
            with(sharedPref.edit()) {
                // The stored value is uppercased before it is compared with MD5Encrypt(pass). When
                // nothing is stored, getString's empty-string default keeps the !! from throwing.
                if (MD5Encrypt(pass) == password!!.uppercase()) {
                    putLong(DT_AUTENTICADO, System.currentTimeMillis())
                } else {
                    putLong(DT_AUTENTICADO, 0L)
                }
                apply()
            }
        }


        fun lastLoginTimestamp(context: Context): Long {
            val sharedPref = context.getSharedPreferences(
                ACCESS_TOKEN_KEY, Context.MODE_PRIVATE
            )

            return sharedPref.getLong(DT_AUTENTICADO, 0L)
        }

        fun validateAuth(context: Context): Boolean {
            // A timestamp of 0, written by logout or a failed authenticate, maps to the epoch, so
            // this stays false until a successful authenticate on the current day.
            return Date(lastLoginTimestamp(context)).isSameDay(Date())
        }

        fun getAuth(context: Context): AuthModel? {
            val prefs =
                context.getSharedPreferences(ACCESS_TOKEN_KEY, Context.MODE_PRIVATE)
            val id = prefs.getString(ID_KEY, "")
            val idRegiao = prefs.getString(ID_REGIAO, "")
            val token = prefs.getString(ACCESS_TOKEN_KEY, "")
            val password = prefs.getString(PASSWORD, "")

            // Missing keys come back as empty strings, so the !! checks hold and an AuthModel is
            // returned even after clearAuth.
            return AuthModel(id!!, idRegiao!!, token, password)
        }
    }
}

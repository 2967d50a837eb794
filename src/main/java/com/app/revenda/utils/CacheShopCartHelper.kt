/*
 * Persists the shopping cart as a JSON string with a save time in private SharedPreferences, and
 * rebuilds an ApostaUnico from it using products read from Realm. The shared processing flag gates
 * setCache. getCache raises the flag while it replays the saved bets into the cart and lowers it
 * in finally, so any setCache call made during a restore is dropped and cannot overwrite the
 * stored cart. setProcessando and setNaoProcessando let other code hold the same flag, but
 * getCache's finally clears it no matter who set it.
 */
package com.app.revenda.utils

import android.content.Context
import android.util.Log
import com.app.revenda.data.database.ProdutoNovoRealm
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.ApostaUnicoCache
import com.app.revenda.data.models.Loteria
import com.app.revenda.data.models.Modalidade
import com.app.revenda.data.models.Produto
import com.app.revenda.ui.main.MainActivity
import io.realm.Realm
import java.util.Date

class CacheShopCartHelper {

    companion object {

        private const val SHOP_CART_KEY = "SHOP_CART_KEY"
        private const val ID_KEY = "SHOP_CART"
        private const val ID_TIME = "SHOP_TIME"
        var processing = false

        fun setProcessando() {
            processing = true
        }

        fun setNaoProcessando() {
            processing = false
        }


        fun setCache(context: MainActivity, data: String) {

            if (!processing) {
                val sharedPref = context.getSharedPreferences(SHOP_CART_KEY, Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                editor.putString(ID_KEY, data)
                // The save time in milliseconds is what getCache compares against its three-hour
                // limit.
                editor.putLong(ID_TIME, Date().time)
                editor.apply()
            }

        }

        fun deleteCache(context: Context) {
            val sharedPref = context.getSharedPreferences(SHOP_CART_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            // Both keys are removed together, so no timestamp is left behind without its data.
            editor.remove(ID_KEY)
            editor.remove(ID_TIME)
            editor.apply()
        }

        private fun loadProdutosRealm(): List<Produto>? {
            try {

                Realm.getDefaultInstance().use {
                    val results = it.where(ProdutoNovoRealm::class.java).findAll()

                    // Products are mapped to plain objects inside use, because managed Realm
                    // results cannot be read after the instance is closed.
                    return results.map {
                        it.toObject()!!
                    }
                }

            } catch (ex: Exception) {
                Log.d("Erro leitura", ex.message.toString())
                // A null result makes getCache skip the restore without touching the cart.
                return null
            }

        }

        fun getCache(context: Context, apostaUnica: ApostaUnico) {

            try {

                val prefs = context.getSharedPreferences(SHOP_CART_KEY, Context.MODE_PRIVATE)

                val data = prefs.getString(ID_KEY, "")
                // A missing timestamp reads as 0, which makes the age huge and sends control to
                // deleteCache.
                val timestamp = prefs.getLong(ID_TIME, 0)
                val date = Date()

                // The limit is 1000*60*60*3 = 10,800,000 ms, or three hours; older carts are
                // deleted instead of restored.
                if (date.time - timestamp < (1000 * 60 * 60 * 3)) {

                    processing = true

                    if (data != "") {

                        val cacheData = data!!.fromJSON(ApostaUnicoCache::class.java)

                        val produtos = loadProdutosRealm()

                        if (produtos != null) {

                            apostaUnica.idUnico = cacheData?.idUnico
                            // If the JSON fails to parse, cacheData is null and this !! throws
                            // into the catch before any bet is added.
                            apostaUnica.idBilheteUnico = cacheData?.idBilheteUnico!!
                            apostaUnica.idHistorico = cacheData.idHistorico
                            apostaUnica.version = cacheData.version

                            cacheData.bilhetes.forEach { bilhete ->

                                bilhete.palpites.forEach { palpite ->

                                    val produto: Produto = produtos.first { it.idProduto == palpite.idProduto }
                                    // first throws NoSuchElementException when a saved product,
                                    // mode or lottery id is no longer present. The catch then logs
                                    // it, keeps the bets already added and skips the rest.
                                    val modalidade: Modalidade? = produto.modalidades?.first { it.idModalidade == palpite.idModalidade }
                                    val loteria: Loteria? = produto.loterias?.first { it.idLoteria == bilhete.idLoteria }

                                    val p = ApostaUnico.PalpiteUnico(
                                            palpite.valorPalpite,
                                            palpite.premios,
                                            produto,
                                            modalidade!!,
                                            palpite.nrRepeticao,
                                            palpite.numeros,
                                            palpite.operacao
                                    )

                                    // Each saved guess is added under its ticket's scheduled date
                                    // and single lottery, with the last argument set to true.
                                    apostaUnica.addPalpite(produto, palpite.idModalidade, bilhete.dataApostaAgendamento, listOf(loteria!!), p, true)
                                }

                            }

                        }

                    }

                } else {
                    deleteCache(context)
                }

            } catch (ex: Exception) {
                Log.d("CacheShopCart", ex.message ?: "lixo")
            } finally {
                // This runs on every path, including exceptions, so setCache works again
                // afterwards.
                processing = false
            }

        }

    }

}

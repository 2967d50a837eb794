package com.app.revenda.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable

import com.github.kittinunf.fuel.Fuel

import io.realm.Realm

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URL

class CustomImageHelper(val context:Context) {

    var endpoint = "http://"
    init {
        //Obtem o endereço da api para requisicao da logomarca
        val url = URL(ConfigUtils.loadUrlUpdate(0))
        endpoint = "http://${url.host}:${url.port}/"
    }

    fun getLogoName():String{
        Realm.getDefaultInstance().use { realm ->
            return AuthHelper.getAuth(context)?.idRegiao ?: ""
        }
    }

    fun getBitmap(imageName:String):Bitmap?{
        return BitmapFactory.decodeFile("${context.getDir("images", Context.MODE_PRIVATE)}/$imageName")
    }

    fun getDrawable(imageName: String):Drawable?{
        var d : Drawable? = null
        try {
            val inStream = FileInputStream(File("${context.getDir("images",Context.MODE_PRIVATE)}/$imageName"))
            d = Drawable.createFromStream(inStream, null)
        }catch (e:IOException){

        }
        return d
    }


    fun checkForLogo(forceDownload:Boolean=false, callBack:((download:Boolean)->Unit)?=null){
        //Obtem o nome da logomarca token
        val name = getLogoName()

        //Só prossegue se houver nome de logomarca
        if(name.isNotEmpty()){
            //Verifica exovstencia da logomarca em em caso negativo realizar o download
            if(forceDownload || !File("${context.getDir("images", Context.MODE_PRIVATE)}/$name.zip").exists()){
                //URL que fara download
                val path = "${endpoint}logo?file=${name}"

                //Apaga todos os arquivos em caso de atualização de logo
                context.getDir("images", Context.MODE_PRIVATE).deleteRecursively()

                //Faz o download do zip da logomarca
                Fuel.download(path).destination { _, _ ->
                    File("${context.getDir("images", Context.MODE_PRIVATE)}/${name}.zip")
                }.response { _, response, _ ->
                    if(response.statusCode == 200){
                        callBack?.let { callBack ->
                            context.run {
                                callBack(
                                    ZipFileHelper().unpackZip(
                                        this.getDir("images",Context.MODE_PRIVATE).absolutePath,
                                        "/${name}.zip"
                                    )
                                )
                            }
                        }
                    }else{
                        callBack?.invoke(false) // download falhou
                    }
                }
            }

        }
    }
}

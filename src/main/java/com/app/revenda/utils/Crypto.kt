package com.app.revenda.utils

import java.nio.charset.Charset
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

fun MD5Encrypt(str: String):String{
    val HEX_CHARS = "0123456789ABCDEF"

    val bytes = MessageDigest
        .getInstance("MD5")
        .digest(str.toByteArray())
    val result = StringBuilder(bytes.size * 2)

    bytes.forEach {
        val i = it.toInt()
        result.append(HEX_CHARS[i shr 4 and 0x0f])
        result.append(HEX_CHARS[i and 0x0f])
    }

    return result.toString()
}

fun DESEncrypt(data:String):ByteArray?{
    return try {
        //Cria um objeto DESKeySpec em função da chave adquirida da aplicação
        val key = "".toByteArray()
        val keySpec = DESKeySpec(key)

        //Cria um objeto SecretKeyFactory para encriptação do tipo "DES"
        val keyFactory = SecretKeyFactory.getInstance("DES")

        //Gera o objeto SecretKey para criptografar e descriptografar a chave
        val secretKey = keyFactory.generateSecret(keySpec)

        val desCipher = Cipher.getInstance("DES/ECB/NoPadding")

        //Utilizando a chave gerada encriptamos os dados
        desCipher.init(Cipher.ENCRYPT_MODE, secretKey)

        //Completa os bytes com '~' até um múltiplo de 8, exigido pelo NoPadding
        val bytes=data.toByteArray()
        val finalData=bytes.plus(ByteArray((8 - bytes.size%8)%8){ '~'.toByte() })

        //Retorna os dados encriptados em formato encoded
        return desCipher.doFinal(finalData)


    } catch (e: Exception) {
        null
    }
}

fun DESDecrypt(data:ByteArray?):String{
    return if(data!=null){
        try {
            //Cria um objeto DESKeySpec em função da chave adquirida da aplicação
            val key = "".toByteArray()
            val keySpec = DESKeySpec(key)

            //Cria um objeto SecretKeyFactory para encriptação do tipo "DES"
            val keyFactory = SecretKeyFactory.getInstance("DES")

            //Gera o objeto SecretKey a partir da especificação da chave
            val secretKey = keyFactory.generateSecret(keySpec)

            //Cria o cipher DES
            val desCipher = Cipher.getInstance("DES/ECB/NoPadding")

            desCipher.init(Cipher.DECRYPT_MODE, secretKey)

            //Decripta os dados
            val textDecript = desCipher.doFinal(data)

            //Retorna o array de bytes como string
            return String(textDecript, Charset.defaultCharset()).replace("~","")

        } catch (e: Exception) {
            ""
        }
    }else{
        ""
    }
}

/*
 * Validates Brazilian CPF and CNPJ numbers by recomputing their two mod-11 check digits, and masks
 * CPF input in an EditText as the user types. Both validators call the same digit routine with
 * their own weight table, then feed the first computed digit back in to get the second. The
 * watcher strips the field to digits, rebuilds it against the mask and writes it back, using a
 * flag to skip the change event that its own write causes.
 */
package com.app.revenda.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object CpfUtils {
    private val pesoCPF = intArrayOf(11, 10, 9, 8, 7, 6, 5, 4, 3, 2)
    private val pesoCNPJ = intArrayOf(6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2)
    /*
	--------------------------------------------------------------------------------
	--- Implementações
	--------------------------------------------------------------------------------
	*/
    private fun calcularDigito(str: String, peso: IntArray): Int {
        var soma = 0
        var indice = str.length - 1
        var digito: Int
        while (indice >= 0) {
            digito = Integer.parseInt(str.substring(indice, indice + 1))
            // Weights line up with the right end of the table, so a 9-digit CPF prefix uses 10..2
            // and the 10-digit one uses 11..2. The CNPJ table works the same way for 12 and 13
            // digits. A non-digit character makes parseInt throw.
            soma += digito * peso[peso.size - str.length + indice]
            indice--
        }
        // Remainders 0 and 1 give 11 and 10, which both map to 0; a remainder of 3 gives 8.
        soma = 11 - soma % 11
        return if (soma > 9) 0 else soma
    }


    fun isValidCPF(cpf:String):Boolean{
        if (cpf.length != 11) {
            return false
        }
        //condições de rejeição
        if (cpf.toCharArray().distinct().size == 1) {
            return false
        }

        var digito1 = calcularDigito(cpf.substring(0, 9), pesoCPF)
        var digito2 = calcularDigito(cpf.substring(0, 9) + digito1, pesoCPF)
        return cpf == cpf.substring(0, 9) + digito1.toString() + digito2.toString()

    }

    fun isValidCNPJ(cnpj:String):Boolean{
        if (cnpj.length != 14)
            return false

        var digito1 = calcularDigito(cnpj.substring(0, 12), pesoCNPJ)
        var digito2 = calcularDigito(cnpj.substring(0, 12) + digito1, pesoCNPJ)
        return cnpj == cnpj.substring(0, 12) + digito1.toString() + digito2.toString()
    }

    object CpfTextWatcher{

        private var maskCPF="###.###.###-##"

        fun unmask(s:String):String{
            return s.replace(Regex("[^0-9]*"), "")
        }

        fun insert(editText: EditText):TextWatcher{
               return object:TextWatcher{
                   internal var old = ""
                   internal var isUpdating = false

                   override fun beforeTextChanged(
                       s: CharSequence,
                       start: Int,
                       count: Int,
                       after: Int
                   ) {

                   }

                   override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                       val str = unmask(text.toString())
                       var mascara = ""
                       //posição atual em str
                       var i = 0

                       // The setText call below fires this callback again; that nested call only
                       // records the new digits as old and clears the flag.
                       if (isUpdating) {
                           old = str
                           isUpdating = false
                           return
                       }

                       for (m in maskCPF.toCharArray())
                       {
                           // Separators are added while typing. When deleting, they are added only
                           // before the last digit, so "1234" shrinking to "123" yields "123"
                           // rather than "123.".
                           if (m != '#' && str.length > old.length
                               || m != '#' && str.length < old.length
                               && str.length != i)
                           {
                               mascara += m
                           }
                           else {
                               try
                               {
                                   mascara += str[i]
                                   i++;
                               }
                               catch (e: Exception)
                               {
                                   // Running out of digits ends the mask early. Digits beyond the
                                   // eleventh are dropped.
                                   break;
                               }
                           }
                       }

                       isUpdating = true
                       editText.setText(mascara)
                       editText.setSelection(mascara.length)
                   }

                   override fun afterTextChanged(s: Editable) {
                   }

               }
        }
    }
}

fun String.isValidCpf():Boolean{
    return CpfUtils.isValidCPF(this)
}

fun String.isValidCnpj():Boolean{
    return CpfUtils.isValidCNPJ(this)
}

/**
 * Needs at least 14 characters or substring throws; "12345678000195" becomes "12.345.678/0001-95".
 */
fun String.formatCnpj():String{
    return String.format("%s.%s.%s/%s-%s",
        this.substring(0,2), //xx
        this.substring(2,5), //xxx
        this.substring(5,8), //xxx
        this.substring(8,12), //xxxx
        this.substring(12,14) //xx
    )
}

@file:JvmName("CpfUtilsKt")

package com.app.revenda.utils

fun String.isValidCpf():Boolean{
    return CpfUtils.isValidCPF(this)
}

fun String.isValidCnpj():Boolean{
    return CpfUtils.isValidCNPJ(this)
}

fun String.formatCnpj():String{
    return String.format("%s.%s.%s/%s-%s",
        this.substring(0,2), //xx
        this.substring(2,5), //xxx
        this.substring(5,8), //xxx
        this.substring(8,12), //xxxx
        this.substring(12,14) //xx
    )
}

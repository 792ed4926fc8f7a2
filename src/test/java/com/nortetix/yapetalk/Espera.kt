package com.nortetix.yapetalk

import android.os.Looper
import org.robolectric.Shadows.shadowOf

// CajaViewModel publica en el looper principal desde su propio hilo: se espera a ese hilo
// y se vacía el looper (salvo con vaciarLooper = false) hasta que se cumpla la condición.
fun esperarHasta(vaciarLooper: Boolean = true, condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + 5000
    while (true) {
        if (vaciarLooper) shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        check(System.currentTimeMillis() < limite) { "Tiempo de espera agotado" }
        Thread.sleep(10)
    }
}

package com.nortetix.yapetalk

import android.content.Context
import android.os.Handler
import android.os.Looper

// CLASE: CajaViewModel
// Propósito: Consultar y modificar el estado de la caja en segundo plano
//            y notificarlo a un listener en el hilo principal.

class CajaViewModel(private val context: Context) {

    private val dbHelper = DatabaseHelper(context)
    private val handler = Handler(Looper.getMainLooper())
    private var listener: CajaStateListener? = null

    // Interface para que la Activity se suscriba a los cambios de estado
    interface CajaStateListener {
        fun onCajaStateChanged(cajaActivaId: Int?, saldoInicial: Double, totalRecaudado: Double)
    }

    fun registerListener(listener: CajaStateListener) {
        this.listener = listener
        // Registering triggers an immediate refresh, so a new listener gets the current state
        // without waiting for a change.
        refrescarEstadoCaja() // Refresco inicial al suscribirse
    }

    fun unregisterListener() {
        this.listener = null
    }

    // Consulta la base de datos en un hilo secundario y notifica a la UI de forma segura
    fun refrescarEstadoCaja() {
        // Each call starts its own thread, and the result is posted to the main looper.
        Thread {
            val cajaActivaId = dbHelper.obtenerCajaActiva()
            // With no active caja, the listener receives a null id with both totals at 0.0.
            var saldoInicial = 0.0
            var totalRecaudado = 0.0

            if (cajaActivaId != null) {
                val db = dbHelper.readableDatabase
                val cursor = db.rawQuery(
                    "SELECT ${DatabaseHelper.COLUMN_SALDO_INICIAL}, ${DatabaseHelper.COLUMN_TOTAL_RECAUDADO} FROM ${DatabaseHelper.TABLE_CAJAS} WHERE ${DatabaseHelper.COLUMN_CAJA_ID} = ?",
                    arrayOf(cajaActivaId.toString())
                )
                if (cursor.moveToFirst()) {
                    saldoInicial = cursor.getDouble(0)
                    totalRecaudado = cursor.getDouble(1)
                }
                cursor.close()
            }

            // Entregar el resultado al listener en el hilo principal de la UI
            handler.post {
                // The listener is read when the post runs, so after unregisterListener nothing is
                // delivered.
                listener?.onCajaStateChanged(cajaActivaId, saldoInicial, totalRecaudado)
            }
        }.start()
    }

    // Encapsula la acción de dominio de abrir caja
    fun abrirNuevaCaja(saldoInicial: Double, onComplete: (cajaId: Long) -> Unit) {
        Thread {
            val nuevaCajaId = dbHelper.abrirCaja(saldoInicial)
            handler.post {
                // The refresh only starts a thread here, so onComplete runs before the listener
                // sees the new caja.
                refrescarEstadoCaja() // Refrescar la UI tras el cambio en la base de datos
                onComplete(nuevaCajaId)
            }
        }.start()
    }
}

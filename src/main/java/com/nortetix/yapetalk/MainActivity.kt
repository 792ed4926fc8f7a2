/*
 * Builds a vertical screen in code with a status text, a decimal amount field and an open button,
 * and shows the cash box state that a CajaViewModel pushes to it. The activity listens to the view
 * model only between onStart and onStop, so the status text changes only through
 * onCajaStateChanged. A tap parses the field and, only for a valid number, asks the view model to
 * open a box, then shows a toast with the new id in the callback.
 */
package com.nortetix.yapetalk

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

// CLASE: MainActivity
// Propósito: Mostrar el estado de la caja y abrir una nueva con el saldo inicial escrito.

class MainActivity : Activity(), CajaViewModel.CajaStateListener {

    private lateinit var viewModel: CajaViewModel
    private lateinit var textoEstado: TextView
    private lateinit var campoSaldo: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model gets the activity as its context and is built once per onCreate.
        viewModel = CajaViewModel(this)
        textoEstado = TextView(this)
        campoSaldo = EditText(this).apply {
            hint = "Saldo inicial"
            // Digits plus a decimal point; the signed flag is not set, so the number keyboard
            // offers no minus sign.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val botonAbrir = Button(this).apply {
            text = "Abrir caja"
            setOnClickListener { abrirCaja() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(textoEstado)
            addView(campoSaldo)
            addView(botonAbrir)
        })
    }

    override fun onStart() {
        super.onStart()
        viewModel.registerListener(this)
    }

    override fun onStop() {
        // Removing the listener before super.onStop means states still pending are not delivered
        // to a stopped screen, as CajaViewModelTest checks.
        viewModel.unregisterListener()
        super.onStop()
    }

    override fun onCajaStateChanged(cajaActivaId: Int?, saldoInicial: Double, totalRecaudado: Double) {
        // A null id means no open box; with id 1, 150.5 and 0.0 the text is "Caja 1", "Saldo
        // inicial: 150.5" and "Total recaudado: 0.0" on three lines.
        textoEstado.text = if (cajaActivaId == null) {
            "No hay caja abierta"
        } else {
            "Caja $cajaActivaId\nSaldo inicial: $saldoInicial\nTotal recaudado: $totalRecaudado"
        }
    }

    // Un monto vacío o no numérico no abre nada
    private fun abrirCaja() {
        // "150.5" parses to 150.5, while "" and "abc" give null and end the method early.
        val saldoInicial = campoSaldo.text.toString().toDoubleOrNull() ?: return
        // The callback receives the id of the new box, which the test sees as 1L for the first
        // box.
        viewModel.abrirNuevaCaja(saldoInicial) { cajaId ->
            Toast.makeText(this, "Caja $cajaId abierta", Toast.LENGTH_SHORT).show()
        }
    }
}

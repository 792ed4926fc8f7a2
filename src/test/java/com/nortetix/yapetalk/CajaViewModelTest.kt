/*
 * Runs CajaViewModel under Robolectric and records each state the view model delivers to a
 * listener, in order. The single test expects the empty state on registering, a new state after
 * opening a box, and nothing after unregistering. esperarHasta polls and drains the main looper,
 * because results arrive asynchronously.
 */
package com.nortetix.yapetalk

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CajaViewModelTest {

    private val estados = mutableListOf<Triple<Int?, Double, Double>>()
    private val listener = object : CajaViewModel.CajaStateListener {
        override fun onCajaStateChanged(cajaActivaId: Int?, saldoInicial: Double, totalRecaudado: Double) {
            // Fails the test if any state reaches the listener off the main looper.
            assertTrue(Looper.myLooper() == Looper.getMainLooper())
            estados.add(Triple(cajaActivaId, saldoInicial, totalRecaudado))
        }
    }

    @Test
    fun entregaElEstadoAlRegistrarYTrasAbrirYNadaTrasDesregistrar() {
        val viewModel = CajaViewModel(RuntimeEnvironment.getApplication())
        viewModel.registerListener(listener)
        esperarHasta { estados.isNotEmpty() }
        // On a fresh database the first state is the no-open-box one: null id and zero amounts.
        assertEquals(Triple(null, 0.0, 0.0), estados[0])

        var nuevaCajaId: Long? = null
        viewModel.abrirNuevaCaja(80.0) { nuevaCajaId = it }
        esperarHasta { estados.size == 2 }
        // The first box on an empty table gets id 1, both in the callback and in the second state,
        // (1, 80.0, 0.0).
        assertEquals(1L, nuevaCajaId)
        assertEquals(Triple(1, 80.0, 0.0), estados[1])

        viewModel.unregisterListener()
        viewModel.refrescarEstadoCaja()
        // Se espera a que el hilo del refresco publique en el looper principal, sin ejecutarlo aún.
        esperarHasta(vaciarLooper = false) { !shadowOf(Looper.getMainLooper()).isIdle }
        // Running the queued message only now, after unregistering, must not add a third state.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, estados.size)
    }
}

/*
 * Starts MainActivity from the launcher intent the manifest declares and drives its screen through
 * the views, picked by their position in the layout. The test expects the empty status first, no
 * effect from a blank or non-numeric amount, and then a valid amount that opens box 1. It then
 * checks the status text, the toast and that exactly one sync request was queued.
 */
package com.nortetix.yapetalk

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun abreCajaConElSaldoEscritoYNadaConMontoVacio() {
        // Se arranca como el lanzador: la actividad que el manifiesto declara para MAIN/LAUNCHER
        val app = RuntimeEnvironment.getApplication()
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, lanzador.component!!.className)
        // setup() runs the lifecycle through resume, so the activity is already registered as a
        // listener.
        val actividad = Robolectric.buildActivity(MainActivity::class.java, lanzador).setup().get()

        // The child indices follow the addView order in MainActivity.onCreate, so reordering the
        // views breaks these casts.
        val vista = actividad.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val estado = vista.getChildAt(0) as TextView
        val campo = vista.getChildAt(1) as EditText
        val boton = vista.getChildAt(2) as Button
        // The status text stays empty until the first state arrives asynchronously.
        esperarHasta { estado.text.isNotEmpty() }
        assertEquals("No hay caja abierta", estado.text.toString())

        campo.setText("")
        boton.performClick()
        campo.setText("abc")
        // Neither click may open a box: if one did, the later box would not be 1 and the queue
        // would hold more than one entry.
        boton.performClick()

        campo.setText("150.5")
        boton.performClick()
        esperarHasta { estado.text.startsWith("Caja") }
        println("Pantalla de MainActivity:\n${estado.text}")
        assertEquals("Caja 1\nSaldo inicial: 150.5\nTotal recaudado: 0.0", estado.text.toString())
        assertEquals("Caja 1 abierta", ShadowToast.getTextOfLatestToast())
        // A second helper reads the same database file; its single entry is the opening request.
        assertEquals(1, DatabaseHelper(actividad).obtenerColaPendiente().size)
    }
}

/*
 * Tests DatabaseHelper under Robolectric against the app database: opening and closing cash boxes,
 * recording payments with a hash that skips duplicates, consolidating held payments, the pending
 * sync queue, purging old rows and upgrading from schema versions 3 and 4. Results are read back
 * through raw SQL with consultar or through obtenerColaPendiente. The helper is closed after each
 * test.
 */
package com.nortetix.yapetalk

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    private val contexto = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the upgrade test can write an old database file before the helper first opens it.
     */
    private val dbHelper by lazy { DatabaseHelper(contexto) }

    @After
    fun cerrar() = dbHelper.close()

    /**
     * Returns column 0 of each row as text, so estado 1 reads as "1" and a REAL 180.0 reads as
     * "180.0".
     */
    private fun consultar(sql: String, vararg args: String): List<String?> {
        val cursor = dbHelper.readableDatabase.rawQuery(sql, args)
        val filas = mutableListOf<String?>()
        while (cursor.moveToNext()) filas.add(cursor.getString(0))
        cursor.close()
        return filas
    }

    /**
     * single() fails unless exactly one row matches, and !! fails on a NULL total.
     */
    private fun totalRecaudado(cajaId: Int) =
        consultar("SELECT total_recaudado FROM jornadas_caja WHERE id = ?", cajaId.toString()).single()!!.toDouble()

    private fun endpoints() = dbHelper.obtenerColaPendiente().map { it.endpoint }

    @Test
    fun creaLaBaseNuevaEnVersion5ConWal() {
        val db = dbHelper.writableDatabase
        assertEquals(5, db.version)
        assertTrue(db.isWriteAheadLoggingEnabled)
    }

    @Test
    fun abrirCajaLaDejaActivaYEncolaLaApertura() {
        val id = dbHelper.abrirCaja(100.0).toInt()
        assertEquals(id, dbHelper.obtenerCajaActiva())
        // Estado 1 marks the box as active; after closing it reads 0.
        assertEquals(listOf("1"), consultar("SELECT estado FROM jornadas_caja WHERE id = ?", id.toString()))
        val apertura = dbHelper.obtenerColaPendiente().single()
        // Opening queues exactly one request, with the opening amount in the payload.
        assertEquals("/caja/abrir" to """{"monto_apertura": 100.0}""", apertura.endpoint to apertura.payload)
    }

    @Test
    fun registrarYapeoSumaSoloLosDeJornadaYEncolaLaNotificacion() {
        val caja = dbHelper.abrirCaja(0.0).toInt()
        dbHelper.registrarYapeo(caja, "Ana", 10.0, "2026-12-17 09:00:00")
        dbHelper.registrarYapeo(caja, "Luis", 4.0, "2026-12-17 09:05:00", "EN_ESPERA")
        // Only the 10.0 payment counts toward the total; the 4.0 one held as EN_ESPERA does not,
        // though both queue a notification.
        assertEquals(10.0, totalRecaudado(caja), 0.0)
        assertEquals(listOf("/caja/abrir", "/registrar_notificacion", "/registrar_notificacion"), endpoints())
    }

    @Test
    fun unYapeoRepetidoSeIgnoraConHashCalculadoODado() {
        val caja = dbHelper.abrirCaja(0.0).toInt()
        dbHelper.registrarYapeo(caja, "Ana", 10.0, "2026-12-17 09:00:00")
        // Lowercase hex SHA-256 of name, amount and date joined by colons, two digits per byte;
        // the last queued payload must carry it.
        val hash = MessageDigest.getInstance("SHA-256").digest("Ana:10.0:2026-12-17 09:00:00".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals("""{"notificacion_texto": "$hash"}""", dbHelper.obtenerColaPendiente().last().payload)

        // Both the exact repeat and a different payment given the same hash are skipped: the total
        // stays 10.0, the queue holds the opening plus one notification, and the table holds one
        // row.
        dbHelper.registrarYapeo(caja, "Ana", 10.0, "2026-12-17 09:00:00")
        dbHelper.registrarYapeo(caja, "Otro", 50.0, "2026-12-17 11:00:00", hashIdempotencia = hash)
        assertEquals(10.0, totalRecaudado(caja), 0.0)
        assertEquals(2, endpoints().size)
        assertEquals(listOf("1"), consultar("SELECT COUNT(*) FROM yapeos_jornada"))
    }

    @Test
    fun consolidarSumaLoEnEsperaUnaSolaVez() {
        val caja = dbHelper.abrirCaja(0.0).toInt()
        dbHelper.registrarYapeo(caja, "Ana", 10.0, "2026-12-17 09:00:00", "EN_ESPERA")
        dbHelper.registrarYapeo(caja, "Luis", 5.5, "2026-12-17 09:05:00", "EN_ESPERA")
        dbHelper.consolidarYapeosExcedentes(caja)
        // The second call finds nothing held, so the total is 10.0 + 5.5 = 15.5 rather than 31.0.
        dbHelper.consolidarYapeosExcedentes(caja)
        assertEquals(15.5, totalRecaudado(caja), 0.0)
        assertEquals(listOf("JORNADA", "JORNADA"), consultar("SELECT estado_imputacion FROM yapeos_jornada"))
    }

    @Test
    fun cerrarCajaGuardaLosValoresDadosYEncolaElCierre() {
        val caja = dbHelper.abrirCaja(50.0).toInt()
        dbHelper.registrarYapeo(caja, "Ana", 10.0, "2026-12-17 09:00:00")
        // The closing values are stored as given: total 125.0 replaces the 10.0 recorded and is
        // not recomputed.
        dbHelper.cerrarCaja(caja, 180.0, 125.0, 5.0)
        assertEquals(
            listOf("180.0|125.0|5.0|0"),
            consultar("SELECT saldo_final_real || '|' || total_recaudado || '|' || diferencia || '|' || estado FROM jornadas_caja")
        )
        assertNull(dbHelper.obtenerCajaActiva())
        val cierre = dbHelper.obtenerColaPendiente().last()
        assertEquals("/caja/cerrar" to """{"monto_cierre": 180.0}""", cierre.endpoint to cierre.payload)
    }

    @Test
    fun laColaVuelveEnOrdenYSinLoEliminado() {
        dbHelper.encolarPeticion("/a", "1")
        dbHelper.encolarPeticion("/b", "2")
        dbHelper.encolarPeticion("/c", "3")
        assertEquals(listOf("/a", "/b", "/c"), endpoints())
        // Deletes the middle entry by its id; the others keep their order.
        dbHelper.eliminarDeCola(dbHelper.obtenerColaPendiente()[1].id)
        assertEquals(listOf("/a", "/c"), endpoints())
    }

    @Test
    fun purgaLoAntiguoYConservaLaCajaActivaYLoReciente() {
        val db = dbHelper.writableDatabase
        val viejaCerrada = dbHelper.abrirCaja(1.0).toInt()
        dbHelper.cerrarCaja(viejaCerrada, 1.0, 0.0, 0.0)
        val recienteCerrada = dbHelper.abrirCaja(2.0).toInt()
        dbHelper.cerrarCaja(recienteCerrada, 2.0, 0.0, 0.0)
        val viejaActiva = dbHelper.abrirCaja(3.0).toInt()
        // Backdates the old closed box and the active box so that only those two look old to the
        // purge.
        db.execSQL(
            "UPDATE jornadas_caja SET fecha_apertura = '2000-01-01 08:00:00' WHERE id IN (?, ?)",
            arrayOf(viejaCerrada, viejaActiva)
        )
        val hoy = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        dbHelper.registrarYapeo(viejaActiva, "Ana", 1.0, "2000-01-01 10:00:00")
        dbHelper.registrarYapeo(viejaActiva, "Luis", 2.0, hoy)

        dbHelper.purgarDatosAntiguos()
        // The old closed box is deleted, while the recent closed box and the old active box
        // remain.
        assertEquals(listOf("$recienteCerrada", "$viejaActiva"), consultar("SELECT id FROM jornadas_caja ORDER BY id"))
        // Under the kept active box, the payment with an old date is purged and only the one dated
        // now stays.
        assertEquals(listOf("Luis"), consultar("SELECT emisor_nombre FROM yapeos_jornada"))
    }

    @Test
    fun actualizaDesdeLasVersiones3Y4YRegistraYapeos() {
        // Version 3 lacks estado_imputacion and the queue table; version 4 has both.
        for (version in listOf(3, 4)) {
            // Deleting first means each pass starts from the handwritten schema only.
            contexto.deleteDatabase("yapetalk.db")
            SQLiteDatabase.openOrCreateDatabase(contexto.getDatabasePath("yapetalk.db"), null).use { vieja ->
                vieja.execSQL(
                    "CREATE TABLE jornadas_caja (id INTEGER PRIMARY KEY AUTOINCREMENT, fecha_apertura TEXT, " +
                        "fecha_cierre TEXT, saldo_inicial REAL, saldo_final_real REAL, " +
                        "total_recaudado REAL DEFAULT 0.0, diferencia REAL, estado INTEGER DEFAULT 1)"
                )
                val estado = if (version == 4) ", estado_imputacion TEXT DEFAULT 'JORNADA'" else ""
                vieja.execSQL(
                    "CREATE TABLE yapeos_jornada (id INTEGER PRIMARY KEY AUTOINCREMENT, jornada_id INTEGER, " +
                        "emisor_nombre TEXT, monto REAL, fecha_pago TEXT$estado)"
                )
                if (version == 4) {
                    vieja.execSQL("CREATE TABLE cola_sincronizacion (id INTEGER PRIMARY KEY AUTOINCREMENT, endpoint TEXT, payload TEXT)")
                }
                vieja.execSQL("INSERT INTO jornadas_caja (saldo_inicial, estado) VALUES (20.0, 1)")
                // The helper sees this stored version on its next open and upgrades from it to 5.
                vieja.version = version
            }

            // The row inserted with estado 1 must be found as the active box after the upgrade.
            val caja = dbHelper.obtenerCajaActiva()!!
            dbHelper.registrarYapeo(caja, "Luis", 3.0, "2026-12-17 10:00:00")
            // The repeat is skipped after the upgrade too, so the total is 3.0, not 6.0, and only
            // one notification is queued.
            dbHelper.registrarYapeo(caja, "Luis", 3.0, "2026-12-17 10:00:00")
            assertEquals(5, dbHelper.writableDatabase.version)
            assertEquals("versión $version", 3.0, totalRecaudado(caja), 0.0)
            assertEquals(listOf("/registrar_notificacion"), endpoints())
            // Copying existing hashes into new rows must break a uniqueness constraint on
            // hash_idempotencia set up by the upgrade.
            assertThrows(SQLiteConstraintException::class.java) {
                dbHelper.writableDatabase.execSQL("INSERT INTO yapeos_jornada (hash_idempotencia) SELECT hash_idempotencia FROM yapeos_jornada")
            }
            // Closing lets the same lazy helper reopen the rebuilt file, and run the upgrade
            // again, on the next pass.
            dbHelper.close()
        }
    }
}

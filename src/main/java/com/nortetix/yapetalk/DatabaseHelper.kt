package com.nortetix.yapetalk

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.security.MessageDigest

/**
 * CLASE: DatabaseHelper
 * Propósito: Centralizar toda la lógica de la base de datos: jornadas de caja, yapeos
 *            (con hash SHA-256 de idempotencia) y la cola de peticiones pendientes al backend.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "yapetalk.db"
        /**
         * onUpgrade keys its steps to versions below 4 and below 5, so a new step needs a new
         * version.
         */
        private const val DATABASE_VERSION = 5

        // Tablas y Columnas - Tabla de Cajas
        const val TABLE_CAJAS = "jornadas_caja"
        const val COLUMN_CAJA_ID = "id"
        const val COLUMN_FECHA_APERTURA = "fecha_apertura"
        const val COLUMN_FECHA_CIERRE = "fecha_cierre"
        const val COLUMN_SALDO_INICIAL = "saldo_inicial"
        const val COLUMN_SALDO_FINAL_REAL = "saldo_final_real"
        const val COLUMN_TOTAL_RECAUDADO = "total_recaudado"
        const val COLUMN_DIFERENCIA = "diferencia"
        const val COLUMN_ESTADO = "estado" // 1: Activa, 0: Cerrada

        // Tablas y Columnas - Tabla de Yapeos
        const val TABLE_YAPEOS = "yapeos_jornada"
        const val COLUMN_YAPEO_ID = "id"
        const val COLUMN_FK_CAJA = "jornada_id"
        const val COLUMN_REMITENTE = "emisor_nombre"
        const val COLUMN_MONTO = "monto"
        const val COLUMN_FECHA_HORA = "fecha_pago"
        const val COLUMN_ESTADO_IMPUTACION = "estado_imputacion" // JORNADA, EN_ESPERA
        const val COLUMN_HASH_IDEMPOTENCIA = "hash_idempotencia" // Hash SHA-256 para idempotencia criptográfica

        // Tabla - Cola de Sincronizacion pendiente para enviar
        const val TABLE_COLA = "cola_sincronizacion"
        const val COLUMN_COLA_ID = "id"
        const val COLUMN_COLA_ENDPOINT = "endpoint"
        const val COLUMN_COLA_PAYLOAD = "payload"
    }

    /**
     * Solicita habilitar Write-Ahead Logging (WAL) en SQLite para incrementar la concurrencia.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // WAL lets the background read in CajaViewModel run alongside writes on this database.
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTableCaja = """
            CREATE TABLE $TABLE_CAJAS (
                $COLUMN_CAJA_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_FECHA_APERTURA TEXT,
                $COLUMN_FECHA_CIERRE TEXT,
                $COLUMN_SALDO_INICIAL REAL,
                $COLUMN_SALDO_FINAL_REAL REAL,
                $COLUMN_TOTAL_RECAUDADO REAL DEFAULT 0.0,
                $COLUMN_DIFERENCIA REAL,
                $COLUMN_ESTADO INTEGER DEFAULT 1
            )
        """
        db.execSQL(createTableCaja)

        val createTableYapeos = """
            CREATE TABLE $TABLE_YAPEOS (
                $COLUMN_YAPEO_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_FK_CAJA INTEGER,
                $COLUMN_REMITENTE TEXT,
                $COLUMN_MONTO REAL,
                $COLUMN_FECHA_HORA TEXT,
                $COLUMN_ESTADO_IMPUTACION TEXT DEFAULT 'JORNADA',
                $COLUMN_HASH_IDEMPOTENCIA TEXT UNIQUE,
                FOREIGN KEY ($COLUMN_FK_CAJA) REFERENCES $TABLE_CAJAS($COLUMN_CAJA_ID)
            )
        """
        db.execSQL(createTableYapeos)

        val createTableCola = """
            CREATE TABLE $TABLE_COLA (
                $COLUMN_COLA_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_COLA_ENDPOINT TEXT,
                $COLUMN_COLA_PAYLOAD TEXT
            )
        """
        db.execSQL(createTableCola)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The blocks are cumulative, so an install older than 4 runs both in order.
        if (oldVersion < 4) {
            // Existing rows read the default, so old payments count as 'JORNADA'.
            db.execSQL("ALTER TABLE $TABLE_YAPEOS ADD COLUMN $COLUMN_ESTADO_IMPUTACION TEXT DEFAULT 'JORNADA'")

            // Si es una actualización desde versiones anteriores, asegurar la tabla de cola (persistencia asíncrona)
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_COLA (
                    $COLUMN_COLA_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COLUMN_COLA_ENDPOINT TEXT,
                    $COLUMN_COLA_PAYLOAD TEXT
                )
            """)
        }
        if (oldVersion < 5) {
            // Migración de idempotencia criptográfica SHA-256
            try {
                // Any failure here is logged and swallowed, so the upgrade still finishes at
                // version 5.
                // SQLite no admite ADD COLUMN con UNIQUE: columna simple y luego un índice único.
                db.execSQL("ALTER TABLE $TABLE_YAPEOS ADD COLUMN $COLUMN_HASH_IDEMPOTENCIA TEXT")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_yapeos_hash ON $TABLE_YAPEOS($COLUMN_HASH_IDEMPOTENCIA)")
            } catch (e: Exception) {
                Log.w("DatabaseHelper", "La columna hash_idempotencia ya existía o falló la migración: ${e.message}")
            }
        }
    }

    // --- MÉTODOS DE NEGOCIO ---

    /**
     * Abre una nueva jornada de caja y encola su apertura para el backend.
     */
    fun abrirCaja(saldoInicial: Double): Long {
        val db = this.writableDatabase
        val values = ContentValues()
        
        // purgarDatosAntiguos compares this text against date(), so "yyyy-MM-dd HH:mm:ss" must
        // sort as text. Any time on the cutoff day sorts after the bare cutoff date, so that day
        // is kept.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
        values.put(COLUMN_FECHA_APERTURA, sdf.format(java.util.Date()))
        values.put(COLUMN_SALDO_INICIAL, saldoInicial)
        values.put(COLUMN_TOTAL_RECAUDADO, 0.0)
        values.put(COLUMN_ESTADO, 1) // 1 = Caja Activa
        
        // insert returns the new row id, or -1 on failure. The queue entry below is added either
        // way.
        val id = db.insert(TABLE_CAJAS, null, values)
        
        // Encolar la apertura de caja para el backend
        val payloadCaja = """{"monto_apertura": $saldoInicial}"""
        encolarPeticion("/caja/abrir", payloadCaja)
        
        return id
    }

    /**
     * Retorna el ID de la caja actualmente abierta (Estado = 1).
     */
    fun obtenerCajaActiva(): Int? {
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $COLUMN_CAJA_ID FROM $TABLE_CAJAS WHERE $COLUMN_ESTADO = 1",
            null
        )
        var cajaId: Int? = null
        if (cursor.moveToFirst()) {
            cajaId = cursor.getInt(0)
        }
        cursor.close()
        return cajaId
    }

    /**
     * Registra un pago individual vinculado a la jornada indicada y encola su notificación al backend.
     */
    fun registrarYapeo(cajaId: Int?, remitente: String, monto: Double, fechaHora: String, estadoImputacion: String = "JORNADA", hashIdempotencia: String = "") {
        val db = this.writableDatabase
        
        // Si por alguna razón no se pasa un hash, generarlo (escudo de seguridad adicional)
        val hashFinal = hashIdempotencia.ifEmpty {
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                val rawString = "$remitente:$monto:$fechaHora"
                // Kotlin's toByteArray encodes as UTF-8.
                val hashBytes = digest.digest(rawString.toByteArray())
                hashBytes.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                "${remitente}${monto}${fechaHora}".hashCode().toString()
            }
        }

        // Verificar si ya existe un yapeo con este hash para rechazar inserción (Idempotencia criptográfica silenciada)
        val cursor = db.rawQuery(
            "SELECT $COLUMN_YAPEO_ID FROM $TABLE_YAPEOS WHERE $COLUMN_HASH_IDEMPOTENCIA = ?",
            arrayOf(hashFinal)
        )
        // A duplicate returns here, before the transaction, so the totals and the queue stay
        // untouched.
        val existe = cursor.moveToFirst()
        cursor.close()

        if (existe) {
            Log.d("YapeDatabase", "Transacción duplicada detectada criptográficamente e ignorada localmente.")
            return
        }

        db.beginTransaction()
        try {
            val values = ContentValues()
            // A null cajaId is stored as NULL.
            values.put(COLUMN_FK_CAJA, cajaId)
            values.put(COLUMN_REMITENTE, remitente)
            values.put(COLUMN_MONTO, monto)
            values.put(COLUMN_FECHA_HORA, fechaHora)
            values.put(COLUMN_ESTADO_IMPUTACION, estadoImputacion)
            values.put(COLUMN_HASH_IDEMPOTENCIA, hashFinal)
            
            db.insert(TABLE_YAPEOS, null, values)
            
            // Incrementar saldo a la caja si se imputa en la jornada actual
            if (cajaId != null && estadoImputacion == "JORNADA") {
                db.execSQL(
                    "UPDATE $TABLE_CAJAS SET $COLUMN_TOTAL_RECAUDADO = $COLUMN_TOTAL_RECAUDADO + ? WHERE $COLUMN_CAJA_ID = ?",
                    arrayOf(monto.toString(), cajaId.toString())
                )
            }
            // The payment row and the total update commit together or not at all.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // --- Encolar la notificación para el backend (no bloqueante) ---
        val payloadYapeo = """{"notificacion_texto": "$hashFinal"}"""
        encolarPeticion("/registrar_notificacion", payloadYapeo)
    }

    /**
     * Consolida los yapeos EN_ESPERA, sumándolos al saldo de la jornada actual.
     */
    fun consolidarYapeosExcedentes(cajaId: Int) {
        val db = this.writableDatabase
        // Adding the sum and flipping the rows share one transaction. A second run then finds no
        // 'EN_ESPERA' rows and adds nothing, e.g. 10.0 and 5.5 waiting add 15.5 exactly once.
        db.beginTransaction()
        try {
            // Sumar el saldo total acumulado en espera a la jornada
            val cursor = db.rawQuery(
                "SELECT SUM($COLUMN_MONTO) FROM $TABLE_YAPEOS WHERE $COLUMN_FK_CAJA = ? AND $COLUMN_ESTADO_IMPUTACION = 'EN_ESPERA'",
                arrayOf(cajaId.toString())
            )
            var saldoEspera = 0.0
            if (cursor.moveToFirst()) {
                saldoEspera = cursor.getDouble(0)
            }
            cursor.close()
            
            if (saldoEspera > 0) {
                db.execSQL(
                    "UPDATE $TABLE_CAJAS SET $COLUMN_TOTAL_RECAUDADO = $COLUMN_TOTAL_RECAUDADO + ? WHERE $COLUMN_CAJA_ID = ?",
                    arrayOf(saldoEspera.toString(), cajaId.toString())
                )
            }
            
            // Cambiar los yapeos de EN_ESPERA a JORNADA para formalizar su vinculación
            db.execSQL(
                "UPDATE $TABLE_YAPEOS SET $COLUMN_ESTADO_IMPUTACION = 'JORNADA' WHERE $COLUMN_FK_CAJA = ? AND $COLUMN_ESTADO_IMPUTACION = 'EN_ESPERA'",
                arrayOf(cajaId.toString())
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Cierra la jornada indicada y registra el cuadre final.
     */
    fun cerrarCaja(cajaId: Int, saldoReal: Double, recaudadoFinal: Double, diferencia: Double) {
        val db = this.writableDatabase
        val values = ContentValues()
        
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
        values.put(COLUMN_FECHA_CIERRE, sdf.format(java.util.Date()))
        values.put(COLUMN_SALDO_FINAL_REAL, saldoReal)
        // The total is overwritten with the caller's value, not accumulated. diferencia is stored
        // as given and not computed here.
        values.put(COLUMN_TOTAL_RECAUDADO, recaudadoFinal)
        values.put(COLUMN_DIFERENCIA, diferencia)
        values.put(COLUMN_ESTADO, 0) // 0 = Caja Cerrada
        
        db.update(TABLE_CAJAS, values, "$COLUMN_CAJA_ID = ?", arrayOf(cajaId.toString()))

        // Encolar el cierre de caja para el backend
        val payloadCierre = """{"monto_cierre": $saldoReal}"""
        encolarPeticion("/caja/cerrar", payloadCierre)
    }

    /**
     * Encola una petición al backend en la base de datos local.
     */
    fun encolarPeticion(endpoint: String, payload: String) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_COLA_ENDPOINT, endpoint)
        values.put(COLUMN_COLA_PAYLOAD, payload)
        db.insert(TABLE_COLA, null, values)
    }

    /**
     * Obtiene todas las peticiones en espera de sincronización.
     */
    fun obtenerColaPendiente(): List<ColaRegistro> {
        val lista = mutableListOf<ColaRegistro>()
        val db = this.readableDatabase
        // Ascending id replays requests in the order they were queued, so an opening goes before
        // its payments and closing.
        val cursor = db.rawQuery("SELECT $COLUMN_COLA_ID, $COLUMN_COLA_ENDPOINT, $COLUMN_COLA_PAYLOAD FROM $TABLE_COLA ORDER BY $COLUMN_COLA_ID ASC", null)
        while (cursor.moveToNext()) {
            val id = cursor.getInt(0)
            val endpoint = cursor.getString(1)
            val payload = cursor.getString(2)
            lista.add(ColaRegistro(id, endpoint, payload))
        }
        cursor.close()
        return lista
    }

    /**
     * Elimina una petición de sincronización exitosa.
     */
    fun eliminarDeCola(id: Int) {
        val db = this.writableDatabase
        db.delete(TABLE_COLA, "$COLUMN_COLA_ID = ?", arrayOf(id.toString()))
    }

    /**
     * Yapeos are aged by fecha_pago, the string the caller supplied. Only closed cajas (estado 0)
     * are purged, so an active one is kept at any age.
     */
    fun purgarDatosAntiguos() {
        val db = this.writableDatabase
        // Borrar yapeos de hace más de 7 días
        db.execSQL("DELETE FROM $TABLE_YAPEOS WHERE $COLUMN_FECHA_HORA < date('now', '-7 days')")
        // Borrar cierres de caja completados de hace más de 15 días
        db.execSQL("DELETE FROM $TABLE_CAJAS WHERE $COLUMN_FECHA_APERTURA < date('now', '-15 days') AND $COLUMN_ESTADO = 0")
    }
}

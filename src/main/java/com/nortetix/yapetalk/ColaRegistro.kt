package com.nortetix.yapetalk

/**
 * CLASE: ColaRegistro
 * Propósito: Representar un elemento encolado para sincronización en segundo plano.
 */
class ColaRegistro(
    val id: Int,
    val endpoint: String,
    val payload: String
)

/*
 * Derives a database Identifier from a PatientGlance row's id and patientGuid columns.
 */
@file:JvmName("PatientRepositoryKt")

package it.alriro.repository

import it.alriro.database.Identifier
import it.alriro.db.PatientGlance

val PatientGlance.identifier: Identifier
    get() = Identifier(
        id = this.id,
        guid = this.patientGuid
    )

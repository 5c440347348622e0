/*
 * Groups a patient's drug, visit and certificate rows into one value.
 */
package it.alriro.database

import it.alriro.db.Certificate
import it.alriro.db.Drug
import it.alriro.db.Visit

data class PatientRequestsHistory(
    val drugs: List<Drug>,
    val visits: List<Visit>,
    val certificates: List<Certificate>
)

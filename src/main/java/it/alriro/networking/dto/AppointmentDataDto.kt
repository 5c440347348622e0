package it.alriro.networking.dto

import kotlinx.serialization.Serializable

/**
 * The clinic record's appointment data; the app reads none of its keys.
 */
@Serializable
class AppointmentDataDto

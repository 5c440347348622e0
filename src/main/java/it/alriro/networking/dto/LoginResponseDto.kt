/*
 * Shared shape of login responses: a token and the instant it expires.
 */
package it.alriro.networking.dto

import kotlinx.datetime.Instant

sealed interface LoginResponseDto {
  val token: String
  val expirationDate: Instant
}

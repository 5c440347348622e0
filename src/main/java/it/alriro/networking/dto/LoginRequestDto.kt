/*
 * Serializable login request bodies, as a sealed choice between an email with a code and a phone
 * with a code.
 */
package it.alriro.networking.dto

import kotlinx.serialization.Serializable

@Serializable
sealed interface LoginRequestDto {
  @Serializable data class Email(val email: String, val code: String) : LoginRequestDto

  @Serializable class Phone(val phone: String, val code: String) : LoginRequestDto
}

/*
 * Version-one login response: kotlinx.serialization reads the token expiry from the "exp" field
 * using the custom ForAuthTokenExpiry serializer.
 */
package it.alriro.networking.dto

import it.alriro.utils.Serializers
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginV1ResponseDto(
  override val token: String,
  @SerialName("exp") @Serializable(Serializers.ForAuthTokenExpiry::class)
  override val expirationDate: Instant,
) : LoginResponseDto

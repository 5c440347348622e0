@file:JvmName("SettingsSecurityCodeEnableActivityKt")

package it.alriro.home.sidebar.security

// Minimum required length for the security code
const val PIN_MIN_LENGTH = 6

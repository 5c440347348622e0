/*
 * Gives each build environment its base URL; Mock and Stage share one URL.
 */
package it.alriro.config

@Suppress("unused")
enum class AppEnvironment(val mpBaseUrl: String) {
    Mock(mpBaseUrl = "https://app-stage.clinic.example"),

    Stage(mpBaseUrl = "https://app-stage.clinic.example"),

    Production(mpBaseUrl = "https://app.clinic.example"),
}

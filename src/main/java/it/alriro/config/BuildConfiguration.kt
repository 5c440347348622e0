/*
 * Holds build flags and version data, and formats a display version through Strings.version.
 * Non-production builds get a Stage or Mock suffix.
 */
package it.alriro.config

import it.alriro.i18n.Strings

data class BuildConfiguration(
    val isDebug: Boolean,

    internal val appBuildNumber: Long,
    internal val appBuildVersion: String,
    internal val appEnvironment: AppEnvironment,
) {
    /**
     * For example, version 1.2 build 34 on Stage passes "1.2 (34) - Stage".
     */
    val appFullVersion: String
        get() = when (appEnvironment) {
            AppEnvironment.Production -> Strings.version("$appBuildVersion ($appBuildNumber)")
            AppEnvironment.Stage -> Strings.version("$appBuildVersion ($appBuildNumber) - Stage")
            AppEnvironment.Mock -> Strings.version("$appBuildVersion ($appBuildNumber) - Mock")
        }
}

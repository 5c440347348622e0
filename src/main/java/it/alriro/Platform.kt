/*
 * Describes the device and operating system the app runs on.
 */
package it.alriro

interface Platform {
    val idiom: String
    val manufacturer: String
    val model: String
    val name: String
    val osVersion: String
    val type: PlatformType
    val isPhysical: Boolean
    val sdkVersion: String
}

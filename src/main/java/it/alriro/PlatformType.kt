/*
 * Lists the two platform kinds a Platform reports.
 */
package it.alriro

enum class PlatformType {
    Android, IOS,
}

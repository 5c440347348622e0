/*
 * Carries an email address that is not registered, readable through its email property.
 */
package it.alriro.viewmodel.implementation

internal class UnregisteredUserEmailException(val email: String): Exception()

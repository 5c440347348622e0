/*
 * Shares one Koin-injected AuxiliaryViewModel, resolved lazily on first access, with security
 * settings screens built on BaseAuthenticatedActivity.
 */
package it.alriro.home.sidebar.security

import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.viewmodel.AuxiliaryViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class BaseSettingsSecurityActivity : BaseAuthenticatedActivity() {
    protected val auxiliaryViewModel: AuxiliaryViewModel by viewModel()
}

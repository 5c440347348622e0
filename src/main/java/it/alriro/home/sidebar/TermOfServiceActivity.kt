/*
 * Shows the terms of service inside the shared web view screen, with a title and back navigation,
 * loading the page URL that AuxiliaryViewModel provides.
 */
package it.alriro.home.sidebar

import android.os.Bundle

import it.alriro.R
import it.alriro.components.BaseWebViewActivity
import it.alriro.viewmodel.AuxiliaryViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class TermOfServiceActivity : BaseWebViewActivity() {

    // viewmodels
    private val auxiliaryViewModel: AuxiliaryViewModel by viewModel()

    // override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.term_of_service_title)
        setBackEnabled(true)
        loadUrl(auxiliaryViewModel.termOfServicePageUrl)
    }
}

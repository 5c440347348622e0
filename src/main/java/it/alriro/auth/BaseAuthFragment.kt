/*
 * Base for the login flow's fragments: each subclass supplies a title, a confirm label, a confirm
 * action and a skip-email flag, which are pushed into the hosting LoginActivity every time the
 * fragment resumes. The AuthViewModel is scoped to the activity, so every fragment of the flow
 * shares one instance. replace() swaps this fragment into the activity's fragment container.
 */
package it.alriro.auth

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import it.alriro.AppFragment
import it.alriro.R
import it.alriro.viewmodel.AuthViewModel

import org.koin.androidx.viewmodel.ext.android.activityViewModel

abstract class BaseAuthFragment(layoutResId: Int) : Fragment(layoutResId), AppFragment {

    protected val authViewModel: AuthViewModel by activityViewModel()

    protected abstract val title: String

    protected abstract val confirm: String

    protected abstract val onConfirm: () -> Unit

    protected abstract val isSkipEmailVisible: Boolean?

    override fun onResume() {
        super.onResume()
        // The host must be a LoginActivity, or this cast throws.
        val activity = requireActivity() as LoginActivity
        setupActivity(activity)
    }

    private fun setupActivity(loginActivity: LoginActivity) {
        // A null skip-email flag counts as false, so the option shows only when a subclass returns
        // true.
        loginActivity.setup(title, confirm, onConfirm, isSkipEmailVisible == true)
    }

    fun updateConfirmButtonState(isEnabled: Boolean) {
        (requireActivity() as LoginActivity).updateConfirmButtonState(isEnabled)
    }

    fun replace(tag: String, addToBackStack: Boolean = true, fragmentManagerProvider: () -> FragmentManager?) {

        // If the provider throws or returns null, the call does nothing.
        val fragmentManager = runCatching {
            fragmentManagerProvider()
        }.getOrNull() ?: return

        // Do nothing if this tag is already shown
        val existingFragment = fragmentManager.findFragmentByTag(tag)
        if (existingFragment != null && existingFragment.isAdded && existingFragment.isVisible) return

        val transaction = fragmentManager.beginTransaction()

        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }

        transaction.replace(R.id.fragment_container, this, tag)
        transaction.commit()
    }
}

/*
 * Shows the user's children in a list with two setups, chosen by an intent extra. In the signup
 * setup, confirm continues to the home screen, a secondary button adds a child and back presses
 * are swallowed. In the regular setup, confirm opens the add-child screen. The list and the
 * confirm button's visibility follow two view-model flows. onCreate must create the back callback
 * before theming, because theming toggles it.
 */
package it.alriro.home.sidebar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.components.UiMode
import it.alriro.components.setOnClickListener
import it.alriro.home.HomeActivity
import it.alriro.setup.AddChildActivity
import it.alriro.ui.UiPatientCard
import it.alriro.ui.UiPediatrician
import it.alriro.viewmodel.HomePageViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class ChildrenListActivity(uiMode: UiMode) : BaseAuthenticatedActivity(uiMode) {

    companion object {

        /**
         * Signup launches the dark variant and any other entry launches the light one; the extra
         * key must match the one read back in setupUiBehavior and forwarded to HomeActivity.
         */
        fun getIntent(context: Context, isFromSignup: Boolean): Intent {
            return Intent(
                context,
                if (isFromSignup) DarkChildrenListActivity::class.java else LightChildrenListActivity::class.java
            )
                .putExtra("extra.isFromSignup", isFromSignup)
        }
    }

    override val layoutResId: Int = R.layout.activity_children_list
    /**
     * Back handler that starts disabled and whose empty body swallows back presses while enabled,
     * which initTheme does only in signup mode.
     */
    private lateinit var callback: OnBackPressedCallback
    private val homePageViewModel by viewModel<HomePageViewModel>()
    private var isFromSignup = false
    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var subtitleView: View
    private lateinit var childrenList: RecyclerView
    private val childrenListAdapter = ChildrenListAdapter()
    private lateinit var cannotAddPatientWithoutPediatrician: View
    private lateinit var secondaryButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initOnBackPressedCallback()
        // Runs after super.onCreate because it uses views assigned in bindViews, and after
        // initOnBackPressedCallback because initTheme sets isEnabled on the lateinit callback.
        setupUiBehavior()
        bindCollectors()
    }

    private fun initOnBackPressedCallback() {
        callback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                // do nothing
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        subtitleView = contentRoot.findViewById(R.id.subtitle)
        childrenList = contentRoot.findViewById(R.id.children_list)
        cannotAddPatientWithoutPediatrician =
            contentRoot.findViewById(R.id.cannot_add_patient_without_pediatrician)
        secondaryButton = contentRoot.findViewById(R.id.secondary_button)
    }

    private fun setupUiBehavior() {
        // A missing extra defaults to false, so the regular theme is applied.
        isFromSignup = intent.getBooleanExtra("extra.isFromSignup", false)

        initTheme(isFromSignup)
        childrenList.adapter = childrenListAdapter
    }

    private fun initTheme(isFromSignup: Boolean) {
        if (isFromSignup) {
            contentRoot.layoutTheme = ThemeConstraintLayout.ThemeEnum.BLUE
            contentRoot.dismissButtonStyle = ThemeConstraintLayout.DismissButtonStyleEnum.NONE
            contentRoot.setConfirmText(R.string.continue_label)
            contentRoot.setOnConfirmClicked { onSignupProcessCompleted() }

            subtitleView.isVisible = true
            secondaryButton.isVisible = true
            secondaryButton.setOnClickListener(800L) { onAddChildClicked() }
            callback.isEnabled = true
        } else {
            contentRoot.layoutTheme = ThemeConstraintLayout.ThemeEnum.WHITE
            contentRoot.dismissButtonStyle = ThemeConstraintLayout.DismissButtonStyleEnum.CLOSE
            contentRoot.setConfirmText(R.string.add_another_child)
            contentRoot.setOnConfirmClicked { onAddChildClicked() }

            subtitleView.isVisible = false
            secondaryButton.isVisible = false
            // Clears any listener left over from the signup configuration, so the hidden button
            // does nothing.
            secondaryButton.setOnClickListener(null)
            callback.isEnabled = false
        }
    }

    private fun bindCollectors() {
        homePageViewModel.patients.collectWhenStarted(this, ::onPatientListChanged)
        homePageViewModel.currentPractitioner.collectWhenStarted(this, ::onCurrentPractitionerChanged)
    }

    private fun onPatientListChanged(data: List<UiPatientCard>) {
        // ListAdapter diffs the new list against the one shown, using ChildrenListAdapter.Differ.
        childrenListAdapter.submitList(data)
    }

    private fun onCurrentPractitionerChanged(practitioner: UiPediatrician?) {
        // A null practitioner counts as not retired, so confirm stays visible; a retired one hides
        // confirm, whichever action it carries, and shows the explanatory view instead.
        val isPractitionerRetired = practitioner?.isRetired ?: false
        contentRoot.setConfirmVisible(!isPractitionerRetired)
        cannotAddPatientWithoutPediatrician.isVisible = isPractitionerRetired
    }

    private fun onAddChildClicked() {
        startActivity(AddChildActivity.getIntent(this))
    }

    private fun onSignupProcessCompleted() {
        // Reached only from the signup confirm action, so the forwarded flag is true here; finish
        // then removes this screen from the back stack.
        startActivity(
            Intent(this, HomeActivity::class.java)
                .putExtra("extra.isFromSignup", isFromSignup)
        )
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the callback registered in initOnBackPressedCallback.
        callback.remove()
    }
}

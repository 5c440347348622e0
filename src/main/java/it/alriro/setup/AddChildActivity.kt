/*
 * Lets a signed-in user find a patient on one of two ViewPager2 tabs, by fiscal code or by surname
 * and name, and attach that patient to their account. A search can start from a tab fragment's own
 * confirm callback, which attachFragmentConfirmListeners wires up. It can also start from the
 * layout's shared confirm button, which reads the input of the fragment on the current tab. Either
 * way SetupViewModel runs the search and calls back into a confirm dialog or a not-found dialog.
 * The first miss moves the user to the other tab, and any later miss offers the FAQ page.
 * Collected view model flows keep the practitioner label and the back button's visibility up to
 * date.
 */
package it.alriro.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.home.sidebar.ChildrenListActivity
import it.alriro.home.sidebar.FaqListActivity
import it.alriro.showErrorMessage
import it.alriro.ui.UiPediatrician
import it.alriro.ui.UiSearchResultPatient
import it.alriro.ui.UiUser
import it.alriro.viewmodel.SetupViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class AddChildActivity : BaseAuthenticatedActivity() {

    private val setupViewModel by viewModel<SetupViewModel>()

    override val layoutResId: Int = R.layout.activity_add_child

    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var selectedPractitionerView: TextView
    private lateinit var changePractitionerButton: View
    private lateinit var viewPager: ViewPager2
    private lateinit var tabsLayout: TabLayout

    /**
     * Counts the misses in this activity instance, shared by both search methods. Once it is above
     * zero, any further miss shows the help dialog instead of switching tabs. It is never reset or
     * saved to instance state, so it starts again at zero after recreation.
     */
    private var notFoundCounter = 0

    /**
     * Kept in a field so that onDestroy can remove the same lambda instance. It is registered
     * before the adapter is set, so each search fragment the pager attaches later gets its confirm
     * callback.
     */
    private val onFragmentAttached = { _: FragmentManager, fragment: Fragment ->
        attachFragmentConfirmListeners(fragment)
    }

    /**
     * position must equal the ViewPager2 page index, because every lookup uses first { it.position
     * == position }, which throws when no entry matches. title is a Context receiver lambda so it
     * can read string resources.
     */
    enum class Fragments(
        val position: Int,
        val title: Context.() -> String,
        val creator: () -> Fragment
    ) {
        FIND_BY_FC(0, { getString(R.string.fiscal_code) }, { FindChildByFiscalCode.newInstance() }),
        FIND_BY_NAME(1, { getString(R.string.name_surname) }, { FindChildByName.newInstance() })
    }

    companion object {
        fun getIntent(context: Context): Intent =
            Intent(context, AddChildActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupUiBehavior()
        bindCollectors()

        // Fragments restored during super.onCreate are attached before the listener in
        // setupUiBehavior exists, so the listener never sees them and their callbacks are wired
        // here instead.
        if (savedInstanceState != null)
            supportFragmentManager.fragments.forEach { fragment ->
                attachFragmentConfirmListeners(fragment)
            }
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        selectedPractitionerView = findViewById(R.id.selected_practitioner_value)
        changePractitionerButton = findViewById(R.id.change_practitioner_button)
        viewPager = findViewById(R.id.view_pager)
        tabsLayout = findViewById(R.id.tabs_layout)
    }

    private fun setupUiBehavior() {
        supportFragmentManager.addFragmentOnAttachListener(onFragmentAttached)

        viewPager.adapter = PagerAdapter(this)

        // Returning CONSUMED stops the insets from being dispatched any further, so the child
        // views never receive them.
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { _, _ -> WindowInsetsCompat.CONSUMED }

        // Tab labels come from the enum entry at each page position, so position 1 gets
        // FIND_BY_NAME's name_surname string.
        TabLayoutMediator(tabsLayout, viewPager) { tab, position ->
            tab.text = Fragments.values().first { it.position == position }.title(this)
        }.attach()

        // Going back is how the user changes practitioner. onUserChanged hides this button once
        // the user has attached patients.
        changePractitionerButton.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // The shared button searches with whatever the fragment on the visible tab currently
        // holds.
        contentRoot.setOnConfirmClicked { findPatient() }
    }

    private fun bindCollectors() {
        setupViewModel.user.collectWhenStarted(this) { onUserChanged(userInfo = it) }
        setupViewModel.userPractitioner.collectWhenStarted(this) { onUserPractitionerChanged(practitioner = it) }
        setupViewModel.genericError.collectWhenStarted(this) { showErrorMessage(it) }
    }

    private fun onUserChanged(userInfo: UiUser?) {
        // The button stays visible when the user is null or hasAttachedPatients is not true.
        changePractitionerButton.visibility = if (userInfo?.hasAttachedPatients == true) View.GONE else View.VISIBLE
    }

    private fun onUserPractitionerChanged(practitioner: UiPediatrician?) {
        selectedPractitionerView.text = practitioner?.fullQualifiedName
    }

    override fun onDestroy() {
        supportFragmentManager.removeFragmentOnAttachListener(onFragmentAttached)
        super.onDestroy()
    }

    private fun attachFragmentConfirmListeners(fragment: Fragment) {
        when (fragment) {
            is FindChildByFiscalCode -> fragment.onConfirmClicked = { fc ->
                findPatientByFiscalCode(
                    fiscalCode = fc,
                    onPatientFound = { patientInfo -> onPatientFound(patientInfo) },
                    onPatientNotFound = { onPatientNotFoundByFiscalCode(fc) }
                )
            }
            is FindChildByName -> fragment.onConfirmClicked = { surname, name ->
                findPatientByName(
                    surname = surname,
                    name = name,
                    onPatientFound = { patientInfo -> onPatientFound(patientInfo) },
                    onPatientNotFound = { onPatientNotFoundByName(surname, name) }
                )
            }
        }
    }

    private fun findPatient() {
        // Assumes the fragment for the current page is already in
        // supportFragmentManager.fragments. first() picks the first instance of that type the
        // manager lists.
        when (Fragments.values().first { it.position == viewPager.currentItem }) {
            Fragments.FIND_BY_FC -> {
                val fc = supportFragmentManager.fragments.filterIsInstance<FindChildByFiscalCode>().first().fiscalCode
                findPatientByFiscalCode(
                    fiscalCode = fc,
                    onPatientFound = { patientInfo -> onPatientFound(patientInfo) },
                    onPatientNotFound = { onPatientNotFoundByFiscalCode(fc) }
                )
            }
            Fragments.FIND_BY_NAME -> {
                val nameFragment = supportFragmentManager.fragments.filterIsInstance<FindChildByName>().first()
                val surname = nameFragment.surname
                val name = nameFragment.name
                findPatientByName(
                    surname = surname,
                    name = name,
                    onPatientFound = { patientInfo -> onPatientFound(patientInfo) },
                    onPatientNotFound = { onPatientNotFoundByName(surname, name) },
                )
            }
        }
    }

    private fun findPatientByFiscalCode(
        fiscalCode: String,
        onPatientFound: (UiSearchResultPatient) -> Unit,
        onPatientNotFound: () -> Unit
    ) {
        setupViewModel.findPatientByFiscalCode(fiscalCode, onPatientFound, onPatientNotFound)
    }

    private fun findPatientByName(
        surname: String,
        name: String,
        onPatientFound: (UiSearchResultPatient) -> Unit,
        onPatientNotFound: () -> Unit
    ) {
        setupViewModel.findPatientByName(surname, name, onPatientFound, onPatientNotFound)
    }

    private fun onPatientFound(patient: UiSearchResultPatient) {
        AlertDialog.Builder(this)
            .setTitle(R.string.confirm)
            .setMessage(R.string.patient_found_add_request)
            .setPositiveButton(R.string.yes) { _, _ -> attachPatientToUser(patient) }
            .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun onPatientNotFoundByName(surname: String, name: String) {
        // The first miss explains the failure, and tapping OK switches to the fiscal-code tab. The
        // counter is shared, so a miss by name after a miss by fiscal code goes straight to the
        // help dialog.
        if (notFoundCounter > 0) {
            onPatientNotFoundAskForHelp()
            return
        }

        notFoundCounter += 1
        AlertDialog.Builder(this)
            .setTitle(R.string.warning)
            .setMessage(getString(R.string.patient_not_found_by_name, surname, name))
            .setNeutralButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                viewPager.currentItem = Fragments.FIND_BY_FC.position
            }
            .show()
    }

    private fun onPatientNotFoundByFiscalCode(fiscalCode: String) {
        if (notFoundCounter > 0) {
            onPatientNotFoundAskForHelp()
            return
        }

        // Counting before the dialog is shown means the next miss, on either tab, skips this
        // dialog.
        notFoundCounter += 1
        AlertDialog.Builder(this)
            .setTitle(R.string.warning)
            .setMessage(getString(R.string.patient_not_found_by_fiscal_code, fiscalCode))
            .setNeutralButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // Moves the user to the name tab so they can retry with the other method.
                viewPager.currentItem = Fragments.FIND_BY_NAME.position
            }
            .show()
    }

    /**
     * Reached only on a second or later miss. Yes opens the FAQ list, and No just closes the
     * dialog.
     */
    private fun onPatientNotFoundAskForHelp() {
        AlertDialog.Builder(this)
            .setTitle(R.string.warning)
            .setMessage(R.string.patient_not_found_ask_for_help)
            .setPositiveButton(R.string.yes) { _, _ -> openFaqPage() }
            .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun attachPatientToUser(patient: UiSearchResultPatient) {
        // The callback gets the user's patient count after the attach. With 0 or 1 patients, the
        // first child, it opens ChildrenListActivity with the flag set to true. In every case this
        // activity then finishes.
        setupViewModel.attachPatientToUser(patient) { numberOfPatients ->
            if (numberOfPatients <= 1)
                startActivity(ChildrenListActivity.getIntent(this, true))
            finish()
        }
    }

    private fun openFaqPage() {
        startActivity(FaqListActivity.getIntent(this, "AddPatient"))
    }

    inner class PagerAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {

        /**
         * The page count follows the enum size, so a new entry adds a tab. Its position must then
         * be the next index, or the lookups will fail.
         */
        override fun getItemCount(): Int = Fragments.values().size

        /**
         * Each call builds a fresh fragment from the matching entry's creator. The fragment is
         * wired later by onFragmentAttached, not here.
         */
        override fun createFragment(position: Int): Fragment =
            Fragments.values().first { it.position == position }.creator()
    }
}

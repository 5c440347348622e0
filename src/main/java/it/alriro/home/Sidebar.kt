/*
 * Drives the app's navigation drawer: the constructor looks up the header, footer and menu views
 * once, wires the click listeners, and routes menu selections to activities or a dialog. Callers
 * push state in through updateClinicData and updatePediatricianData, which store the value and
 * redraw the header. The stored clinic value is read again later, when the phone number is tapped.
 * updateVersion fills the footer, setProgressProfilingButtonEnabled shows or hides one menu entry,
 * and open slides the drawer in.
 */
package it.alriro.home

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.buildSpannedString
import androidx.core.text.underline
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.drawerlayout.widget.DrawerLayout

import coil.load
import coil.transform.CircleCropTransformation

import com.google.android.material.navigation.NavigationView

import it.alriro.R
import it.alriro.config.BuildConfiguration
import it.alriro.home.sidebar.ChildrenListActivity
import it.alriro.home.sidebar.FaqListActivity
import it.alriro.home.sidebar.OtherOptionsActivity
import it.alriro.home.sidebar.ParentProfileOptionsActivity
import it.alriro.home.sidebar.SettingsMainActivity
import it.alriro.setup.ProgressProfilingDialogFragment
import it.alriro.setup.SelectPediatricianActivity
import it.alriro.ui.UiClinicInfo
import it.alriro.ui.UiPediatrician
import it.alriro.utils.isValidPhone

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Takes the host activity, used for strings, intents and the fragment manager, and the
 * DrawerLayout whose START drawer it opens and closes. It is a KoinComponent so that buildConfig
 * can be injected.
 */
class Sidebar(
    private val parentActivity: AppCompatActivity,
    private val root: DrawerLayout,
) : KoinComponent {

    /**
     * Koin resolves this lazily on first access, which happens in updateVersion.
     */
    private val buildConfig: BuildConfiguration by inject()

    /**
     * All views are looked up once in init, so the layout must contain these ids before a Sidebar
     * is built; a missing id makes init fail.
     */
    private lateinit var navigationViewContainer: View
    private lateinit var navigationView: NavigationView
    private lateinit var headerView: View
    private lateinit var footerView: TextView

    /**
     * refreshPediatricianData keeps exactly one of this block and drawerHeaderNoPediatrician
     * visible at a time.
     */
    private lateinit var drawerHeaderPediatrician: View
    private lateinit var pediatricianQualification: TextView
    private lateinit var pediatricianName: TextView
    private lateinit var pediatricianSurname: TextView
    private lateinit var pediatricianImage: ImageView

    private lateinit var drawerHeaderNoPediatrician: View
    private lateinit var connectPediatricianButton: TextView
    private lateinit var clinicAddress: TextView
    private lateinit var clinicPhoneNumber: TextView
    private lateinit var showClinicTimetables: TextView

    /**
     * This is the last value passed to updateClinicData. openPhoneDialer reads the phone from
     * here, not from the label, so a tap before the first update does nothing.
     */
    private var clinicData: UiClinicInfo? = null

    private var pediatricianData: UiPediatrician? = null

    init {
        navigationViewContainer = root.findViewById(R.id.nav_view_container)

        navigationView = root.findViewById(R.id.nav_view)

        // Index 0 is the first header added to the NavigationView; the clinic and pediatrician
        // views are searched inside it.
        headerView = navigationView.getHeaderView(0)
        // The footer is looked up from root, outside the NavigationView.
        footerView = root.findViewById(R.id.drawer_footer)

        drawerHeaderPediatrician = headerView.findViewById(R.id.drawer_header_pediatrician)
        pediatricianQualification = drawerHeaderPediatrician.findViewById(R.id.pediatrician_qualification)
        pediatricianName = drawerHeaderPediatrician.findViewById(R.id.pediatrician_name)
        pediatricianSurname = drawerHeaderPediatrician.findViewById(R.id.pediatrician_surname)
        pediatricianImage = drawerHeaderPediatrician.findViewById(R.id.pediatrician_image)

        drawerHeaderNoPediatrician = headerView.findViewById(R.id.drawer_header_no_pediatrician)
        connectPediatricianButton = drawerHeaderNoPediatrician.findViewById(R.id.connect_pediatrician)
        clinicAddress = headerView.findViewById(R.id.clinic_full_address)
        clinicPhoneNumber = headerView.findViewById(R.id.clinic_phone_number)
        showClinicTimetables = headerView.findViewById(R.id.show_clinic_timetables)

        // This runs in init so the insets listener is in place before insets are dispatched to the
        // container.
        removeNavViewPadding()

        // The label text never changes, so it is underlined once here rather than in a refresh
        // method.
        showClinicTimetables.text = buildSpannedString {
            underline {
                append(parentActivity.getString(R.string.show_clinic_timetables))
            }
        }

        showClinicTimetables.setOnClickListener { openClinicTimetables() }

        clinicPhoneNumber.setOnClickListener { openPhoneDialer() }

        // This opens the pediatrician picker without closing the drawer, unlike the menu routes
        // below.
        connectPediatricianButton.setOnClickListener {
            val intent = SelectPediatricianActivity.getIntent(parentActivity)
            parentActivity.startActivity(intent)
        }

        // Returning true marks the item as handled. Ids not listed here fall to else and return
        // false.
        navigationView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.option_parent_profile -> {
                    onOptionParentProfileSelected()
                }
                R.id.option_children -> {
                    onOptionChildrenSelected()
                }
                R.id.option_settings -> {
                    onOptionSettingsSelected()
                }
                R.id.option_help_faq -> {
                    onOptionHelpFaqSelected()
                }
                R.id.option_progress_profiling -> {
                    onOptionProgressProfilingSelected()
                }
                R.id.option_other -> {
                    onOptionOtherSelected()
                }
                else -> {
                    return@setNavigationItemSelectedListener false
                }
            }

            true
        }
    }

    private fun setClinicData(value: UiClinicInfo?) {
        clinicData = value
        refreshClinicData(value)
    }

    private fun setPediatricianData(value: UiPediatrician?) {
        pediatricianData = value
        refreshPediatricianData(value)
    }

    /**
     * GravityCompat.START resolves to left or right depending on the layout direction.
     */
    fun open() {
        root.openDrawer(GravityCompat.START)
    }

    /**
     * These public entry points only forward to the private setters, which keep the stored field
     * and the views in step.
     */
    fun updateClinicData(data: UiClinicInfo?) {
        setClinicData(data)
    }

    fun updatePediatricianData(data: UiPediatrician?) {
        setPediatricianData(data)
    }

    fun updateVersion() {
        // Reading buildConfig here triggers the Koin lookup if it has not happened yet.
        footerView.text = buildConfig.appFullVersion
    }

    private fun refreshClinicData(data: UiClinicInfo?) {
        // With null data the address label is cleared, because TextView shows a null text as
        // empty.
        clinicAddress.text = data?.fullAddress

        // The phone is shown underlined only when isValidPhone accepts it. Any other value, or a
        // null result, shows the not-available string instead.
        val phone = data?.phone
        val validPhone = when {
            phone.isValidPhone() -> phone
            else -> null
        }

        clinicPhoneNumber.text = buildSpannedString {
            if (validPhone != null) {
                underline {
                    append(validPhone)
                }
            } else {
                append(parentActivity.getString(R.string.not_available))
            }
        }
    }

    private fun refreshPediatricianData(data: UiPediatrician?) {
        // This is true only for a non-null pediatrician with isRetired set. For example, data =
        // null gives false, so the pediatrician block is shown with empty texts.
        val noPediatrician = data?.isRetired == true

        drawerHeaderPediatrician.isVisible = !noPediatrician
        drawerHeaderNoPediatrician.isVisible = noPediatrician

        if (noPediatrician) {
            refreshRetiredPediatricianData()
        } else {
            refreshAvailablePediatricianData(data)
        }
    }

    /**
     * Only the connect button text changes here. The pediatrician views are hidden but keep
     * whatever they last showed.
     */
    private fun refreshRetiredPediatricianData() {
        connectPediatricianButton.text = buildSpannedString {
            underline {
                append(parentActivity.getString(R.string.connect_pediatrician_now))
            }
        }
    }

    private fun refreshAvailablePediatricianData(data: UiPediatrician?) {
        pediatricianQualification.text = data?.title
        pediatricianName.text = data?.name
        pediatricianSurname.text = data?.surname

        val avatarUrl = data?.avatarUrl

        // Coil shows the placeholder while loading and the same drawable on failure, crops the
        // result to a circle and fades it in.
        pediatricianImage.load(avatarUrl) {
            crossfade(true)
            placeholder(R.drawable.ic_male_24)
            error(R.drawable.ic_male_24)
            transformations(CircleCropTransformation())
        }
    }

    private fun openPhoneDialer() {
        // This re-validates the stored phone rather than the label text. It returns when there is
        // no clinic or no valid number, which matches the not-available label.
        val phoneNumber = clinicData?.phone?.takeIf { it.isValidPhone() } ?: return
        // ACTION_DIAL only prefills the dialer; it places no call and needs no call permission.
        val intent = Intent(Intent.ACTION_DIAL)

        intent.data = Uri.parse("tel:$phoneNumber")

        // With no app to handle the tel: URI, startActivity would throw. In that case the tap is
        // ignored and the drawer stays open.
        if (intent.resolveActivity(parentActivity.packageManager) != null) {
            root.closeDrawer(GravityCompat.START)
            parentActivity.startActivity(intent)
        }
    }

    /**
     * These two routes build their intents with the activities' own getIntent factories, which
     * take extra arguments, so they use openOption(Intent) directly.
     */
    private fun onOptionChildrenSelected() {
        openOption(ChildrenListActivity.getIntent(parentActivity, false))
    }

    private fun onOptionHelpFaqSelected() {
        openOption(FaqListActivity.getIntent(parentActivity, "HomePage"))
    }

    private fun onOptionProgressProfilingSelected() {
        // This closes the drawer first and shows a dialog fragment instead of starting an
        // activity. show receives a lambda that supplies the activity's fragment manager.
        root.closeDrawer(GravityCompat.START)
        ProgressProfilingDialogFragment.newInstance().show {
            parentActivity.supportFragmentManager
        }
    }

    /**
     * Builds an explicit intent with no extras. Because T is reified, T::class.java can be read at
     * run time, which requires the function to be inline.
     */
    private inline fun <reified T> openOption() {
        val intent = Intent(parentActivity, T::class.java)
        openOption(intent)
    }

    private fun openOption(intent: Intent) {
        root.closeDrawer(GravityCompat.START)
        parentActivity.startActivity(intent)
    }

    fun setProgressProfilingButtonEnabled(hasIncompleteProfile: Boolean) {
        // With itemIconTintList set to null, the icons keep their own colours. itemIconPadding is
        // in pixels, so the value 16 is not scaled by screen density.
        navigationView.apply {
            itemIconTintList = null
            val padding = 16
            itemIconPadding = padding
            // The menu must contain this id. The entry is visible only while the profile is
            // incomplete.
            menu.findItem(R.id.option_progress_profiling).isVisible = hasIncompleteProfile

            if (hasIncompleteProfile) {
                // This is posted so that it runs after the NavigationView has created the item's
                // view. The chained lookups do nothing if either view is not found.
                post {
                    findViewById<View>(R.id.option_progress_profiling)
                        ?.findViewById<TextView>(com.google.android.material.R.id.design_menu_item_text)
                        ?.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_progress_profiling_24,
                            0, 0, 0
                        )
                }
            }
        }
    }

    private fun removeNavViewPadding() {
        // Replaces the container's inset handling. Each dispatch sets the top padding to 0 and
        // returns the insets unconsumed, so the container is not padded for the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(navigationViewContainer) { view, insets ->
            view.updatePadding(top = 0)
            insets
        }
    }

    /**
     * These routes need no extras, so they use the reified openOption.
     */
    private fun openClinicTimetables() {
        openOption<ClinicTimetablesActivity>()
    }

    private fun onOptionParentProfileSelected() {
        openOption<ParentProfileOptionsActivity>()
    }

    private fun onOptionSettingsSelected() {
        openOption<SettingsMainActivity>()
    }

    private fun onOptionOtherSelected() {
        openOption<OtherOptionsActivity>()
    }
}

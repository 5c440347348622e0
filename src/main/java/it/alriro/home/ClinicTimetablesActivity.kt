/*
 * Shows the current pediatrician and the clinic's address, phone, email and timetables. On
 * creation it connects the timetable list to its adapter, subscribes to the view model's
 * practitioner and clinic flows, and only then asks for clinic info. Each emission redraws its own
 * group of views, and a null value blanks the texts or falls back to the not-available text.
 * setupUiBehavior expects bindViews to have filled the lateinit views already.
 */
package it.alriro.home

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.imageLoader
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.components.UiMode
import it.alriro.ui.UiClinicInfo
import it.alriro.ui.UiPediatrician
import it.alriro.utils.takeIfNotBlank
import it.alriro.viewmodel.HomePageViewModel
import org.koin.android.ext.android.inject

class ClinicTimetablesActivity : BaseAuthenticatedActivity(uiMode = UiMode.HalfLight) {
    override val layoutResId: Int = R.layout.activity_clinic_timetables

    /**
     * Resolved lazily from Koin on first access.
     */
    private val homePageViewModel: HomePageViewModel by inject()
    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var pediatricianQualification: TextView
    private lateinit var pediatricianName: TextView
    private lateinit var pediatricianSurname: TextView
    private lateinit var pediatricianImage: ImageView
    private lateinit var clinicAddress: TextView
    private lateinit var clinicTimetablesList: RecyclerView
    private lateinit var clinicTimetablesNotAvailable: View
    private lateinit var clinicPhoneLabel: TextView
    private lateinit var clinicEmailLabel: TextView

    /**
     * Created together with the activity. Each clinic emission submits its timetables here, and
     * the adapter's item count decides whether the list or the not-available view is shown.
     */
    private val timetablesAdapter = ClinicTimetablesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupUiBehavior()
        bindCollectors()

        // Requested after the collectors are bound. The result reaches the views through the
        // flows, not as a return value.
        homePageViewModel.fetchClinicInfo()
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        pediatricianQualification = findViewById(R.id.pediatrician_qualification)
        pediatricianName = findViewById(R.id.pediatrician_name)
        pediatricianSurname = findViewById(R.id.pediatrician_surname)
        pediatricianImage = findViewById(R.id.pediatrician_image)
        clinicAddress = findViewById(R.id.clinic_full_address)
        clinicTimetablesList = findViewById(R.id.clinic_timetables_list)
        clinicTimetablesNotAvailable = findViewById(R.id.clinic_timetables_not_available)
        clinicPhoneLabel = findViewById(R.id.clinic_phone_label)
        clinicEmailLabel = findViewById(R.id.clinic_email_label)
    }

    private fun setupUiBehavior() {
        clinicTimetablesList.layoutManager = LinearLayoutManager(this)
        clinicTimetablesList.adapter = timetablesAdapter
    }

    private fun bindCollectors() {
        homePageViewModel.currentPractitioner.collectWhenStarted(this, ::onPractitionerChanged)
        homePageViewModel.currentClinicConfig.collectWhenStarted(this, ::onClinicDataChanged)
    }

    /**
     * A null practitioner clears all three texts. The request then has null data, and Coil shows
     * the error drawable, which is the same icon as the placeholder.
     */
    private fun onPractitionerChanged(data: UiPediatrician?) {
        pediatricianQualification.text = data?.title
        pediatricianName.text = data?.name
        pediatricianSurname.text = data?.surname
        val imageRequest = ImageRequest.Builder(pediatricianImage.context)
                    .data(data?.avatarUrl)
                    .target(pediatricianImage)
                    .crossfade(true)
                    .placeholder(R.drawable.ic_male_24)
                    .error(R.drawable.ic_male_24)
                    .transformations(CircleCropTransformation())
                    .build()
        // Loads asynchronously, and the target set on the request receives the circle-cropped
        // image.
        pediatricianImage.context.imageLoader.enqueue(imageRequest)
    }

    private fun onClinicDataChanged(data: UiClinicInfo?) {
        clinicAddress.text = data?.fullAddress
        clinicPhoneLabel.text = buildSpannedString {
            bold {
                append(getString(R.string.phone))
                append(": ")
            }
            // Falls back to the not-available text when the trimmed phone is null or
            // takeIfNotBlank returns null. The same fallback applies to the email below.
            append(data?.phone?.trim().takeIfNotBlank() ?: getString(R.string.not_available))
        }
        clinicEmailLabel.text = buildSpannedString {
            bold {
                append(getString(R.string.email))
                append(": ")
            }
            append(data?.email?.trim().takeIfNotBlank() ?: getString(R.string.not_available))
        }
        // Visibility is decided in the completion callback, after the new list is committed, so
        // itemCount counts the new items. A list with no items hides the list and shows the
        // not-available view.
        timetablesAdapter.submitList(data?.timeTables) {
            if (timetablesAdapter.itemCount == 0) {
                clinicTimetablesList.isVisible = false
                clinicTimetablesNotAvailable.isVisible = true
            } else {
                clinicTimetablesList.isVisible = true
                clinicTimetablesNotAvailable.isVisible = false
            }
        }
    }
}

/*
 * Shows the contents tied to one pediatrician, with a header that shows that pediatrician's avatar
 * and name. setupHeader adds both views beside the back button and stores them in the lateinit
 * fields. onCurrentPractitioner fills those views from the shared view model, and setupUiBehavior
 * makes them act as a back button. Both of those methods read the fields, so setupHeader has to
 * run before either of them.
 */
package it.alriro.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.view.updateMargins
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import coil.load
import it.alriro.collectWhenStarted
import it.alriro.components.setOnClickListener
import it.alriro.ui.UiPediatrician
import it.alriro.utils.dp
import it.alriro.viewmodel.HomePageViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Activity for contents linked to a specific pediatrician.
 *
 * We will display the pediatrician's icon and name as the activity title
 */
class PediatricianContentsActivity : HomeContentsActivity() {

    /**
     * Source of the currentPractitioner stream that fills the header.
     */
    private val homePageViewModel: HomePageViewModel by viewModel()

    /**
     * Assigned only in setupHeader; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var titleIcon: AppCompatImageView
    private lateinit var titleLabel: AppCompatTextView

    /**
     * The fragment gets its view model through activityViewModel, so it shares this activity's
     * scope.
     */
    override fun createFragment(): Fragment = PediatricianContentsFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each emitted value, including null, goes to onCurrentPractitioner.
        homePageViewModel.currentPractitioner.collectWhenStarted(this, ::onCurrentPractitioner)
    }

    override fun setupHeader(headerRoot: ConstraintLayout, backButton: View) {
        val context = headerRoot.context

        /**
         * Pediatrician avatar
         */
        val pediatricianIcon = AppCompatImageView(context).apply {
            // ConstraintSet wires views by id, so each added view needs its own id.
            id = View.generateViewId()
            val sizePx = 40.dp.toInt()
            layoutParams = ConstraintLayout.LayoutParams(sizePx, sizePx)
        }
        titleIcon = pediatricianIcon
        headerRoot.addView(pediatricianIcon)

        // clone copies the constraints the header's children already have, such as the back
        // button's, so applyTo keeps them while adding the icon's.
        ConstraintSet().run {
            clone(headerRoot)
            with(pediatricianIcon) {
                // top
                connect(id, TOP, backButton.id, TOP)
                // bottom
                connect(id, BOTTOM, backButton.id, BOTTOM)
                // start
                connect(id, START, backButton.id, END)
                constrainPercentWidth(id, 0.5f)
            }
            applyTo(headerRoot)
        }

        /**
         * Pediatrician name
         */
        val pediatricianLabel = AppCompatTextView(context).apply {
            id = View.generateViewId()
            gravity = Gravity.START
            setTextColor(Color.WHITE)
            setTypeface(this.typeface, Typeface.BOLD)
            // A width of 0 means match-constraints, so the label fills the space from the icon's
            // end to the parent's end, less 8dp margins on each side.
            layoutParams = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                updateMargins(left = 8.dp.toInt(), right = 8.dp.toInt())
            }
            maxLines = 2
            textSize =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_PX,
                    18f,
                    resources.displayMetrics
                )
            // Uniform autosizing scales the text between 14sp and 18sp in 1sp steps, so a long
            // name shrinks to fit within the two-line limit.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                14,
                18,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }
        titleLabel = pediatricianLabel
        headerRoot.addView(pediatricianLabel)

        // This set is cloned after the icon's constraints were applied, so applying it keeps them.
        ConstraintSet().run {
            clone(headerRoot)
            with(pediatricianLabel) {
                // top
                connect(id, TOP, pediatricianIcon.id, TOP)
                // bottom
                connect(id, BOTTOM, pediatricianIcon.id, BOTTOM)
                // start
                connect(id, START, pediatricianIcon.id, END)
                // end
                connect(id, END, PARENT_ID, END)
            }
            applyTo(headerRoot)
        }
    }

    override fun setupUiBehavior() {
        super.setupUiBehavior()
        // Tapping the avatar or the name does the same as the back button.
        titleIcon.setOnClickListener(1_000) {
            onBackButtonPressed()
        }
        titleLabel.setOnClickListener(1_000) {
            onBackButtonPressed()
        }
    }

    private fun onCurrentPractitioner(pediatrician: UiPediatrician?) {
        // A null value is ignored, so the header keeps whatever it last showed.
        if (pediatrician == null) return
        // Coil loads the avatar from the URL in the background and sets it on the image view once
        // it is ready.
        titleIcon.load(pediatrician.avatarUrl)
        titleLabel.text = pediatrician.fullQualifiedName
    }

    companion object {

        /**
         * @return intent pre-loaded to open this activity
         */
        fun getIntent(context: Context): Intent =
            Intent(context, PediatricianContentsActivity::class.java)
    }
}

/*
 * Fills the shared home contents screen with the app-contents fragment and adds a logo to its
 * header. The logo is placed with constraints relative to the back button and to the parent.
 */
package it.alriro.home

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import it.alriro.R

class AppContentsActivity : HomeContentsActivity() {
    override fun createFragment(): Fragment = AppContentsFragment.newInstance()
    override fun setupHeader(headerRoot: ConstraintLayout, backButton: View) {
        val imgView = AppCompatImageView(headerRoot.context)
        // The constraint set finds views by id, so the new view needs a unique id before any
        // connection is made.
        imgView.id = View.generateViewId()
        // The constraint set below overrides the 120 dp width. The height of 0 acts as
        // match-constraint, so the logo stretches between the back button's top and bottom edges.
        imgView.layoutParams = ConstraintLayout.LayoutParams(getDp(120).toInt(), 0)
        imgView.setImageDrawable(ContextCompat.getDrawable(imgView.context, R.drawable.app_logo))
        headerRoot.addView(imgView)

        val constraintSet = ConstraintSet().apply {
            // Cloning after addView copies the logo together with the header's existing
            // constraints, so applyTo keeps those constraints instead of clearing them.
            clone(headerRoot)
            connect(imgView.id, ConstraintSet.TOP, backButton.id, ConstraintSet.TOP)
            connect(imgView.id, ConstraintSet.BOTTOM, backButton.id, ConstraintSet.BOTTOM)
            connect(imgView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(imgView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            // The logo spans half of the header's width, centred by the start and end links to the
            // parent: a percent width applies only to a match-constraint width in percent mode.
            constrainWidth(imgView.id, ConstraintSet.MATCH_CONSTRAINT)
            constrainDefaultWidth(imgView.id, ConstraintSet.MATCH_CONSTRAINT_PERCENT)
            constrainPercentWidth(imgView.id, 0.5f)
        }
        constraintSet.applyTo(headerRoot)
    }

    companion object {
        fun getIntent(context: Context) = Intent(context, AppContentsActivity::class.java)
    }
}

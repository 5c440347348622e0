/*
 * Shows one title and message pair as a page of the special-message carousel. newInstance stores
 * both strings in the fragment's arguments bundle, which the framework keeps when the fragment is
 * recreated. After onCreateView inflates the layout, onViewCreated reads the two strings back into
 * the text views.
 */
package it.alriro.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import it.alriro.AppFragment
import it.alriro.R

class SpecialMessageCarouselFragment : Fragment(), AppFragment {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.fragment_special_message_carousel,
            container,
            false
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // If the arguments are missing, for example when the fragment is built without
        // newInstance, both texts fall back to empty strings instead of null.
        val title = arguments?.getString(EXTRA_TITLE) ?: ""
        val message = arguments?.getString(EXTRA_MESSAGE) ?: ""

        view.findViewById<TextView>(R.id.title_view).text = title
        view.findViewById<TextView>(R.id.message_view).text = message
    }

    companion object {

        /**
         * These keys are private, which ties the bundle format to newInstance and onViewCreated.
         */
        private const val EXTRA_TITLE = "extra.title"
        private const val EXTRA_MESSAGE = "extra.message"

        fun newInstance(
            title: String,
            message: String,
        ): SpecialMessageCarouselFragment {
            val fragment = SpecialMessageCarouselFragment()
            val bundle = Bundle()

            with(bundle) {
                putString(EXTRA_TITLE, title)
                putString(EXTRA_MESSAGE, message)
            }

            fragment.arguments = bundle

            return fragment
        }
    }
}

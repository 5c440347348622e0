package it.alriro.home

import androidx.fragment.app.Fragment
import it.alriro.viewmodel.PediatricianContentViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/**
 * Shows a list of contents filtered on a specific pediatrician
 */
class PediatricianContentsFragment : HomeContentsFragment() {

    /**
     * The view model is scoped to the activity, so the activity and this fragment share the same
     * filtered list.
     */
    override val homeContentViewModel: PediatricianContentViewModel by activityViewModel()

    companion object {

        /**
         * Return a ready new instance
         */
        fun newInstance(): Fragment = PediatricianContentsFragment()
    }
}

/*
 * Home contents fragment whose view model is an AppContentViewModel, shared with the hosting
 * activity through Koin's activity scope.
 */
package it.alriro.home

import androidx.fragment.app.Fragment
import it.alriro.viewmodel.AppContentViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class AppContentsFragment : HomeContentsFragment() {

    override val homeContentViewModel: AppContentViewModel by activityViewModel()

    companion object {
        fun newInstance(): Fragment {
            return AppContentsFragment()
        }
    }
}

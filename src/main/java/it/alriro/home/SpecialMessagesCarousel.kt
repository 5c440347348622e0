/*
 * Full-screen sheet that pages through the unread special messages, with arrows to step between
 * pages. The pager stays empty until the first non-empty list arrives from homePageViewModel; then
 * an adapter is built over messages. updateArrows depends on both the pager position and messages,
 * so it runs after each of these changes. Dismissing the sheet marks the messages as read through
 * the same view model.
 */
package it.alriro.home

import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.FullScreenBottomSheetDialog
import it.alriro.ui.UiSpecialMessage
import it.alriro.viewmodel.HomePageViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/**
 * Pages through the unread special messages, one SpecialMessageCarouselFragment each; closing it
 * marks them as read.
 */
internal class SpecialMessagesCarousel : FullScreenBottomSheetDialog() {

    /**
     * Scoped to the host activity, so the message list and the read marking are shared with that
     * activity's other users of the view model.
     */
    private val homePageViewModel by activityViewModel<HomePageViewModel>()

    private lateinit var carouselViewpager: ViewPager2
    private lateinit var leftArrow: View
    private lateinit var rightArrow: View

    /**
     * The messages of the first non-empty emission; later emissions (e.g. once they are marked as
     * read) don't change the pages on screen.
     */
    private var messages: List<UiSpecialMessage> = emptyList()

    override val layoutResId: Int = R.layout.fragment_special_messages_carousel

    companion object {
        private const val DIALOG_TAG = "tag.specialMessagesCarousel"

        fun newInstance(): SpecialMessagesCarousel = SpecialMessagesCarousel()
    }

    override fun View.bindViews() {
        carouselViewpager = findViewById(R.id.carousel_viewpager)
        leftArrow = findViewById(R.id.view_pager_left_arrow)
        rightArrow = findViewById(R.id.view_pager_right_arrow)
    }

    override fun setupUiBehavior() {
        carouselViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateArrows()
            }
        })
        // ViewPager2 clamps the new index into 0..count-1, so a press at an end leaves the page
        // unchanged; that arrow is hidden anyway.
        leftArrow.setOnClickListener { carouselViewpager.currentItem -= 1 }
        rightArrow.setOnClickListener { carouselViewpager.currentItem += 1 }
        // No adapter is set yet: position is 0 and messages is empty, so both arrows start hidden.
        updateArrows()
    }

    override fun bindCollectors() {
        homePageViewModel.unreadSpecialMessages.collectWhenStarted(this) { data ->
            if (messages.isEmpty() && data.isNotEmpty()) {
                // Must be set before the adapter is created, since PagesAdapter reads messages for
                // its count and its pages.
                messages = data
                carouselViewpager.adapter = PagesAdapter()
                // Recomputes with the new size: for three messages on page 0 the left arrow hides
                // and the right one shows, since 0 < 2.
                updateArrows()
            }
        }
    }

    private fun updateArrows() {
        val position = carouselViewpager.currentItem
        leftArrow.visibility = if (position > 0) View.VISIBLE else View.INVISIBLE
        // With a single message both arrows hide, because 0 < 0 is false.
        rightArrow.visibility = if (position < messages.size - 1) View.VISIBLE else View.INVISIBLE
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whichever page was reached, so every message in the list is
        // treated as seen.
        homePageViewModel.markSpecialMessagesAsRead()
    }

    fun show(fragmentManagerProvider: () -> FragmentManager) {
        // If the provider throws, the exception is swallowed and the sheet is simply not shown.
        runCatching { fragmentManagerProvider() }.getOrNull()?.let { show(it, DIALOG_TAG) }
    }

    private inner class PagesAdapter : FragmentStateAdapter(this) {
        override fun getItemCount(): Int = messages.size

        /**
         * A missing title or description becomes an empty string on its page.
         */
        override fun createFragment(position: Int): Fragment =
            SpecialMessageCarouselFragment.newInstance(
                title = messages[position].title ?: "",
                message = messages[position].messageDescription ?: "",
            )
    }
}

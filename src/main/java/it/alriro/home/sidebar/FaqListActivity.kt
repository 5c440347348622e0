/*
 * Shows a list of FAQ titles and opens a detail dialog with the question and answer when one is
 * tapped. onCreate reads the origin extra, connects the adapter's click callback to the dialog and
 * attaches the adapter to the RecyclerView. It then subscribes to the view model's FAQ list and
 * asks for a fetch. Each emitted list is diffed into the adapter by title.
 */
package it.alriro.home.sidebar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.components.UiMode
import it.alriro.ui.UiFaqEntry
import it.alriro.viewmodel.AuxiliaryViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class FaqListActivity : BaseAuthenticatedActivity(
    uiMode = UiMode.Light,
) {

    private val auxiliaryViewModel: AuxiliaryViewModel by viewModel()

    private val faqListAdapter = FaqListAdapter()
    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var faqList: RecyclerView
    private var origin: String? = null

    override val layoutResId: Int
        get() = R.layout.activity_faq_list

    /**
     * Falls back to "FAQ" when the intent had no "extra.help.origin" string.
     */
    val requestOrigin: String
        get() = origin ?: DEFAULT_FAQ_ORIGIN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupUiBehavior reads faqList, a lateinit assigned only in bindViews, so the views must
        // already be bound or the access throws.
        setupUiBehavior()
        bindCollectors()
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        faqList = findViewById(R.id.faq_recycler_view)
    }

    private fun setupUiBehavior() {
        origin = intent.getStringExtra("extra.help.origin")
        faqListAdapter.onClickListener = {
            FaqDetailDialog.newInstance(
                question = it.question,
                answer = it.answer,
            ).show {
                supportFragmentManager
            }
        }
        faqList.adapter = faqListAdapter
        // The RecyclerView's layout manager must already be a LinearLayoutManager, because a null
        // or other type makes this cast throw.
        faqList.addItemDecoration(
            DividerItemDecoration(
                faqList.context,
                (faqList.layoutManager as LinearLayoutManager).orientation
            )
        )
    }

    private fun bindCollectors() {
        auxiliaryViewModel.faqList.collectWhenStarted(this, ::onFaqListChanged)
        // The fetch is requested only after the collector is registered, and results reach the
        // adapter only through onFaqListChanged.
        auxiliaryViewModel.fetchFaqList()
    }

    private fun onFaqListChanged(faqList: List<UiFaqEntry>) {
        faqListAdapter.submitList(faqList)
    }

    companion object {
        /**
         * The extra key must match the one read in setupUiBehavior, or requestOrigin falls back to
         * the default.
         */
        fun getIntent(context: Context, origin: String): Intent {
            return Intent(context, FaqListActivity::class.java)
                .putExtra("extra.help.origin", origin)
        }

        private const val DEFAULT_FAQ_ORIGIN = "FAQ"
    }

    class FaqEntryDiffCallback : DiffUtil.ItemCallback<UiFaqEntry>() {
        override fun areItemsTheSame(oldItem: UiFaqEntry, newItem: UiFaqEntry): Boolean {
            // Entries with equal titles count as the same row. For example, an edited answer under
            // an unchanged title rebinds that row instead of removing and re-inserting it.
            return oldItem.title == newItem.title
        }

        override fun areContentsTheSame(oldItem: UiFaqEntry, newItem: UiFaqEntry): Boolean {
            return oldItem == newItem
        }
    }

    class FaqListAdapter : ListAdapter<UiFaqEntry, FaqListAdapter.FaqViewHolder>(
        FaqEntryDiffCallback()
    ) {

        /**
         * The default is a no-op until the activity replaces it. The holder reads this at click
         * time, so a later replacement still applies.
         */
        var onClickListener: (UiFaqEntry) -> Unit = {}

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_faq_item, parent, false)
            return FaqViewHolder(view)
        }

        override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class FaqViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val title: TextView = view.findViewById(R.id.faq_title)
            /**
             * Set by bind; a click that arrived before any bind would throw on this lateinit.
             */
            private lateinit var item: UiFaqEntry

            init {
                view.setOnClickListener {
                    onClickListener.invoke(item)
                }
            }

            fun bind(faqEntry: UiFaqEntry) {
                item = faqEntry
                title.text = faqEntry.title
            }
        }
    }
}

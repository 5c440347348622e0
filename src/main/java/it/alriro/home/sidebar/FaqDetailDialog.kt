/*
 * Shows one FAQ question and its answer in a full-screen, light-mode bottom sheet. newInstance
 * stores both strings in the arguments bundle, and onCreate reads them back, using empty text if a
 * value is missing. bindCollectors then writes them into the views that bindViews found. The
 * help-center link opens HelpCenterActivity with the host's requestOrigin and then finishes the
 * host. The public show asks a provider for the FragmentManager and does nothing if the provider
 * throws.
 */
package it.alriro.home.sidebar

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import it.alriro.R
import it.alriro.components.FullScreenBottomSheetDialog
import it.alriro.components.UiMode

class FaqDetailDialog : FullScreenBottomSheetDialog(UiMode.Light) {

    private lateinit var question: String
    private lateinit var answer: String

    private lateinit var questionTextView: TextView
    private lateinit var answerTextView: TextView
    private lateinit var goToHelpCenter: TextView

    override val layoutResId: Int
        get() = R.layout.dialog_faq_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These keys must match the ones written in newInstance. requireArguments throws if the
        // dialog was created without arguments.
        question = requireArguments().getString("extra.faq.question") ?: ""
        answer = requireArguments().getString("extra.faq.answer") ?: ""
    }

    override fun View.bindViews() {
        questionTextView = findViewById(R.id.question_value)
        answerTextView = findViewById(R.id.answer_value)
        goToHelpCenter = findViewById(R.id.go_to_help_center)
    }

    override fun setupUiBehavior() {
        goToHelpCenter.setOnClickListener {
            // The cast throws ClassCastException if the dialog is hosted by any activity other
            // than FaqListActivity.
            val mainActivity = requireActivity() as FaqListActivity
            HelpCenterActivity.start(mainActivity, mainActivity.requestOrigin)
            mainActivity.finish()
        }
    }

    override fun bindCollectors() {
        questionTextView.text = question
        answerTextView.text = answer
    }

    fun show(fragmentManagerProvider: () -> FragmentManager) {
        // Only the provider call is wrapped, so exceptions thrown by show itself still propagate.
        kotlin.runCatching { fragmentManagerProvider.invoke() }
            .getOrNull()
            ?.let {
                show(it)
            }
    }

    private fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, DIALOG_TAG)
    }

    companion object {

        private const val DIALOG_TAG = "tag.faqDetailDialog"

        fun newInstance(
            question: String,
            answer: String
        ) = FaqDetailDialog().apply {
            arguments = Bundle().apply {
                putString("extra.faq.question", question)
                putString("extra.faq.answer", answer)
            }
        }
    }

}

package it.alriro.components

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentManager

import coil.load

import it.alriro.R

/**
 * This dialog is shown when a process is completed successfully, it shows an icon representing
 * the success, a title and a sub-title to specify this.
 *
 * It has a fixed [DEFAULT_TIMEOUT] after which it closes itself, but it can be customized via a parameter.
 *
 */
class SuccessPage : FullScreenBottomSheetDialog(UiMode.Light) {

  companion object {
    private const val DEFAULT_TIMEOUT = 5000L
    private const val DIALOG_TAG = "tag.successPage"

    fun newInstance(
        timeout: Long = DEFAULT_TIMEOUT,
        iconResId: Int = R.drawable.ic_success_check,
        title: String,
        message: String
    ) = SuccessPage().apply {
      // Stored in arguments rather than fields so the values survive fragment recreation.
      arguments = Bundle().apply {
        putLong("extra.timeout", timeout)
        putInt("extra.icon", iconResId)
        putString("extra.title", title)
        putString("extra.message", message)
      }
    }
  }

  @LayoutRes
  override val layoutResId: Int = R.layout.dialog_success_page
  private val looper = Looper.getMainLooper()
  private val handler = Handler(looper)
  private var timeout = DEFAULT_TIMEOUT

  /* Views */
  private lateinit var contentRoot: ThemeConstraintLayout
  private lateinit var successIcon: ImageView
  private lateinit var successTitle: TextView
  private lateinit var successMessage: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Falls back to DEFAULT_TIMEOUT when the instance wasn't built through newInstance.
    timeout = requireArguments().getLong("extra.timeout", DEFAULT_TIMEOUT)
  }

  override fun View.bindViews() {
    contentRoot = findViewById(R.id.content_root)
    successIcon = findViewById(R.id.success_icon)
    successTitle = findViewById(R.id.success_title)
    successMessage = findViewById(R.id.success_message)
  }

  override fun setupUiBehavior() {
    val argsBundle = requireArguments()
    val icon = argsBundle.getInt("extra.icon")
    successIcon.load(icon)
    successTitle.text = argsBundle.getString("extra.title")
    successMessage.text = argsBundle.getString("extra.message")

    // Auto-dismiss after timeout milliseconds, posted on the main looper. The host's state may be
    // saved by then (the app went to the background), so the removal allows state loss.
    handler.postDelayed({ dismissAllowingStateLoss() }, timeout)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Drops the pending dismiss so it can't fire after the view is gone, for example when the user
    // closes the page earlier.
    handler.removeCallbacksAndMessages(null)
  }

  fun show(fragmentManager: FragmentManager) {
    show(fragmentManager, DIALOG_TAG)
  }

  /**
   * Any dismissal, whether from the timeout or the user, also triggers closeAllDialogFragments.
   */
  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    closeAllDialogFragments()
  }
}

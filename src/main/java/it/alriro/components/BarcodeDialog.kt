/*
 * Shows a barcode value in a dialog, both as text and as an image fetched through
 * BarcodeViewModel, with the dialog sized to 80% of the screen width. The value comes from the
 * argument bundle built by newInstance and is read in onCreate. The image request waits until the
 * ImageView has been laid out, so it can pass the view's real pixel size.
 */
package it.alriro.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import it.alriro.AppFragment
import it.alriro.R
import it.alriro.viewmodel.BarcodeViewModel

class BarcodeDialog : DialogFragment(), AppFragment {

    private var barcode: String? = null

    private lateinit var barcodeImageView: ImageView

    private lateinit var barcodeTextView: TextView

    private val barcodeViewModel: BarcodeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the dialog was created without arguments, so create instances
        // through newInstance.
        barcode = requireArguments().getString(ARG_M_BARCODE)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            val metrics = resources.displayMetrics
            // For example, a 1080 px wide screen gives an 864 px dialog, and the height follows
            // the content.
            val width = (metrics.widthPixels * 0.8).toInt()
            attributes = attributes.also {
                it.width = width
                it.height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            // Removes the window background so only the inflated layout's own background is
            // visible.
            setBackgroundDrawable(null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_barcode_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        barcodeImageView = view.findViewById(R.id.barcode_image)
        barcodeTextView = view.findViewById(R.id.barcode_text)
        barcodeTextView.text = barcode
        // Posted so it runs after layout, when width and height hold measured sizes instead of 0.
        barcodeImageView.post { setBarcodeImageAsync(barcodeImageView, barcode) }
    }

    private fun setBarcodeImageAsync(imageView: ImageView, barcode: String?) {
        // With no value there is no request, and the image stays empty.
        if (barcode == null) return
        val width = imageView.width
        val height = imageView.height
        barcodeViewModel.getBarcode(
            barcode = barcode,
            width = width,
            height = height,
            onSuccess = { bitmap ->
                if (bitmap != null) {
                    // A null bitmap leaves the image empty. On error, the value text is replaced
                    // by the error string instead.
                    imageView.setImageBitmap(bitmap)
                }
            },
            onError = {
                barcodeTextView.text = getString(R.string.error)
            }
        )
    }

    fun show(fragmentManagerProvider: () -> FragmentManager) {
        // Any exception thrown by the provider is swallowed, and in that case the dialog is simply
        // not shown.
        runCatching { fragmentManagerProvider() }.getOrNull()?.let(this::show)
    }

    private fun show(fragmentManager: FragmentManager) {
        // Always uses the same tag, so a shown instance can be found by it in the fragment
        // manager.
        super.show(fragmentManager, DIALOG_TAG)
    }

    companion object {
        private const val DIALOG_TAG = "tag.barcode"

        private const val ARG_M_BARCODE = "extra.barcode"

        fun newInstance(barcode: String) = BarcodeDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_M_BARCODE, barcode)
            }
        }
    }

}

/*
 * Full-screen dialog that shows a locally stored attachment as an image and offers a share button.
 * newInstance stores the attachment's local path and MIME type in the arguments. onCreate reads
 * them back, and once views are bound, setupUiBehavior loads the image with Coil and wires the
 * button. Sharing turns the path into a content Uri through FileProvider and sends it with
 * ACTION_SEND. The public show takes a provider function, so failing to obtain a FragmentManager
 * skips the dialog instead of throwing.
 */
package it.alriro.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import coil.Coil
import coil.request.ImageRequest
import it.alriro.R
import it.alriro.utils.PlatformAttachment
import java.io.File

class MediaViewerContentDialog : FullScreenBottomSheetDialog() {

    private lateinit var attachmentUri: String
    private lateinit var attachmentMimeType: String

    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var mediaImage: ImageView
    private lateinit var shareButton: View

    override val layoutResId = R.layout.dialog_media_viewer_content

    // Lifecycle methods
    // -----------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireNotNull throws if the argument is absent, so instances must come from
        // newInstance.
        this.attachmentUri = requireNotNull(
            requireArguments().getString(EXTRA_LOCAL_ATTACHMENT_URI)
        )
        this.attachmentMimeType = requireNotNull(
            requireArguments().getString(EXTRA_LOCAL_ATTACHMENT_MIME_TYPE)
        )
    }

    override fun View.bindViews() {
        contentRoot = findViewById(R.id.content_root)
        mediaImage = findViewById(R.id.media_image)
        shareButton = findViewById(R.id.share_button)
    }

    override fun setupUiBehavior() {
        // Enqueued asynchronously with the path string as the request data; the result is drawn
        // into mediaImage when ready.
        Coil.imageLoader(mediaImage.context).enqueue(
            ImageRequest.Builder(mediaImage.context)
                .data(attachmentUri)
                .target(mediaImage)
                .build()
        )

        shareButton.setOnClickListener {
            openShareDialog()
        }
    }

    private fun openShareDialog() {
        val context = this.requireContext()
        // The authority is the package name plus ".provider", so it must match a FileProvider
        // declared by the app, and the file must lie under a path that provider exposes.
        val uri: Uri? =
            FileProvider.getUriForFile(context, context.packageName + ".provider", File(attachmentUri))
        // The stream extra carries the content Uri, and the type comes from the stored MIME type,
        // so receiving apps can filter on it.
        val intent: Intent = Intent(Intent.ACTION_SEND).setType(attachmentMimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no installed app accepts this type, a toast is shown instead of letting the
        // exception escape.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Nessuna applicazione installata può aprire questo tipo di file", Toast.LENGTH_SHORT).show()
        }
    }

    // Public
    // -----------------

    fun show(fragmentManagerProvider: () -> FragmentManager) {
        // Any exception from the provider becomes null, and then the dialog is simply not shown.
        runCatching { fragmentManagerProvider() }
            .getOrNull()
            ?.let { show(it) }
    }

    // Private
    // -----------------

    private fun show(fragmentManager: FragmentManager) {
        // Always uses the same tag, so every instance is registered under one name.
        show(fragmentManager, DIALOG_TAG)
    }


    companion object {

        private const val DIALOG_TAG = "tag.mediaViewerContent"

        private const val EXTRA_LOCAL_ATTACHMENT_URI = "extras.localAttachment.uri"
        private const val EXTRA_LOCAL_ATTACHMENT_MIME_TYPE = "extras.localAttachment.mimeType"

        /**
         * The absolute local path is stored under the URI key; it is later used both as Coil's
         * data and as the File given to FileProvider.
         */
        fun newInstance(attachment: PlatformAttachment.Item): MediaViewerContentDialog
            = MediaViewerContentDialog()
                .apply {
                    arguments = Bundle().apply {
                        putString(EXTRA_LOCAL_ATTACHMENT_URI, attachment.absoluteLocalPath)
                        putString(EXTRA_LOCAL_ATTACHMENT_MIME_TYPE, attachment.mimeType)
                    }
                }
    }
}

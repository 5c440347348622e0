/*
 * Describes one attachment of a content item, with its remote name and optional relative URL.
 */
package it.alriro.ui

data class UiAttachment(
  val contentId: String,
  val attachmentId: String,
  val remoteFileName: String,
  val remoteRelativeUrl: String?,
) {
  /**
   * Shared string keys for an attachment id, download percentage and download action.
   */
  companion object {
    const val EXTRA_ATTACHMENT_ID = "extra.attachment.id"
    const val EXTRA_DOWNLOAD_PERCENTAGE = "extra.attachment.downloadPercentage"
    const val ACTION_DOWNLOAD = "action.ATTACHMENT_DOWNLOAD"
  }
}

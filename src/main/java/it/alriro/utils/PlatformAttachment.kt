/*
 * Maps file names to MIME types and builds local paths for attachments. Each MIME string is built
 * from the main and sub type constants, and the lookup is keyed by lowercase extension.
 * guessMimeType falls back to a wildcard for anything unlisted. getPath puts each attachment in
 * the resolver's attachment folder, under a prefixed name built from its id that keeps the remote
 * extension.
 */
package it.alriro.utils

import it.alriro.ui.UiAttachment
import kotlinx.io.files.Path

object PlatformAttachment {

    /**
     * Prepended to every file name built by getPath.
     */
    private const val FILE_NAME_PREFIX = "AlriRo_"

    object MimeType {
        object Main {
            const val APPLICATION = "application"
            const val AUDIO = "audio"
            const val IMAGE = "image"
            const val TEXT = "text"
            const val VIDEO = "video"
        }

        object Sub {
            const val MP3 = "mp3"
            const val MP4 = "mp4"
            /**
             * The constant is named JPG but holds "jpeg", so both jpg and jpeg map to image/jpeg.
             */
            const val JPG = "jpeg"
            const val PNG = "png"
            const val PDF = "pdf"
            const val MSWORD = "msword"
            const val RTF = "rtf"
            const val RAR = "x-rar-compressed"
            const val ZIP = "zip"
            const val PLAIN = "plain"
        }
    }

    /**
     * Keys are lowercase and carry no dot; for example "doc" gives application/msword. Extensions
     * not listed, such as docx, fall through to the wildcard in guessMimeType.
     */
    private val EXTENSION_TO_MIME_TYPE_MAP =
        mapOf(
            "doc" to "${MimeType.Main.APPLICATION}/${MimeType.Sub.MSWORD}",
            "pdf" to "${MimeType.Main.APPLICATION}/${MimeType.Sub.PDF}",
            "rtf" to "${MimeType.Main.APPLICATION}/${MimeType.Sub.RTF}",
            "rar" to "${MimeType.Main.APPLICATION}/${MimeType.Sub.RAR}",
            "zip" to "${MimeType.Main.APPLICATION}/${MimeType.Sub.ZIP}",
            "jpg" to "${MimeType.Main.IMAGE}/${MimeType.Sub.JPG}",
            "jpeg" to "${MimeType.Main.IMAGE}/${MimeType.Sub.JPG}",
            "png" to "${MimeType.Main.IMAGE}/${MimeType.Sub.PNG}",
            "mp3" to "${MimeType.Main.AUDIO}/${MimeType.Sub.MP3}",
            "mp4" to "${MimeType.Main.VIDEO}/${MimeType.Sub.MP4}",
            "log" to "${MimeType.Main.TEXT}/${MimeType.Sub.PLAIN}",
            "txt" to "${MimeType.Main.TEXT}/${MimeType.Sub.PLAIN}"
        )

    fun guessMimeType(fileName: String): String {
        val extension = fileName.substringAfterLast('.').lowercase()
        return EXTENSION_TO_MIME_TYPE_MAP[extension] ?: "*/*"
    }

    /**
     * Builds a file name from the prefix, the attachment id and the remote extension, e.g. id 42
     * and "scan.pdf" give "AlriRo_42.pdf".
     */
    fun getPath(resourceResolver: ResourceResolver, attachment: UiAttachment): Path =
        resourceResolver.attachmentFolder.let { directory ->
            Path(
                directory,
                FILE_NAME_PREFIX +
                        attachment.attachmentId +
                        attachment.remoteFileName.let {
                            // A name without a dot, or ending in a dot, contributes no extension,
                            // e.g. "report." gives "AlriRo_42".
                            if (it.contains(".")) {
                                it.substringAfterLast(".").let {
                                    // A suffix made only of whitespace, as in "report. " with a
                                    // trailing space, also gives null rather than a blank
                                    // extension.
                                    if (it.isNotBlank()) {
                                        ".$it"
                                    } else {
                                        null
                                    }
                                }
                            } else {
                                null
                            }
                        }.orEmpty()
            )
        }

    /**
     * Pairs an absolute local file path with a MIME type string.
     */
    data class Item(
        val absoluteLocalPath: String,
        val mimeType: String
    )
}

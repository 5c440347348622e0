/*
 * Builds styled text as a list of spans, and each span carries its own text, boldness and optional
 * color. The Builder keeps the current style in mutable fields. bold and color set a field, run
 * the nested block and then restore the previous value, so nested blocks stack. append copies the
 * current style into each new span.
 */
package it.alriro.ui

class StyledString private constructor(
    val id: Int,
    val text: String,
    val bold: Boolean = false,
    val color: Color? = null,
) {
    class Builder {
        private var isBold = false
        private var stringCache: String? = null
        private var textColor: Color? = null

        private val spans = ArrayList<StyledString>()
        var cache: Any? = null

        val styledStrings: List<StyledString> get() = spans.toList()

        internal fun append(text: String?) {
            text ?: return

            // Ids follow insertion order, so the first span gets 0.
            spans.add(
                StyledString(
                    id = spans.size,
                    text = text,
                    bold = isBold,
                    color = textColor,
                ),
            )
        }

        internal fun bold(builderAction: Builder.() -> Unit) {
            val before = isBold

            isBold = true

            builderAction()

            isBold = before
        }

        internal fun color(
            color: Color,
            builderAction: Builder.() -> Unit,
        ) {
            val before = textColor

            textColor = color

            builderAction()

            textColor = before
        }

        /**
         * The joined text is stored on the first call and returned on later calls without being
         * joined again.
         */
        override fun toString(): String =
            stringCache
                ?: styledStrings
                    .joinToString("") { it.text }
                    .also { stringCache = it }

        val string: String get() = toString()
    }

    enum class Color {
        TextPrimaryAccent,
    }
}

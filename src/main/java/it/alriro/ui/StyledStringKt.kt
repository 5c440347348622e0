/*
 * Creates builders in two ways: running a block on a new builder, or starting one from a non-null
 * string.
 */
@file:JvmName("StyledStringKt")

package it.alriro.ui

fun styledStringBuilder(builderAction: StyledString.Builder.() -> Unit): StyledString.Builder =
    StyledString.Builder().also { builder -> builder.builderAction() }

val String?.styledStringBuilder: StyledString.Builder get() =
    StyledString.Builder().also { builder ->
        if (this != null) {
            builder.append(this)
        }
    }

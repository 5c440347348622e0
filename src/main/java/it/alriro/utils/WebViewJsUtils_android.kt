/*
 * Turns a method name into a call on window.Android, e.g. closeWebView gives
 * window.Android.closeWebView();
 */
package it.alriro.utils

fun executeMultiplatformMethod(method: String)
= "window.Android.$method();"

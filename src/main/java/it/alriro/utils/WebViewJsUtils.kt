/*
 * Holds a JavaScript snippet that adds a close button to the top-right corner of the page body
 * when evaluated in a web view. The button's click handler calls the native closeWebView method
 * through the string built by executeMultiplatformMethod.
 */
package it.alriro.utils

object WebViewJsUtils {
    /**
     * The snippet runs inside an immediately invoked function with a try/catch, so a failure such
     * as a missing document.body is logged to the console instead of thrown; z-index 9999 keeps
     * the button above most page content.
     */
    val CLOSE_BUTTON_JS = """
        (function() {
            try {
                var closeButton = document.createElement('button');
                closeButton.innerHTML = `<svg xmlns="http://www.w3.org/2000/svg" fill="none" viewBox="0 0 24 24" stroke-width="1.5" stroke="currentColor" style="height: 24px; width: 24px; color: #333333;">
                                            <path stroke-linecap="round" stroke-linejoin="round" d="M6 18 18 6M6 6l12 12" />
                                           </svg>`;
                closeButton.style.cssText = 'position: absolute; top: 12px; right: 12px; padding: 10px 20px; border: none; z-index: 9999; width: 24px; height: 24px; background: none;';
                
                closeButton.onclick = function() {
                    ${executeMultiplatformMethod("closeWebView")} 
                };
                
                document.body.appendChild(closeButton);
            } catch(e) {
                console.error('Error creating close button:', e);
            }
        })();
        
        """.trimIndent()

}

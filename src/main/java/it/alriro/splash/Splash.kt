/*
 * Wraps the AndroidX splash screen for one activity. install registers the keep-on-screen
 * predicate, runs the caller's onCreate and sets the layout. On API 31 and above, it also swaps
 * the default exit for a scale-and-fade animation. Instances come lazily from the splashscreen
 * delegate.
 */
package it.alriro.splash

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.os.Build
import android.view.View

import androidx.core.animation.doOnEnd
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class Splash private constructor(
    private val activity: Activity,
    private val activityLayoutResId: Int,
) {
    fun install(
        onCreate: () -> Unit,
        keepOnScreenCondition: () -> Boolean
    ) {
        // installSplashScreen runs before the caller's onCreate, as the AndroidX splash API
        // requires.
        activity.installSplashScreen().setKeepOnScreenCondition {
            keepOnScreenCondition()
        }
        onCreate()
        activity.setContentView(activityLayoutResId)

        // The exit animation is only available from API 31
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            activity.splashScreen.setOnExitAnimationListener { splashScreenView ->
                val scaleX =
                    ObjectAnimator.ofFloat(splashScreenView, View.SCALE_X, 1f, 2f)
                val scaleY =
                    ObjectAnimator.ofFloat(splashScreenView, View.SCALE_Y, 1f, 2f)
                val alpha =
                    ObjectAnimator.ofFloat(splashScreenView, View.ALPHA, 1f, -1f)

                val animatorSet = AnimatorSet().apply {
                    playTogether(scaleX, scaleY, alpha)
                    duration = 400L
                    // The splash view is removed only once the animation ends.
                    doOnEnd { splashScreenView.remove() }
                }

                animatorSet.start()
            }
    }

    companion object {
        /**
         * The lazy delegate delays building Splash until the property is first read in onCreate.
         */
        fun Activity.splashscreen(activityLayoutResId: Int) = lazy {
            Splash(this, activityLayoutResId)
        }
    }
}

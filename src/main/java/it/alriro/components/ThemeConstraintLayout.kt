/*
 * Builds a dialog skeleton by inflating a fixed layout into itself, then sends every later child
 * added to it into the inner root. Construction reads the styled attributes once and feeds them
 * through the property setters. The setters restyle the inflated views from a theme built for the
 * chosen ThemeEnum, pick title text or title image, and show or hide the dismiss and confirm
 * buttons. On first attach, unless a dismiss handler was already set, the back and close buttons
 * are wired to the activity's back dispatcher or to the enclosing fragment. The confirm button's
 * bottom margin is read in a posted task and shrunk while onKeyboardVisible reports a keyboard.
 */
package it.alriro.components

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import it.alriro.R

/**
 * Layout dialog scheletro che esprimere struttura della MIO dialog
 *
 * Attributi da XML:
 * - title - titolo nell'header
 * - title_image - immagine nell'header
 * - dismiss_button - mostra un pulso per chiudere la dialog
 * - confirm - mostra il bottoncino di conferma
 * - layout_theme - tema
 * - layout_paddingBottom - il padding in basso della parte centrale
 */
class ThemeConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {


    //region Enums

    enum class ThemeEnum(val value: Int, val theme: Int) {
        /**
         * Looked up by position: initTheme picks values()[n], so each value must equal its
         * ordinal; e.g. layout_theme 1 selects HALF_BLUE and its style.
         */
        WHITE(0, R.style.ThemeConstraintLayout_White),
        HALF_BLUE(1, R.style.ThemeConstraintLayout_Blue_Half),
        BLUE(2, R.style.ThemeConstraintLayout_Blue)
    }

    /**
     * Same positional lookup as ThemeEnum: dismiss_button 2 selects CLOSE; the value field is only
     * used as the default.
     */
    enum class DismissButtonStyleEnum(val value: Int) {
        NONE(0),
        BACK(1),
        CLOSE(2)
    }

    //endregion

    // region Views

    private var backButton: AppCompatImageButton? = null
    /**
     * Shares the dismiss listener with backButton; dismissButtonStyle shows at most one of the
     * two.
     */
    private var closeButton: AppCompatImageButton? = null
    private var titleView: TextView? = null
    private var titleImage: ImageView? = null
    /**
     * Shown only while confirmLabel is non-blank, unless setConfirmVisible overrides it;
     * onKeyboardVisible changes its bottom margin.
     */
    private var confirmButton: Button? = null
    private var scrollView: ScrollView? = null
    /**
     * Once init finds it, it receives every child passed to the addView overrides; it is null only
     * while the skeleton is being inflated.
     */
    private var internalRoot: ConstraintLayout? = null

    private var backgroundBottom: View? = null

    /**
     * These are styled only by the layoutTheme setter; gradientBottom is also hidden while the
     * keyboard is visible.
     */
    private var gradientTop: View? = null
    private var gradientBottom: View? = null

    //endregion

    // region Instance

    var layoutTheme: ThemeEnum = ThemeEnum.BLUE
        set(value) {
            // The BLUE default is stored without running this setter, so views are styled only
            // when initTheme or a caller assigns a value.
            field = value
            // A fresh theme is built from the enum's style, with force true, and every attribute
            // is read from it rather than from the context theme.
            val theme = resources.newTheme().apply {
                this.applyStyle(value.theme, true)
            }

            // An attribute missing from the style leaves data at 0, and setBackgroundResource(0)
            // clears the background instead of keeping the old one.
            setBackgroundResource(resolve(theme, R.attr.component_background).run {
                data
            })

            backgroundBottom?.setBackgroundResource(resolve(theme, R.attr.component_background_bottom).run {
                data
            })

            // A missing back or close color sets the tint to null. The title, confirm text and
            // gradient blocks below instead leave the previous value alone.
            backButton?.imageTintList =
                resolve(theme, R.attr.component_back_color).run {
                    data.takeIf { it > 0 }?.let {
                        AppCompatResources.getColorStateList(context, it)
                    }
                }

            closeButton?.imageTintList =
                resolve(theme, R.attr.component_close_color).run {
                    data.takeIf { it > 0 }?.let {
                        AppCompatResources.getColorStateList(context, it)
                    }
                }

            // One color serves both title forms, so the text color and the image tint stay
            // matched.
            resolve(theme, R.attr.component_title_color).run {
                data.takeIf { it > 0 }?.let {
                    AppCompatResources.getColorStateList(context, it)
                }
            }?.let {
                titleView?.setTextColor(it)
                titleImage?.imageTintList = it
            }


            // Same rule as the root background: a missing attribute removes the confirm
            // background.
            confirmButton?.setBackgroundResource(resolve(theme, R.attr.component_confirm_color).run {
                data
            })

            resolve(theme, R.attr.component_confirm_text_color).run {
                data.takeIf { it > 0 }?.let {
                    AppCompatResources.getColorStateList(context, it)
                }
            }?.let {
                confirmButton?.setTextColor(it)
            }

            resolve(theme, R.attr.component_gradient_top_tint).run {
                data.takeIf { it > 0 }?.let {
                    AppCompatResources.getColorStateList(context, it)
                }
            }?.let {
                gradientTop?.backgroundTintList = it
            }

            resolve(theme, R.attr.component_gradient_bottom_tint).run {
                data.takeIf { it > 0 }?.let {
                    AppCompatResources.getColorStateList(context, it)
                }
            }?.let {
                gradientBottom?.backgroundTintList = it
            }
        }

    /**
     * The default is stored without the setter, so button visibility stays as inflated until
     * initDismissButton assigns a value.
     */
    var dismissButtonStyle: DismissButtonStyleEnum = DismissButtonStyleEnum.NONE
        set(value) {
            field = value
            when (value) {
                DismissButtonStyleEnum.NONE -> {
                    backButton?.visibility = View.GONE
                    closeButton?.visibility = View.GONE
                }
                DismissButtonStyleEnum.BACK -> {
                    backButton?.visibility = View.VISIBLE
                    closeButton?.visibility = View.GONE
                }
                DismissButtonStyleEnum.CLOSE -> {
                    backButton?.visibility = View.GONE
                    closeButton?.visibility = View.VISIBLE
                }
            }
        }

    /**
     * Text and image exclude each other: a non-blank label shows the text and hides the image,
     * while a blank or null label does the reverse.
     */
    private var titleLabel: CharSequence?
        get() {
            return titleView?.text
        }
        set(value) {
            titleView?.apply {
                text = value
                visibility = if (value.isNullOrBlank()) GONE else VISIBLE
            }
            titleImage?.apply {
                visibility = if (value.isNullOrBlank()) VISIBLE else GONE
            }
        }

    /**
     * Mirror of titleLabel: a non-null drawable shows the image and hides the text, and null does
     * the reverse.
     */
    var titleDrawable: Drawable?
        get() {
            return titleImage?.drawable
        }
        set(value) {
            titleImage?.apply {
                setImageDrawable(value)
                visibility = if (value == null) GONE else VISIBLE
            }
            titleView?.apply {
                visibility = if (value == null) VISIBLE else GONE
            }
        }

    /**
     * The setter also drives visibility, so a null or blank label hides the confirm button.
     */
    private var confirmLabel: CharSequence?
        get() {
            return confirmButton?.text
        }
        set(value) {
            confirmButton?.text = value
            setConfirmVisible(!value.isNullOrBlank())
        }

    /**
     * Stays 0 until the task posted by initMargin runs, and while it is 0 onKeyboardVisible leaves
     * the margin alone.
     */
    private var initialConfirmButtonMargin = 0

    // endregion

    init {
        // Children added during this inflation go to super.addView because internalRoot is still
        // null, which is how the skeleton itself gets attached.
        val view = inflate(context, R.layout.theme_constraint_layout, this)
        backButton = view.findViewById(R.id.back_button)
        closeButton = view.findViewById(R.id.close_button)
        titleView = view.findViewById(R.id.title_view)
        titleImage = view.findViewById(R.id.title_image)
        confirmButton = view.findViewById(R.id.confirm_button)
        scrollView = view.findViewById(R.id.scroll_view)
        internalRoot = view.findViewById(R.id.internal_root)
        backgroundBottom = view.findViewById(R.id.background_bottom)
        gradientTop = view.findViewById(R.id.gradient_top)
        gradientBottom = view.findViewById(R.id.gradient_bottom)

        // With defStyleAttr and defStyleRes at 0, only the XML and the context theme supply
        // values. The finally block recycles the array even if a setter throws.
        context.theme.obtainStyledAttributes(
            attrs, R.styleable.ThemeConstraintLayout, 0, 0
        ).apply {
            try {
                // The theme is applied first; title and confirm then set their own visibility
                // through their setters.
                initTheme(this)
                initTitle(this)
                initConfirmButton(this)
                initDismissButton(this)
                initPadding(this)
            } finally {
                recycle()
            }
        }

        initMargin()
        initDefaultCloseListener()
    }

    private fun initTheme(typedArray: TypedArray) {
        // values()[n] indexes by position, so a layout_theme outside 0..2 throws; an absent
        // attribute gives BLUE.
        layoutTheme = ThemeEnum.values()[
            typedArray.getInt(
                R.styleable.ThemeConstraintLayout_layout_theme,
                ThemeEnum.BLUE.value
            )
        ]
    }

    private fun initTitle(typedArray: TypedArray) {
        // TYPE_NULL means title is absent from the XML, and in that case title_image is used.
        val titleType = typedArray.getType(R.styleable.ThemeConstraintLayout_title);

        if (titleType == TypedValue.TYPE_NULL) {
            initTitleImage(typedArray)
        } else {
            initTitleLabel(typedArray)
        }
    }

    private fun initTitleLabel(typedArray: TypedArray) {
        titleLabel =
            typedArray.getText(R.styleable.ThemeConstraintLayout_title)
        // Whichever setter runs last decides visibility. Here a null drawable leaves the text
        // VISIBLE and the image GONE, even when the text is blank.
        titleDrawable = null
    }

    private fun initTitleImage(typedArray: TypedArray) {
        titleDrawable =
            typedArray.getDrawable(R.styleable.ThemeConstraintLayout_title_image)
        // Likewise, titleLabel = null runs last, leaving the image visible and the text hidden
        // even when title_image was absent.
        titleLabel = null
    }

    private fun initConfirmButton(typedArray: TypedArray) {
        // A missing confirm attribute yields null, which hides the button.
        confirmLabel = typedArray.getText(R.styleable.ThemeConstraintLayout_confirm)
    }

    private fun initDismissButton(typedArray: TypedArray) {
        // e.g. dismiss_button 1 selects BACK and shows only the back button.
        dismissButtonStyle = DismissButtonStyleEnum.values()[
            typedArray.getInt(
                R.styleable.ThemeConstraintLayout_dismiss_button,
                DismissButtonStyleEnum.NONE.value
            )
        ]
    }

    private fun initPadding(typedArray: TypedArray) {
        scrollView?.run {
            // Only the bottom padding changes, and by default it keeps the scroll view's inflated
            // bottom padding.
            setPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                typedArray.getDimensionPixelSize(
                    R.styleable.ThemeConstraintLayout_layout_paddingBottom,
                    paddingBottom
                )
            )
        }
    }

    /**
     * Set by setOnDismissClicked so the default handler never replaces a caller's. Properties and
     * init blocks run in declaration order, so this initializer runs after init and leaves the
     * flag false.
     */
    private var hasCustomDismissHandler = false

    private fun initDefaultCloseListener() {
        // During construction this is false, so init always registers the attach listener.
        if (hasCustomDismissHandler) {
            return
        }

        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The listener removes itself on first attach, so the default handler is installed
                // at most once.
                removeOnAttachStateChangeListener(this)
                // Checked again so that a handler set between construction and attach wins over
                // the default.
                if (hasCustomDismissHandler) {
                    return
                }

                // This branch is taken only when the context is itself a ComponentActivity; any
                // other context falls through to the fragment search.
                when(val context = this@ThemeConstraintLayout.context) {
                    is ComponentActivity -> {
                        val dispatcher = context.onBackPressedDispatcher
                        setOnDismissClicked {
                            dispatcher.onBackPressed()
                        }
                    }
                    else -> {
                        // findFragment throws when the view is not inside a fragment, and then no
                        // default handler is installed.
                        val fragment = try {
                            this@ThemeConstraintLayout.findFragment<Fragment>() // <- cerca il fragment
                        } catch (e: Throwable) {
                            null
                        } ?: return
                        when (fragment) {
                            is DialogFragment -> {
                                // A DialogFragment host is dismissed directly rather than through
                                // back navigation.
                                setOnDismissClicked {
                                    fragment.dismiss()
                                }
                            }
                            else -> {
                                // A fragment with no activity gets no handler.
                                fragment.activity?.onBackPressedDispatcher?.run {
                                    setOnDismissClicked {
                                        onBackPressed()
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    // region Custom Views

    override fun addView(child: View?) {
        // Before init assigns internalRoot this forwards to super; afterwards every child,
        // including XML children, goes into internalRoot. The overloads below route the same way.
        this.internalRoot?.let {
            it.addView(child)
        } ?: run {
            super.addView(child)
        }
    }

    override fun addView(child: View?, index: Int) {
        this.internalRoot?.let {
            it.addView(child, index)
        } ?: run {
            super.addView(child, index)
        }
    }

    override fun addView(child: View?, params: android.view.ViewGroup.LayoutParams?) {
        this.internalRoot?.let {
            it.addView(child, params)
        } ?: run {
            super.addView(child, params)
        }
    }

    override fun addView(child: View?, index: Int, params: android.view.ViewGroup.LayoutParams?) {
        this.internalRoot?.let {
            it.addView(child, index, params)
        } ?: run {
            super.addView(child, index, params)
        }
    }

    override fun addView(child: View?, width: Int, height: Int) {
        this.internalRoot?.let {
            it.addView(child, width, height)
        } ?: run {
            super.addView(child, width, height)
        }
    }

    // endregion

    // region Listeners

    fun setTitle(title: CharSequence) {
        this.titleLabel = title
    }

    fun setOnDismissClicked(listener: (View) -> Unit) {
        // Replaces the listener on both dismiss buttons and marks the handler as custom, which
        // also stops a pending default from being installed.
        hasCustomDismissHandler = true;
        backButton?.setOnClickListener(800L, listener)
        closeButton?.setOnClickListener(800L, listener)
    }

    fun setConfirmEnabled(enabled: Boolean) {
        this.confirmButton?.isEnabled = enabled
    }

    fun setConfirmVisible(visible: Boolean) {
        // This leaves confirmLabel alone, so a later setConfirmText recomputes visibility from the
        // text.
        this.confirmButton?.visibility = if (visible) VISIBLE else GONE
    }

    fun setOnConfirmClicked(listener: (View) -> Unit) {
        this.confirmButton?.setOnClickListener(800L, listener)
    }

    /**
     * With resolveRefs false, a reference keeps its resource id in data, and the theme setter uses
     * that as a resource id. An attribute the theme lacks leaves data at 0.
     */
    private fun resolve(
        theme: Resources.Theme,
        attributeId: Int,
        resolveRefs: Boolean = false
    ): TypedValue {
        val value = TypedValue()

        theme.resolveAttribute(attributeId, value, resolveRefs)
        return value
    }

    fun setConfirmText(text: CharSequence?) {
        this.confirmLabel = text
    }

    public fun setConfirmText(@StringRes stringResId: Int) {
        // The string is resolved once here and then handled like setConfirmText(CharSequence).
        this.confirmLabel = context.getString(stringResId)
    }
    //endregion

    // region Insets

    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        // The insets returned by super are passed to each direct child and returned unchanged.
        val newInsets = super.onApplyWindowInsets(insets);
        children.forEach { view ->
            view.dispatchApplyWindowInsets(newInsets)
        }
        return newInsets
    }

    // endregion

    // region Margin
    private fun initMargin() {
        // Posted, so the margin is read later; until then initialConfirmButtonMargin stays 0.
        this.post {
            val confirmButtonLayoutParams = confirmButton?.layoutParams as? MarginLayoutParams
            this.initialConfirmButtonMargin = confirmButtonLayoutParams?.bottomMargin ?: 0
        }
    }

    fun onKeyboardVisible(isVisible: Boolean) {
        gradientBottom?.visibility = if (isVisible) GONE else VISIBLE
        // Skipped while the margin is 0, either before the posted read or when the layout sets
        // none; the gradient is still toggled.
        if (initialConfirmButtonMargin > 0) {
            confirmButton?.apply {
                // The unchecked cast holds because a non-zero margin can only come from the safe
                // cast in initMargin.
                val confirmButtonLayoutParams = this.layoutParams as MarginLayoutParams
                // Integer division: e.g. 48px becomes 12px while the keyboard shows and returns to
                // 48px when it hides, while 3px becomes 0.
                val margin = if (isVisible) initialConfirmButtonMargin / 4 else initialConfirmButtonMargin
                confirmButtonLayoutParams.setMargins(
                    confirmButtonLayoutParams.leftMargin,
                    confirmButtonLayoutParams.topMargin,
                    confirmButtonLayoutParams.rightMargin,
                    margin
                )
                // Reassigning layoutParams makes the button lay out again with the new margin.
                this.layoutParams = confirmButtonLayoutParams
            }
        }
    }
    // endregion
}

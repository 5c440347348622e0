/*
 * Shows home cards in a RecyclerView using two row kinds, chosen by the card's subtype. The layout
 * resource id serves as the view type, so one value both picks the holder and gets inflated.
 * CardViewHolder stores the card it last bound and installs one click handler per holder. That
 * handler forwards the card to whatever listener setOnCardClickListener last set.
 * HomepageCardViewHolder fills background, icon, label and badge on every bind, while retired
 * cards use a static layout.
 */
package it.alriro.home

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import it.alriro.R
import it.alriro.components.setOnClickListener
import it.alriro.ui.UiGender
import it.alriro.ui.UiHomeCard
import java.util.Locale

class HomeCardListAdapter : ListAdapter<UiHomeCard, HomeCardListAdapter.CardViewHolder>(Differ) {

    /**
     * Defaults to a no-op, so clicks before a listener is set do nothing. It is read when a click
     * happens, so a listener set later also applies to holders that already exist.
     */
    private var onCardClickListener: (UiHomeCard) -> Unit = {}

    override fun getItemViewType(position: Int): Int {
        // Retired practitioner cards get their own layout and every other card uses the homepage
        // layout. Returning the layout id lets onCreateViewHolder inflate viewType directly.
        return when (getItem(position) is UiHomeCard.UiPractitionerRetiredCard) {
            true -> R.layout.layout_retired_pediatrician_card
            else -> R.layout.layout_homepage_card
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(viewType, parent, false)
        // Maps each layout back to its holder class. A view type that getItemViewType never
        // returns throws.
        return when (viewType) {
            R.layout.layout_homepage_card -> HomepageCardViewHolder(itemView)
            R.layout.layout_retired_pediatrician_card -> RetiredPediatricianCardViewHolder(itemView)
            else -> throw IllegalArgumentException("Unknown viewType: $viewType")
        }
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    fun setOnCardClickListener(listener: (UiHomeCard) -> Unit) {
        onCardClickListener = listener
    }

    object Differ : DiffUtil.ItemCallback<UiHomeCard>() {
        override fun areItemsTheSame(oldItem: UiHomeCard, newItem: UiHomeCard): Boolean {
            // Cards are matched by id, so a card whose label or count changes keeps its row and is
            // only rebound.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: UiHomeCard, newItem: UiHomeCard): Boolean {
            return oldItem == newItem
        }
    }

    abstract inner class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The click listener is installed once in init but reads this field at click time. It
         * therefore reports the card currently shown, not the one present when the holder was
         * created. The field stays null until the first bind.
         */
        private var card: UiHomeCard? = null

        init {
            view.setOnClickListener(1000L) {
                val card = this.card
                // A click that arrives before any bind is ignored.
                if (card != null) {
                    onCardClickListener(card)
                }
            }
        }

        /**
         * Subclasses must call super.bind so the card reported on click matches the card
         * displayed.
         */
        @CallSuper
        open fun bind(card: UiHomeCard) {
            this.card = card
        }
    }

    inner class HomepageCardViewHolder(view: View) : CardViewHolder(view) {
        private val background: View = view.findViewById(R.id.card)
        private val cardLabel: TextView = view.findViewById(R.id.card_label)
        private val cardIcon: ImageView = view.findViewById(R.id.card_icon)
        private val cardImage: ImageView = view.findViewById(R.id.card_image)
        private val unreadNotificationsCount: TextView = view.findViewById(R.id.unread_notifications_count)

        override fun bind(card: UiHomeCard) {
            super.bind(card)
            // Each step sets its attributes for every card type, because a recycled holder would
            // otherwise keep values from the card it showed before.
            bindBackground(card)
            bindIcon(card)
            bindLabel(card)
            bindNotifications(card)
        }

        private fun bindBackground(card: UiHomeCard) {
            // This when is an expression with no else, so the compiler requires the four branches
            // to cover UiHomeCard. The retired branch exists for that reason, since
            // getItemViewType sends retired cards to RetiredPediatricianCardViewHolder.
            background.setBackgroundResource(when (card) {
                is UiHomeCard.UiPatientCard -> {
                    // Any gender other than MALE gets the female background.
                    if (card.gender == UiGender.MALE) R.drawable.card_bg_child_male
                    else R.drawable.card_bg_child_female
                }
                is UiHomeCard.UiApplicationCard -> R.drawable.card_bg_application
                is UiHomeCard.UiPractitionerCard -> R.drawable.card_bg_practitioner
                is UiHomeCard.UiPractitionerRetiredCard -> R.drawable.card_bg_retired_practitioner
            })
        }

        private fun bindIcon(card: UiHomeCard) {
            // icon is a drawable resource id, or avatarUrl for practitioners, and Coil's data()
            // accepts either. tintColor is null only for practitioners, so avatar photos are not
            // recolored.
            val (icon, tintColor) = when (card) {
                is UiHomeCard.UiPatientCard -> {
                    val icon = R.drawable.ic_male_24
                    val tintColor = Color.WHITE
                    icon to tintColor
                }
                is UiHomeCard.UiApplicationCard -> {
                    val icon = R.drawable.ic_messages
                    val tintColor = ContextCompat.getColor(itemView.context, R.color.blue)
                    icon to tintColor
                }
                is UiHomeCard.UiPractitionerCard -> {
                    val icon = card.avatarUrl
                    val tintColor = null
                    icon to tintColor
                }
                is UiHomeCard.UiPractitionerRetiredCard -> {
                    val icon = R.drawable.card_bg_retired_practitioner
                    val tintColor = Color.WHITE
                    icon to tintColor
                }
            }

            // Setting a null tint also removes a tint left on this recycled view by a previous
            // card.
            cardIcon.imageTintList = tintColor?.let { ColorStateList.valueOf(it) }

            val imageLoader = Coil.imageLoader(cardIcon.context)
            // Coil loads in the background into cardIcon. The placeholder shows while loading, a
            // failed load shows the male icon, and every result is circle-cropped.
            val imageRequest = ImageRequest.Builder(cardIcon.context)
                .data(icon)
                .target(cardIcon)
                .apply {
                    crossfade(true)
                    placeholder(R.drawable.ic_male_24)
                    error(R.drawable.ic_male_24)
                    transformations(CircleCropTransformation())
                }
                .build()

            imageLoader.enqueue(imageRequest)
        }

        private fun bindLabel(card: UiHomeCard) {
            // Application cards show cardImage in place of the text label, though the label text
            // is still assigned below while hidden.
            when (card) {
                is UiHomeCard.UiApplicationCard -> {
                    cardImage.visibility = View.VISIBLE
                    cardLabel.visibility = View.GONE
                }
                is UiHomeCard.UiPatientCard -> {
                    cardImage.visibility = View.GONE
                    cardLabel.visibility = View.VISIBLE
                    // Color and size are set in each visible branch because the view may last have
                    // shown the other style.
                    cardLabel.setTextColor(Color.WHITE)
                    cardLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f)
                }
                is UiHomeCard.UiPractitionerCard,
                is UiHomeCard.UiPractitionerRetiredCard -> {
                    cardImage.visibility = View.GONE
                    cardLabel.visibility = View.VISIBLE
                    cardLabel.setTextColor(Color.BLACK)
                    cardLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f)
                }
            }
            cardLabel.text = card.label
        }

        private fun bindNotifications(card: UiHomeCard) {
            // Application and practitioner cards get a light red badge, and all other cards get
            // white.
            val entryBackground = when (card) {
                is UiHomeCard.UiApplicationCard -> R.drawable.rounded_button_light_red_bg
                is UiHomeCard.UiPractitionerCard -> R.drawable.rounded_button_light_red_bg
                else -> R.drawable.rounded_button_white_bg
            }

            unreadNotificationsCount.setBackgroundResource(entryBackground)

            // A count of zero or less hides the badge.
            unreadNotificationsCount.visibility = when (card.unreadNotificationsCount > 0) {
                true -> View.VISIBLE
                else -> View.GONE
            }

            // Formatted with the device locale, so the digits follow that locale's numbering
            // system.
            unreadNotificationsCount.text = String.format(Locale.getDefault(), "%d", card.unreadNotificationsCount)
        }
    }

    /**
     * Adds nothing to CardViewHolder, so this row gets only the click forwarding and a static
     * layout.
     */
    inner class RetiredPediatricianCardViewHolder(view: View) : CardViewHolder(view)
}

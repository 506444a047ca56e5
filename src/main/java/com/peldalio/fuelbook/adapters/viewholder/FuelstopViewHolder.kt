/*
 * Fills one RecyclerView row for a fuel stop from a TMPrice and a set of display flags. bindItem
 * works in three stages. First come the name and the estimates warning. Then comes the price area:
 * either a fixed "Custom Pricing" placeholder when price.hideFuelPrices() is true, or the
 * formatted price with an optional retail-versus-savings split. Last come the location lines, the
 * refresh date and the row's background. The background depends on isPFJ: one path marks a
 * best-price row, the other shows parking status and a coupon style, and both can tint the row
 * with a colour stored under "ColorCodeCells" in the "fuelbook" shared preferences.
 */
package com.peldalio.fuelbook.adapters.viewholder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.peldalio.fuelbook.activity.R
import com.peldalio.fuelbookshared.model.TMFuelFilterType
import com.peldalio.fuelbookshared.model.TMFuelPrice
import com.peldalio.fuelbookshared.model.TMLocation
import com.peldalio.fuelbookshared.model.TMParkingStatus
import com.peldalio.fuelbookshared.model.TMPrice

import java.util.Locale

import net.midario.khtoolbox.foundation.KHMath

/**
 * Keeps no per-row state beyond itemView; bindItem looks every view up again with findViewById, so
 * it can be called repeatedly as the adapter recycles the holder, and branches set both visible
 * and hidden states explicitly so a row does not keep the look of its previous binding.
 */
class FuelstopViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Precision handed to KHMath.getStringFromDouble for the main price, the amount less IFTA, the
     * white-label savings and the retail price; non-white-label savings come preformatted from the
     * price instead.
     */
    private val DECIMAL_PRECISION = 3

    /*
    Bind price data to the viewholder
    */
    @SuppressLint("SetTextI18n")
    fun bindItem(
        price: TMPrice,
        hasCode: Boolean,
        _iftaSorting: Boolean,
        isWhiteLabel: Boolean,
        _fuelFilterType: TMFuelFilterType,
        isPFJ: Boolean,
        isBestPrice: Boolean
    )
    {
        // The location supplies the name, city, state, address, distance, parking status and
        // coupon flag used throughout the method; it is read once here and reused after the price
        // section.
        val fuelPriceLocation: TMLocation = price.fuelPriceLocation
        val chainName = itemView.findViewById<TextView>(R.id.chain_name)
        chainName.text = fuelPriceLocation.name

        // set the estimates warning text
        if (hasCode) {
            // The same hasCode flag later decides whether a negative saving reads "Updating Price"
            // instead of "Retail Pricing".
            itemView.findViewById<TextView>(R.id.estimatesWarning).setText(R.string.estimates_only_code)
        } else {
            itemView.findViewById<TextView>(R.id.estimatesWarning).setText(R.string.estimates_only)
        }

                // When the price asks for its figures to be hidden, the row shows only the rank
                // badge and the middle pair "Custom" / "Pricing"; the left and right price labels
                // and the in-network label are made INVISIBLE, which keeps their layout space,
                // unlike GONE.
                if (price.hideFuelPrices()) {
            val topPriceMiddleLabel: TextView = itemView.findViewById(R.id.topPriceLabelMiddle)
            topPriceMiddleLabel.visibility = View.VISIBLE
            val bottomPriceLabelMiddle: TextView = itemView.findViewById(R.id.bottomPriceLabelMiddle)
            bottomPriceLabelMiddle.visibility = View.VISIBLE

            // hide the top price label if hideRankings is true
            val sharedPreferenceManager = itemView.context.getSharedPreferences(
                "fuelbook", Context.MODE_PRIVATE
            )
            // hideRankings defaults to false when it was never stored, so ranks show unless it is
            // set; when set, only the badge text is cleared and the badge itself stays visible.
            val rankingsHidden = sharedPreferenceManager.getBoolean("hideRankings", false)
            if (rankingsHidden) {
                val topPriceLabel = itemView.findViewById<TextView>(R.id.top_price_label)
                topPriceLabel.text = ""
            } else {
                val topPriceLabel = itemView.findViewById<TextView>(R.id.top_price_label)
                // adapterPosition is zero-based, so the first row reads "#1" and the fifth "#5";
                // in this branch the badge carries a rank instead of a price.
                topPriceLabel.text = "#" + (this.adapterPosition + 1)
            }
            topPriceMiddleLabel.text = "Custom"
            bottomPriceLabelMiddle.text = "Pricing"
            val topPriceLabelLeft: TextView = itemView.findViewById(R.id.topPriceLabelLeft)
            topPriceLabelLeft.visibility = View.INVISIBLE
            val bottomPriceLabelLeft: TextView = itemView.findViewById(R.id.bottomPriceLabelLeft)
            bottomPriceLabelLeft.visibility = View.INVISIBLE
            val topPriceLabelRight: TextView = itemView.findViewById(R.id.topPriceLabelRight)
            topPriceLabelRight.visibility = View.INVISIBLE
            val bottomPriceLabelRight: TextView = itemView.findViewById(R.id.bottomPriceLabelRight)
            bottomPriceLabelRight.visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.inNetwork).visibility = View.INVISIBLE

            // IFTA sorting swaps the badge to the orange box and shows the less-IFTA caption;
            // otherwise the caption is GONE and the blue box is set back, which matters for a
            // recycled row last bound in the other mode.
            if (_iftaSorting) {
                val lessIftaLabel = itemView.findViewById<TextView>(R.id.less_ifta_label)
                lessIftaLabel.visibility = View.VISIBLE
                lessIftaLabel.setText(R.string.fs_cell_less_ifta)
                val topPriceLabel = itemView.findViewById<TextView>(R.id.top_price_label)
                topPriceLabel.setBackgroundResource(R.drawable.top_price_orange_box)
            } else {
                val lessIftaLabel = itemView.findViewById<TextView>(R.id.less_ifta_label)
                lessIftaLabel.visibility = View.GONE
                val topPriceLabel = itemView.findViewById<TextView>(R.id.top_price_label)
                topPriceLabel.setBackgroundResource(R.drawable.top_price_blue_box)
            }

            // Only TMFuelPrice carries a pathway colour; any other TMPrice hides the stripe.
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so a
            // non-empty value must be in a form it accepts, such as "#RRGGBB".
            if (price is TMFuelPrice) {
                val pathwayColorView = itemView.findViewById<View>(R.id.pathwayColorView)
                if (price.pathwayColorCodeForCells.isNullOrEmpty()) {
                    pathwayColorView.visibility = View.GONE
                } else {
                    pathwayColorView.visibility = View.VISIBLE
                    pathwayColorView.setBackgroundColor(Color.parseColor(price.pathwayColorCodeForCells))
                }
            } else {
                itemView.findViewById<View>(R.id.pathwayColorView).visibility = View.GONE
            }
        } else  // the normal fuel price label style
        {
            // White-label rows take the amount and savings for the selected fuel filter type;
            // other rows use the price's own default figures and never consult _fuelFilterType.
            val fuelPriceAmount =
                if (!isWhiteLabel) price.fuelPriceAmount else price.getFuelPriceAmountForFuelType(
                    _fuelFilterType
                )
            val fuelPriceSavings =
                if (!isWhiteLabel) price.fuelPriceSavings else price.getFuelPriceSavingsWithFuelType(
                    _fuelFilterType
                )
            // Kept as a Boolean for use inside the run block, where the smart cast does not carry
            // over and price is cast explicitly to TMFuelPrice to read its pathway label.
            val isFuelPrice = price is TMFuelPrice
            // Same stripe rule as the hidden-price branch, so both branches reset the stripe on
            // every bind.
            if (price is TMFuelPrice) {
                val pathwayColorView = itemView.findViewById<View>(R.id.pathwayColorView)
                if (price.pathwayColorCodeForCells.isNullOrEmpty()) {
                    pathwayColorView.visibility = View.GONE
                } else {
                    pathwayColorView.visibility = View.VISIBLE
                    pathwayColorView.setBackgroundColor(Color.parseColor(price.pathwayColorCodeForCells))
                }
            } else {
                itemView.findViewById<View>(R.id.pathwayColorView).visibility = View.GONE
            }
            // run only groups the badge and the savings layout; its result is not used.
            run {
                if (_iftaSorting) {
                    val lessIftaLabel = itemView.findViewById<TextView>(R.id.less_ifta_label)
                    lessIftaLabel.visibility = View.VISIBLE
                    lessIftaLabel.setText(R.string.fs_cell_less_ifta)

                    val topPriceLabel = itemView.findViewById<TextView>(R.id.top_price_label)
                    topPriceLabel.setBackgroundResource(R.drawable.top_price_orange_box)
                    // Under IFTA sorting the badge shows fuelPriceAmountLessIFTA rather than the
                    // amount chosen above, so the fuel filter type does not affect the badge in
                    // this mode; if KHMath returns "3.459" the badge reads "$3.459".
                    val amountLessIFTAString: String = KHMath.getStringFromDouble(
                        price.fuelPriceAmountLessIFTA, DECIMAL_PRECISION
                    )
                    topPriceLabel.text = String.format(Locale.US, "$%s", amountLessIFTAString)
                } else {
                    val topPriceLabel = itemView.findViewById<TextView>(R.id.top_price_label)
                    topPriceLabel.setBackgroundResource(R.drawable.top_price_blue_box)
                    val amountString: String =
                        KHMath.getStringFromDouble(fuelPriceAmount, DECIMAL_PRECISION)
                    topPriceLabel.text = String.format(Locale.US, "$%s", amountString)
                    // Outside IFTA sorting the caption under the badge is reused. Non-white-label
                    // TMFuelPrice rows show pathwayLabel when it is present, and white-label rows
                    // show the location subtitle for the chosen fuel type. Every other case hides
                    // the caption.
                    if (!isWhiteLabel) {
                        if (isFuelPrice) {
                            val displayOnlyPrice = price as TMFuelPrice
                            val lessIftaLabel = itemView.findViewById<TextView>(R.id.less_ifta_label)
                            if (displayOnlyPrice.pathwayLabel.isNullOrEmpty()) {
                                lessIftaLabel.visibility = View.GONE
                            } else {
                                lessIftaLabel.visibility = View.VISIBLE
                                lessIftaLabel.text = displayOnlyPrice.pathwayLabel
                            }
                        } else {
                            val lessIftaLabel = itemView.findViewById<TextView>(R.id.less_ifta_label)
                            lessIftaLabel.visibility = View.GONE
                        }

                    } else {
                        val brand = price.getLocationSubtitleForFuelType(_fuelFilterType)
                        if (brand != null && brand != "") {
                            val lessIftaLabel = itemView.findViewById<TextView>(R.id.less_ifta_label)
                            lessIftaLabel.text = brand
                            lessIftaLabel.visibility = View.VISIBLE
                        } else {
                            val lessIftaLabel = itemView.findViewById<TextView>(R.id.less_ifta_label)
                            lessIftaLabel.visibility = View.GONE
                        }
                    }
                }
                // check the savings. If 0 then there's no price and just show the Retail Pricing label
                if (fuelPriceSavings > 0.001) {
                    // The 0.001 threshold treats tiny positive savings as none: 0.0005 goes to the
                    // middle-label branch, while 0.002 shows retail top-right, discount
                    // bottom-right and the in-network label.
                    val topPriceLabelMiddle = itemView.findViewById<TextView>(R.id.topPriceLabelMiddle)
                    topPriceLabelMiddle.visibility = View.INVISIBLE
                    val bottomPriceMiddleLabel: TextView = itemView.findViewById(R.id.bottomPriceLabelMiddle)
                    bottomPriceMiddleLabel.visibility = View.INVISIBLE
                    val topPriceLabelLeft: TextView = itemView.findViewById(R.id.topPriceLabelLeft)
                    topPriceLabelLeft.visibility = View.VISIBLE
                    val bottomPriceLabelLeft: TextView = itemView.findViewById(R.id.bottomPriceLabelLeft)
                    bottomPriceLabelLeft.visibility = View.VISIBLE
                    val topPriceLabelRight: TextView = itemView.findViewById(R.id.topPriceLabelRight)
                    topPriceLabelRight.visibility = View.VISIBLE
                    val bottomPriceLabelRight: TextView = itemView.findViewById(R.id.bottomPriceLabelRight)
                    bottomPriceLabelRight.visibility = View.VISIBLE


                    // savings as a string when white-label is off, otherwise the savings for the selected fuel type
                    val discountPrice =
                        if (!isWhiteLabel) price.fuelPriceSavingsAsString else KHMath.getStringFromDouble(
                            fuelPriceSavings, DECIMAL_PRECISION
                        )
                    // In "$$discountPrice" the first $ is literal because the second starts the
                    // template, so a discount string "0.450" displays as "$0.450".
                    bottomPriceLabelRight.setText("$$discountPrice")

                    // fill in the top right with the retail price (per gallon)
                    val priceNoSavingsAsString = KHMath.getStringFromDouble(
                        if (!isWhiteLabel) price.fuelPriceRetail else price.getRetailFuelPriceForFuelType(
                            _fuelFilterType
                        ), DECIMAL_PRECISION
                    )
                    // For white-label rows the retail figure also follows the selected fuel type,
                    // matching the amount and savings chosen at the top of this branch.
                    topPriceLabelRight.text = "$$priceNoSavingsAsString"
                    val inNetworkLabel = itemView.findViewById<TextView>(R.id.inNetwork)
                    inNetworkLabel.setVisibility(View.VISIBLE)

                } else {
                    val topPriceLabel = itemView.findViewById<TextView>(R.id.topPriceLabelMiddle)
                    topPriceLabel.visibility = View.VISIBLE
                    val bottomPriceLabel: TextView = itemView.findViewById(R.id.bottomPriceLabelMiddle)
                    bottomPriceLabel.visibility = View.VISIBLE
                    val topPriceLabelLeft: TextView = itemView.findViewById(R.id.topPriceLabelLeft)
                    topPriceLabelLeft.visibility = View.INVISIBLE
                    val bottomPriceLabelLeft: TextView = itemView.findViewById(R.id.bottomPriceLabelLeft)
                    bottomPriceLabelLeft.visibility = View.INVISIBLE
                    val topPriceLabelRight: TextView = itemView.findViewById(R.id.topPriceLabelRight)
                    topPriceLabelRight.visibility = View.INVISIBLE
                    val bottomPriceLabelRight: TextView = itemView.findViewById(R.id.bottomPriceLabelRight)
                    bottomPriceLabelRight.visibility = View.INVISIBLE
                    // A negative saving changes the text only when hasCode is true: savings of
                    // -0.10 with a code read "Updating Price", while the same value without a
                    // code, or 0.0 with one, read "Retail Pricing".
                    if (hasCode && fuelPriceSavings < 0.0) {
                        topPriceLabel.text = "Updating"
                        bottomPriceLabel.text = "Price"
                    } else {
                        topPriceLabel.text = "Retail"
                        bottomPriceLabel.text = "Pricing"
                    }
                    val inNetworkLabel = itemView.findViewById<TextView>(R.id.inNetwork)
                    inNetworkLabel.setVisibility(View.INVISIBLE)
                }
            }
        }

        // These lines run for every row whatever the price mode; a city "Dallas" and state "TX"
        // display as "Dallas, TX".
        itemView.findViewById<TextView>(R.id.cityAndState).text =
            String.format(Locale.US, "%s, %s", fuelPriceLocation.city, fuelPriceLocation.state)
        itemView.findViewById<TextView>(R.id.highwayInfo).text = fuelPriceLocation.address
        itemView.findViewById<TextView>(R.id.distanceToStop).text =
            fuelPriceLocation.distanceAsString()
        itemView.findViewById<TextView>(R.id.refreshDate).text =
            price.stringDateForLastFuelPriceUpdate
        // colorForDate is applied directly as the colour int of the refresh date text.
        itemView.findViewById<TextView>(R.id.refreshDate).setTextColor(price.colorForDate)
        // set the background of the top section of the cell



        if (isPFJ) {
            //hide parking status
            val parkingStatusIV = itemView.findViewById<ImageView>(R.id.fuelstop_parking_status)
            // GONE removes the icon's space on PFJ rows, unlike the INVISIBLE used for UNKNOWN
            // parking in the other branch.
            parkingStatusIV.visibility = View.GONE

            // Best-price styling applies only outside IFTA sorting, so it never replaces the
            // orange IFTA badge set earlier. The name gets a "$ " prefix, for example "$ Main
            // Street", and the base, top bar and badge switch to best-price drawables.
            if ((isBestPrice) && (!_iftaSorting)) {
                itemView.findViewById<TextView>(R.id.chain_name).text =
                    String.format(
                        Locale.US, "$ %s", fuelPriceLocation.name
                    )
                itemView.findViewById<RelativeLayout>(R.id.cell_base).setBackgroundResource(R.drawable.search_cell_best_price)
                itemView.findViewById<RelativeLayout>(R.id.top_cell_bar).setBackgroundResource(
                    R.drawable.search_cell_interior_best_price
                )
                itemView.findViewById<TextView>(R.id.top_price_label)
                    .setBackgroundResource(R.drawable.top_price_best_price_box)
            } else {
                val sharedPreferenceManager =
                    itemView.context.getSharedPreferences("fuelbook", Context.MODE_PRIVATE)
                // The colour counts only when the key exists and holds a non-empty string; an
                // empty stored value falls through to the default blue drawables.
                val hasColorCodeCell =
                    sharedPreferenceManager.contains("ColorCodeCells") && !sharedPreferenceManager.getString("ColorCodeCells", null).isNullOrEmpty()
                if (hasColorCodeCell) {
                    // Tinting needs a non-empty stored colour. The "#000000" default is never
                    // returned here, because getString falls back to it only when the key is
                    // absent.
                    val cellColor = Color.parseColor(
                        sharedPreferenceManager.getString(
                            "ColorCodeCells", "#000000"
                        )
                    )
                    // The blue base and interior drawables serve as templates whose colour the
                    // stored value replaces; when getDrawable yields null the view is assigned a
                    // null background.
                    val baseBackground = itemView.context.getDrawable(R.drawable.search_cell_blue)

                    if (baseBackground != null) {
                        baseBackground.setTint(cellColor)
                    }
                    val cellBase = itemView.findViewById<RelativeLayout>(R.id.cell_base)

                    cellBase.background = baseBackground
                    val drawableTopRelativeCellBase = itemView.context.getDrawable(
                        R.drawable.search_cell_interior
                    )

                    if (drawableTopRelativeCellBase != null) {
                        drawableTopRelativeCellBase.setTint(cellColor)
                    }

                    itemView.findViewById<RelativeLayout>(R.id.top_cell_bar).background =
                        drawableTopRelativeCellBase
                    //only tint top_price_label if iFTA is disabled (using iFTA has orange top_price_label)
                    if (!_iftaSorting) {
                        // Under IFTA sorting the badge keeps the orange box from the price
                        // section; otherwise the blue badge box is replaced by a tinted copy.
                        val drawableTopRelativeBaseLabel = itemView.context.getDrawable(
                            R.drawable.top_price_blue_box
                        )

                        if (drawableTopRelativeBaseLabel != null) {
                            drawableTopRelativeBaseLabel.setTint(cellColor)
                        }

                        itemView.findViewById<TextView>(R.id.top_price_label).background =
                            drawableTopRelativeBaseLabel
                    }
                } else {
                    //no tint, use default drawables
                    itemView.findViewById<RelativeLayout>(R.id.cell_base).setBackgroundResource(R.drawable.search_cell_blue)
                    // The untinted path restores both cell backgrounds but leaves the badge
                    // background as the price section set it.
                    itemView.findViewById<RelativeLayout>(R.id.top_cell_bar).setBackgroundResource(
                        R.drawable.search_cell_interior
                    )
                }
            }
        } else {
            //update parking status image
            val parkingStatus =
                TMParkingStatus.getStatusForIntValue(fuelPriceLocation.parkingStatus)

            // UNKNOWN keeps the icon's space but hides it; any other status loads the drawable
            // from its own resourceId through ContextCompat.
            val parkingStatusIV = itemView.findViewById<ImageView>(R.id.fuelstop_parking_status)
            if (parkingStatus == TMParkingStatus.UNKNOWN) {
                parkingStatusIV.visibility = View.INVISIBLE
            } else {
                parkingStatusIV.visibility = View.VISIBLE
                val parkingStatusDrawable: Drawable? = ContextCompat.getDrawable(
                    parkingStatusIV.context,
                    parkingStatus.resourceId
                )
                parkingStatusIV.setImageDrawable(parkingStatusDrawable)
            }
            // Within this branch, coupon rows get the orange base and show the special drilldown
            // icon instead of the normal one, and the else branch swaps them back, so exactly one
            // of the two icons is visible.
            if (fuelPriceLocation.hasCoupons()) {
                itemView.findViewById<RelativeLayout>(R.id.cell_base).setBackgroundResource(R.drawable.search_cell_orange)
                itemView.findViewById<ImageView>(R.id.drilldown_icon).visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.drilldown_icon_special).visibility =
                    View.VISIBLE
            } else {
                val sharedPreferenceManager =
                    itemView.context.getSharedPreferences("fuelbook", Context.MODE_PRIVATE)

                // This read only tests for emptiness, and the colour is parsed from a second read
                // below; because of the "#000000" default it is non-null even when the key is
                // absent, so the contains check is what excludes that case.
                val cellColors = sharedPreferenceManager.getString("ColorCodeCells", "#000000")

                // custom cell colors only when a non-empty color is stored
                val hasColorCodeCell =
                    sharedPreferenceManager.contains("ColorCodeCells") && cellColors != null && !cellColors.isEmpty()
                if (hasColorCodeCell) {
                    // vertical_divider is made visible only on this tinted, non-coupon path.
                    itemView.findViewById<View>(R.id.vertical_divider).visibility = View.VISIBLE
                    val cellColor = Color.parseColor(
                        sharedPreferenceManager.getString(
                            "ColorCodeCells", "#000000"
                        )
                    )
                    // Same tint order as the PFJ branch: base, then top bar, then the badge only
                    // when IFTA sorting is off.
                    val baseBackground = itemView.context.getDrawable(R.drawable.search_cell_blue)
                    if (baseBackground != null) {
                        baseBackground.setTint(cellColor)
                    }
                    val cellBase = itemView.findViewById<RelativeLayout>(R.id.cell_base)
                    cellBase.background = baseBackground
                    val drawableTopRelativeCellBase = itemView.context.getDrawable(
                        R.drawable.search_cell_interior
                    )

                    if (drawableTopRelativeCellBase != null) {
                        drawableTopRelativeCellBase.setTint(cellColor)
                    }
                    itemView.findViewById<RelativeLayout>(R.id.top_cell_bar).background =
                        drawableTopRelativeCellBase

                    //only tint top_price_label if iFTA is disabled (using iFTA has orange top_price_label)
                    if (!_iftaSorting) {
                        val drawableTopRelativeBaseLabel = itemView.context.getDrawable(
                            R.drawable.top_price_blue_box
                        )
                        if (drawableTopRelativeBaseLabel != null) {
                            drawableTopRelativeBaseLabel.setTint(cellColor)
                        }
                        itemView.findViewById<TextView>(R.id.top_price_label).background =
                            drawableTopRelativeBaseLabel
                    }
                } else {
                    //no tint, use default drawables
                    itemView.findViewById<RelativeLayout>(R.id.cell_base).setBackgroundResource(R.drawable.search_cell_blue)
                    itemView.findViewById<RelativeLayout>(R.id.top_cell_bar).setBackgroundResource(
                        R.drawable.search_cell_interior
                    )
                }
                itemView.findViewById<ImageView>(R.id.drilldown_icon).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.drilldown_icon_special).visibility =
                    View.INVISIBLE
            }
        }
    }
}

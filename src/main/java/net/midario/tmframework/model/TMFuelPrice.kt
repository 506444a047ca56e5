package net.midario.tmframework.model

import g6.Timestamp
import kotlinx.serialization.Serializable

/**
 * This class holds the best prices for a site, together with the site's location.
 */
@Serializable()
class TMFuelPrice(
    override val id: Long,
    private val isDeleted: Boolean = false,

    /**
     * The date this object was changed.
     */
    val timeChanged: Timestamp? = null,

    /**
     * The date this object was created.
     */
    val timeCreated: Timestamp? = null,

    val type: String = "TMFuelPrice",

    /**
     * The Cost Plus price.
     */
    private val amountForCostPlus: Double? = null,

    /**
     * The Retail Less price.
     */
    private val amountForRetailLess: Double? = null,

    /**
     * The best price at a site.
     */
    private val bestPrice: Double? = null,

    private val bestPriceGasoline: Double? = null,

    private val bestPriceDEF: Double? = null,

    private val bestPriceCNG: Double? = null,

    private val bestPriceLNG: Double? = null,

    private val bestPriceLessIFTA: Double? = null,

    val discountProgram: TMDiscountProgram? = null,

    /**
     * True if this price applies to all locations.
     */
    private val isAllLocationsPrice: Boolean? = null,

    /**
     * The location of this fuel price.
     */
    private val location: TMLocation? = null,

    /**
     * The color code of the pathway, used for cells.
     */
    val pathwayColorCodeForCells: String? = null,

    val pathwayLabel: String? = null,

    private val timeLastUpdated: Timestamp? = null,

    /**
     * The rank of this fuel price, which can be used to sort prices.
     */
    val rank: Int = 0
) : TMPriceLike(), TMPriceInterface {

    /**
     * Equality covers every constructor field, including the timestamps and rank, so two records
     * with the same id but a different update time are not equal. Keep this field list and
     * hashCode in step.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TMFuelPrice) return false

        if (id != other.id) return false
        if (isDeleted != other.isDeleted) return false
        if (timeChanged != other.timeChanged) return false
        if (timeCreated != other.timeCreated) return false
        if (type != other.type) return false
        if (amountForCostPlus != other.amountForCostPlus) return false
        if (amountForRetailLess != other.amountForRetailLess) return false
        if (bestPrice != other.bestPrice) return false
        if (bestPriceGasoline != other.bestPriceGasoline) return false
        if (bestPriceDEF != other.bestPriceDEF) return false
        if (bestPriceCNG != other.bestPriceCNG) return false
        if (bestPriceLNG != other.bestPriceLNG) return false
        if (bestPriceLessIFTA != other.bestPriceLessIFTA) return false
        if (discountProgram != other.discountProgram) return false
        if (isAllLocationsPrice != other.isAllLocationsPrice) return false
        if (location != other.location) return false
        if (pathwayColorCodeForCells != other.pathwayColorCodeForCells) return false
        if (pathwayLabel != other.pathwayLabel) return false
        if (timeLastUpdated != other.timeLastUpdated) return false
        return rank == other.rank
    }

    /**
     * fuelPriceSavings and the Diesel branch of fuelPriceSavingsWith treat this value as the
     * Diesel best price.
     */
    override fun fuelPriceAmount(): Double? {
        return bestPrice
    }

    /** By passing in a TMFuelType for an argument, this will return the actual price paid at this
     * site for that fuel.
     */
    override fun fuelPriceAmountForFuelType(fuelType: TMFuelType): Double? {
        // the price paid for a fuel type is computed by taking the retail price for that fuel type
        // at the site and subtracting off the savings.

        val retailPrice = this.fuelPriceLocation()?.retailFuelPriceWithFuelType(fuelType)
        // For Diesel the savings are based on fuelRateForRetail, while retailPrice comes from
        // retailFuelPriceWithFuelType, so the result equals bestPrice only when both give the same
        // rate. Example: retail 4.10 and bestPrice 3.60 give savings of 0.50 and a paid price of
        // 3.60.
        val savings = fuelPriceSavingsWith(fuelType)

        // Null when either value is missing. EV always ends here with null, because its savings
        // are never computed.
        if (retailPrice != null && savings != null) {
            return retailPrice - savings
        }
        return null
    }

    override fun fuelPriceAmountLessIFTA(): Double? {
        return bestPriceLessIFTA
    }

    /**
     * The best CNG price at a site.
     */
    fun fuelPriceCNG(): Double? {
        return bestPriceCNG
    }

    /**
     * The best DEF price at a site.
     */
    fun fuelPriceDEF(): Double? {
        return bestPriceDEF
    }

    /**
     * The best Gasoline price at a site.
     */
    override fun fuelPriceGas(): Double? {
        return bestPriceGasoline
    }

    /**
     * The best LNG price at a site.
     */
    fun fuelPriceLNG(): Double? {
        return bestPriceLNG
    }

    override fun fuelPriceLocation(): TMLocation? {
        return location
    }

    /**
     * Retail here comes from the location's fuelPriceRetail(), not from fuelRateForRetail, which
     * the savings methods read.
     */
    override fun fuelPriceRetail(): Double? {
        return this.fuelPriceLocation()?.fuelPriceRetail()
    }

    /**
     * This number is computed by subtracting the fuelPriceAmount from the fuelPriceRetail,
     * which is the savings for the customer paying at the pump.
     */
    override fun fuelPriceSavings(): Double? {
        // Savings are retail minus the best price, so they go negative when the best price is
        // above retail. Example: retail 4.00 and best 3.75 give 0.25.
        val retail = this.fuelPriceLocation()?.fuelRateForRetail
        val fuelPriceAmount = this.fuelPriceAmount()
        if (retail != null && fuelPriceAmount != null) {
            return retail - fuelPriceAmount
        }
        return null
    }

    /** By passing in a TMFuelType for an argument, this will return the savings off of retail for
     * this site for that fuel.
     */
    fun fuelPriceSavingsWith(fuelType: TMFuelType): Double? = when (fuelType) {
        // This when has no else branch, so a new fuel type needs its own branch here before it
        // will compile. Each branch pairs the location's retail rate for that fuel with the
        // matching best price and returns null if either is missing.
        TMFuelType.Diesel -> {
            val retail = this.fuelPriceLocation()?.fuelRateForRetail
            val fuelPriceAmount = this.fuelPriceAmount()
            if (retail != null && fuelPriceAmount != null) {
                retail - fuelPriceAmount
            }
            else {
                null
            }
        }
        TMFuelType.Gas -> {
            val retail = this.fuelPriceLocation()?.fuelRateForRetailGasoline
            val gas = this.fuelPriceGas()
            if (retail != null && gas != null) {
                retail - gas
            }
            else {
                null
            }
        }
        TMFuelType.LNG -> {
            val retail = this.fuelPriceLocation()?.fuelRateForRetailLNG
            val lng = this.fuelPriceLNG()
            if (retail != null && lng != null) {
                retail - lng
            }
            else {
                null
            }
        }
        TMFuelType.CNG -> {
            val retail = this.fuelPriceLocation()?.fuelRateForRetailCNG
            val cng = this.fuelPriceCNG()
            if (retail != null && cng != null) {
                retail - cng
            }
            else {
                null
            }
        }
        TMFuelType.DEF -> {
            val retail = this.fuelPriceLocation()?.fuelRateForRetailDEF
            val def = this.fuelPriceDEF()
            if (retail != null && def != null) {
                retail - def
            }
            else {
                null
            }
        }
        TMFuelType.EV -> {
            // no savings are computed for EV
            null
        }
    }

    override fun fuelPriceTimeLastUpdated(): Timestamp? {
        return timeLastUpdated
    }

    /**
     * Uses the same fields in the same order as equals. A null field adds 0, and each step
     * multiplies by 31 before adding the next field's hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + isDeleted.hashCode()
        result = 31 * result + (timeChanged?.hashCode() ?: 0)
        result = 31 * result + (timeCreated?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + (amountForCostPlus?.hashCode() ?: 0)
        result = 31 * result + (amountForRetailLess?.hashCode() ?: 0)
        result = 31 * result + (bestPrice?.hashCode() ?: 0)
        result = 31 * result + (bestPriceGasoline?.hashCode() ?: 0)
        result = 31 * result + (bestPriceDEF?.hashCode() ?: 0)
        result = 31 * result + (bestPriceCNG?.hashCode() ?: 0)
        result = 31 * result + (bestPriceLNG?.hashCode() ?: 0)
        result = 31 * result + (bestPriceLessIFTA?.hashCode() ?: 0)
        result = 31 * result + (discountProgram?.hashCode() ?: 0)
        result = 31 * result + (isAllLocationsPrice?.hashCode() ?: 0)
        result = 31 * result + (location?.hashCode() ?: 0)
        result = 31 * result + (pathwayColorCodeForCells?.hashCode() ?: 0)
        result = 31 * result + (pathwayLabel?.hashCode() ?: 0)
        result = 31 * result + (timeLastUpdated?.hashCode() ?: 0)
        result = 31 * result + rank.hashCode()
        return result
    }

    override fun isDeleted(): Boolean {
        return isDeleted
    }

    /**
     * Null when this price has no location, and the same holds for longitude.
     */
    override fun latitude(): Double? {
        return location?.latitude()
    }

    override fun longitude(): Double? {
        return location?.longitude()
    }

    override fun toString(): String {
        return "TMFuelPrice(id=$id" +
                ", isDeleted=$isDeleted" +
                ", timeChanged=$timeChanged" +
                ", timeCreated=$timeCreated" +
                ", type=$type" +
                ", amountForCostPlus=$amountForCostPlus" +
                ", amountForRetailLess=$amountForRetailLess" +
                ", bestPrice=$bestPrice" +
                ", bestPriceGasoline=$bestPriceGasoline" +
                ", bestPriceDEF=$bestPriceDEF" +
                ", bestPriceCNG=$bestPriceCNG" +
                ", bestPriceLNG=$bestPriceLNG" +
                ", bestPriceLessIFTA=$bestPriceLessIFTA" +
                ", discountProgram=$discountProgram" +
                ", isAllLocationsPrice=$isAllLocationsPrice" +
                ", location=$location" +
                ", pathwayColorCodeForCells=$pathwayColorCodeForCells" +
                ", pathwayLabel=$pathwayLabel" +
                ", timeLastUpdated=$timeLastUpdated" +
                ", rank=$rank" +
                ")"
    }

}

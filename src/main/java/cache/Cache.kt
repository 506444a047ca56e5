package cache

import com.peldalio.fuelbook.FuelbookApp
import com.peldalio.fuelbookshared.controller.LiveMarketController

/** What the app keeps in memory that was fetched under the current fuel code. */
class Cache private constructor() {
    fun clear() {
        FuelbookApp.setLiveMarketController(null)
        LiveMarketController.setSelectedCoupons(null)
        FuelbookApp.setSelectedLocation(null)
    }

    companion object {
        val instance = Cache()
    }
}

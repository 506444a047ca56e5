package session

import android.content.Context
import android.content.SharedPreferences
import com.peldalio.fuelbook.FuelbookApp

/** The fuel code session, kept under the keys the app uses in its "fuelbook" preferences. */
object SessionStore {
    private val SESSION_KEYS = listOf(
        "DiscountProgram", "DiscountToken", "DiscountEmail", "DiscountFirst", "DiscountLast",
        "allowsServiceOption", "showLiveMarket", "defaultSort", "hideRoutes", "hideRankings",
        "ColorCodeHeader", "ColorCodeCells", "UrlWelcomeImage", "UrlPartnerLogo"
    )

    fun preferences(): SharedPreferences =
        FuelbookApp.getInstance().getSharedPreferences("fuelbook", Context.MODE_PRIVATE)

    fun fuelCode(): String? = preferences().getString("DiscountProgram", null)

    /** Removes the code and its program settings; the live market and UI then refresh. */
    fun clear() {
        val editor = preferences().edit()
        SESSION_KEYS.forEach { editor.remove(it) }
        editor.putBoolean("LiveMarketNeedsRefresh", true)
        editor.putBoolean("restartForUI", true)
        editor.commit()
    }
}

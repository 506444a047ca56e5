package fuelcode

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.peldalio.fuelbookshared.controller.TMWebService
import com.peldalio.fuelbookshared.model.FuelbookApplicationType
import event.Event
import org.json.JSONObject
import session.SessionStore

/**
 * Posts the fuel code form to the web service off the main thread. A code the server takes is
 * stored in the session (the app's "fuelbook" preferences keys) and reported on registeredEvents;
 * any failure goes to errorEvents with the service's message ("Invalid Code" for a rejected code).
 */
class FuelCodeViewModel(application: Application) : AndroidViewModel(application) {
    private val errors = MutableLiveData<Event<String>>()
    private val registered = MutableLiveData<Event<Boolean>>()

    val errorEvents: LiveData<Event<String>> get() = errors
    val registeredEvents: LiveData<Event<Boolean>> get() = registered

    fun submit(code: String, email: String, first: String, last: String) {
        val context = getApplication<Application>()
        Thread {
            val form = JSONObject().put("firstName", first).put("lastName", last).put("email", email)
            val result = TMWebService.postFuelCodeFormWithValues(context, form, FuelbookApplicationType.NORMAL, code)
            val token = result["TOKEN"]
            if (result.containsKey("TOKEN")) {
                SessionStore.preferences().edit()
                    .putString("DiscountProgram", code)
                    .putString("DiscountToken", token)
                    .putString("DiscountEmail", email)
                    .putString("DiscountFirst", first)
                    .putString("DiscountLast", last)
                    .putBoolean("allowsServiceOption", result["allowsServiceOption"].toBoolean())
                    .putBoolean("LiveMarketNeedsRefresh", true)
                    .putBoolean("restartForUI", true)
                    .commit()
                registered.postValue(Event(true))
            } else {
                errors.postValue(Event(result["ERROR"] ?: "Request failed"))
            }
        }.start()
    }
}

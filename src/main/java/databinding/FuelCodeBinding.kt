package databinding

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText

/** The views of layout activity_fuel_code that the fuel code screen works with. */
class FuelCodeBinding(
    val root: ConstraintLayout,
    val submitButton: Button,
    val codeInput: TextInputEditText,
    val emailInput: TextInputEditText,
    val firstNameInput: TextInputEditText,
    val lastNameInput: TextInputEditText,
    val toolbar: Toolbar,
    val resetCodeText: TextView,
    val statusText: TextView
)

/*
 * First login step. The user enters an email and an optional phone number, and LoginViewModel is
 * asked to log in. The result comes back through the view model's response LiveData, which
 * onCreate observes. handleResponse then shows an error snackbar or opens PinVerificationActivity,
 * passing the email and phone as extras. When the activity is opened with a URI carrying an email
 * query parameter, the form is filled in and submitted without a tap.
 */
package io.zalderel.droid.beacon.views

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.hbb20.CountryCodePicker
import io.zalderel.droid.beacon.R
import io.zalderel.droid.beacon.base.BaseActivity
import io.zalderel.droid.beacon.base.Constants
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.entities.LoginResponse
import io.zalderel.droid.beacon.viewmodel.LoginViewModel
import java.util.Locale

class LoginActivity : BaseActivity() {

    private var loginViewModel: LoginViewModel? = null
    private var emailBox: AppCompatEditText? = null
    private var loginButton: AppCompatButton? = null
    private var phoneBox: AppCompatEditText? = null
    private var countryPicker: CountryCodePicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        // The observer is registered before any login call can be made, so no response is missed.
        loginViewModel?.response?.observe(this, Observer<LoginResponse?> { handleResponse(it) })

        emailBox = findViewById(R.id.login_email_box)

        phoneBox = findViewById(R.id.login_phone_box)

        countryPicker = findViewById(R.id.login_country_picker)
        countryPicker?.setCountryForNameCode(Utils.getCountryNameCode(this))

        loginButton = findViewById(R.id.submit_button)
        loginButton?.setOnClickListener {
            hideKeyboard()
            login()
        }

        // This has to run after the click listener is set, because callOnClick only triggers the
        // listener that is already attached.
        autoRegister()
    }

    private fun autoRegister() {
        val data = intent.data
        data?.let {
            if (!Utils.isEmpty(it.getQueryParameter("email"))) {
                emailBox?.setText(it.getQueryParameter("email"))
                // This runs hideKeyboard and login exactly as a real tap would.
                loginButton?.callOnClick()
            }
        }

    }

    private fun login() {
        if (emailBox?.text == null || emailBox?.text.isNullOrEmpty()) {
            emailBox?.error = getString(R.string.login_error_email_empty)
            return
        }
        loginViewModel?.login(emailBox?.text.toString(), phoneText())
        // The button keeps the processing label until handleResponse restores it.
        loginButton?.text = getString(R.string.login_submit_processing)
    }

    /**
     * A null response shows the general error. A response flagged as an error shows its localized
     * message. Any other response moves on to PIN verification.
     */
    private fun handleResponse(data: LoginResponse?) {
        loginButton?.text = getString(R.string.login_submit)
        data.let {
            if (data == null) {
                showSnackBar(
                    findViewById(R.id.login_root), R.string.login_error_general
                )
            } else {
                if (it!!.isError()) {
                    showSnackBar(
                        findViewById(R.id.login_root), handleError(it)
                    )
                } else {
                    gotoVerification()
                }
            }
        }
    }

    private fun handleError(error: LoginResponse): String? {
        val message = error.message
        // The message map is keyed by language code, such as "de". The device language is used
        // when present; otherwise the "en" entry is used, and the result is null when neither key
        // exists.
        return if (message.containsKey(Locale.getDefault().language))
            message.get(Locale.getDefault().language)
        else
            message.get("en")
    }

    private fun gotoVerification() {
        val i = Intent(this, PinVerificationActivity::class.java)
        i.putExtra(Constants.LOGIN_EMAIL, emailBox?.text.toString())
        // phoneText is recomputed here from the current field contents, so it matches what login
        // sent if the fields have not changed.
        i.putExtra(Constants.LOGIN_PHONE, phoneText())
        startActivity(i)
    }

    private fun phoneText(): String {
        // An empty field gives "", so the phone stays optional. Otherwise the picker's code is
        // prefixed, for example "44" plus "7700900123" becomes "447700900123", and the result goes
        // through Utils.getValidE164PhoneNumber.
        return if (phoneBox?.text.toString().isEmpty())
            ""
        else {
            val countryCode = countryPicker?.selectedCountryCode
            val phoneValue = countryCode + phoneBox?.text.toString()
            Utils.getValidE164PhoneNumber(phoneValue)
        }
    }
}

/*
 * Second login step. It takes the email and phone from the extras set by LoginActivity and sends
 * the entered PIN to LoginViewModel.confirm. It can also request a new code by repeating login
 * with the same values. Results arrive through the observed userCredentials LiveData: null shows a
 * PIN error, while credentials are saved, the terms are marked accepted, the tutorial stage is set
 * and ConfigurationLoadingActivity starts. The terms link opens a web page through ACTION_VIEW.
 */
package io.zalderel.droid.beacon.views

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import io.zalderel.droid.beacon.R
import io.zalderel.droid.beacon.base.BaseActivity
import io.zalderel.droid.beacon.base.Constants
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.entities.UserCredentials
import io.zalderel.droid.beacon.helpers.TutorialHelper
import io.zalderel.droid.beacon.viewmodel.LoginViewModel

class PinVerificationActivity : BaseActivity() {

    private var loginViewModel: LoginViewModel? = null
    private var email: String? = null
    private var phone: String? = null
    var submitButton: AppCompatButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_verification)

        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        loginViewModel?.userCredentials?.observe(this, Observer<UserCredentials?> { handleResponse(it) })


        submitButton = findViewById(R.id.submit_button)
        submitButton?.setOnClickListener {
            hideKeyboard()
            verify()
        }

        val resendButton = findViewById<AppCompatButton>(R.id.resend_button)
        resendButton?.setOnClickListener {
            resend()
        }

        val termsButton: AppCompatTextView = findViewById(R.id.verification_terms_button)
        termsButton?.setOnClickListener {
            gotoTerms()
        }
        termsButton?.text = Utils.fromHtml(getString(R.string.verification_goto_eula))

        // The extras are null when the activity is started without them, and they are passed
        // through as they are to login and confirm.
        email = intent.getStringExtra(Constants.LOGIN_EMAIL)
        phone = intent.getStringExtra(Constants.LOGIN_PHONE)

    }

    private fun resend() {
        // This repeats the request LoginActivity made, using the stored email and phone.
        loginViewModel?.login(email,phone)
    }

    private fun verify() {
        val pinBox: AppCompatEditText = findViewById(R.id.verification_pin_box)
        if (pinBox?.text == null || pinBox?.text.isNullOrEmpty()) {
            pinBox?.error = getString(R.string.login_error_email_empty)
            return
        }
        loginViewModel?.confirm(email, phone, pinBox.text.toString())
        // The button keeps the processing label until handleResponse restores it.
        submitButton?.text = getString(R.string.verification_submit_processing)
    }


    private fun handleResponse(data: UserCredentials?) {
        submitButton?.text = getString(R.string.verification_submit)
        if (data == null) {
            showSnackBar(
                findViewById(R.id.verification_root), R.string.verification_error_pin
            )
        } else {
            // The credentials, terms acceptance and tutorial stage are all stored before the next
            // screen is started.
            saveCredentials(data)
            acceptTerms()
            startTutorial()
            gotoConfigurationLoading()
        }
    }

    private fun startTutorial() {
        // The stage is stored as the string "0", not as a number.
        TutorialHelper.setTutorialStage("0", this)
    }

    private fun acceptTerms() {
        SharedPreferenceUtils.acceptTerms(this)
    }

    private fun saveCredentials(credentials: UserCredentials) {
        SharedPreferenceUtils.saveUserCredentials(credentials, this)
    }

    private fun gotoConfigurationLoading() {
        startActivity(Intent(this, ConfigurationLoadingActivity::class.java))
    }

    private fun gotoTerms() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/privacy-statement/#TermsOfUse")))
    }

}

/*
 * Collects a contact's name and phone number, checks them, and hands the built Contact to the
 * presenter. The presenter saves it to the server when the device is online, or only locally
 * otherwise. It answers through saved, which returns RESULT_OK and closes the screen, or through
 * error, which shows an alert. onDestroy detaches the view so that late answers are dropped.
 */
package io.zalderel.droid.beacon.ui.contacts.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;

import com.hbb20.CountryCodePicker;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Contact;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateContactActivity extends BaseActivity
        implements CreateContactContract.View {
    private EditText nameInput;
    private EditText lastNameInput;
    private CountryCodePicker picker;
    private EditText phoneInput;

    private CreateContactContract.Listener presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_contact);

        presenter = new CreateContactPresenter(this);

        AppCompatButton button = findViewById(R.id.save_button);
        button.setOnClickListener(view -> onSaveContact());

        nameInput = findViewById(R.id.contact_name);
        lastNameInput = findViewById(R.id.contact_last_name);
        phoneInput = findViewById(R.id.contact_phone);

        picker = findViewById(R.id.ccp);
        // Preselects the country from Utils.getCountryNameCode; its dial code is put in front of
        // the number when the contact is built.
        picker.setCountryForNameCode(Utils.getCountryNameCode(this));
        // The watcher inserts formatting characters while the user types, so spaces, hyphens and
        // parentheses are stripped again before validation and saving.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    @Override
    protected void onDestroy() {
        presenter.finish();
        super.onDestroy();
    }

    @Override
    public void saved() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void error() {
        showAlert(R.string.error_adding_contact_title, R.string.error_adding_contact_message);
    }

    private void onSaveContact() {
        // Either name part is enough; the save stops only when both are empty.
        if (Utils.isEmpty(nameInput.getText().toString()) &&
                Utils.isEmpty(lastNameInput.getText().toString())) {
            showAlert(R.string.error_empty_name_title, R.string.error_empty_name_message);
            return;
        }

        if (phoneInput.getText().toString().isEmpty()) {
            showAlert(R.string.error_empty_phone_title, R.string.error_empty_phone_message);
            return;
        }

        // Validation uses the number without separators plus the picker's country, so "(555)
        // 123-4567" is checked as "5551234567". Only a valid result goes on to createContact.
        Observable.just(Utils.isValidNumber(phoneInput.getText().toString().replaceAll("[\\s\\-()]", ""),
                picker.getSelectedCountryNameCode()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(valid -> {
                    if (valid) {
                        createContact();
                    } else {
                        showAlert(R.string.error_invalid_phone_title, R.string.error_invalid_phone_message);
                    }
                });
    }

    private void createContact() {
        // Online saves need the signed-in user's ID; offline saves go straight to local storage,
        // marked unsynced by the presenter.
        if (Utils.isConnected(BeaconApp.get())) {
            String userId = SharedPreferenceUtils.getUserCredentials(this).ID;
            presenter.saveContact(makeContact(), userId);
        } else {
            presenter.saveContactOffline(makeContact());
        }
    }

    private Contact makeContact() {
        Contact contact = new Contact();
        // The parts are joined with a space and trimmed, so a first name "Ana" with an empty last
        // name gives "Ana", not "Ana ".
        contact.name = (nameInput.getText() + " " + lastNameInput.getText()).trim();
        // For example, "+1" + "5551234567" gives "+15551234567".
        contact.phone = picker.getSelectedCountryCodeWithPlus() + phoneInput.getText().toString()
                .replaceAll("[\\s\\-()]", "");

        return contact;
    }
}

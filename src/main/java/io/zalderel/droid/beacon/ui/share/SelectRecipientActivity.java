/*
 * Lets the user choose a share recipient from device contacts or type an email or phone number.
 * Contacts load in the background whenever the screen resumes with contact permission, and again
 * once that permission is granted. As the user types, the list is filtered by name and the add
 * button shows only for valid input. Both paths end in goBackWithContact, which returns the
 * contact under "CONTACT_DATA" with RESULT_OK and closes the screen.
 */
package io.zalderel.droid.beacon.ui.share;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.ShareContact;
import io.zalderel.droid.beacon.viewmodel.ContactViewModel;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SelectRecipientActivity extends BaseActivity implements ContactAdapter.OnContactClickListener {
    private ContactViewModel viewModel = new ContactViewModel();
    /**
     * All loaded contacts, which filter searches. The adapter shows its own copy of a subset.
     */
    private List<ShareContact> contacts = new ArrayList<>();
    private List<ShareContact> filteredContacts = new ArrayList<>();
    private AppCompatEditText inputQuery;
    private RecyclerView contactList;
    private ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipient_select);

        initList();
        initInputBox();
        initButtons();
        requestContactPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Contacts reload on every resume while permission is held, which also covers returning
        // from the system permission dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            fetchContacts();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.REQUEST_PERMISSION_CONTACT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchContacts();
                }
                return;
            }
        }
    }

    @Override
    public void onContactClicked(ShareContact contact) {
        goBackWithContact(contact);
    }


    private void initInputBox() {
        this.inputQuery = findViewById(R.id.share_recipient_input);
        inputQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering gets the raw text, while the add button check gets the trimmed text.
                filter(s.toString());
                analiseInput(s.toString().trim());
            }
        });
    }

    private void initButtons() {
        findViewById(R.id.share_recipient_add).setOnClickListener(view -> {
            String value = inputQuery.getText().toString();
            // Email is tested first, so input that passes both checks is stored as an email. Any
            // other input does nothing.
            if (Utils.isEmailValid(value) || Utils.isPhoneValid(value)) {
                ShareContact contact = new ShareContact();
                contact.name = getString(R.string.share_recipient_anonymous);
                if (Utils.isEmailValid(value)) {
                    contact.email = value;
                } else if (Utils.isPhoneValid(value)) {
                    contact.phone = value;
                }
                goBackWithContact(contact);
            }
        });
        // Sets the button's initial visibility for whatever text the box already holds.
        analiseInput(inputQuery.getText().toString());
    }

    private void analiseInput(String query) {
        findViewById(R.id.share_recipient_add)
                .setVisibility(Utils.isEmailValid(query) || Utils.isPhoneValid(query) ? View.VISIBLE : View.INVISIBLE);
    }

    private void filter(String query) {
        // Runs on the calling thread, with no schedulers. Contacts without a name never match. The
        // match is a case-insensitive substring, so "off" matches "Home Office", and an empty
        // query matches every named contact.
        Observable.from(contacts)
                .filter(contact -> !Utils.isEmpty(contact.name) && contact.name.toLowerCase().contains(query.toLowerCase()))
                .toList()
                .subscribe(filtered -> this.adapter.setData(filtered));
    }

    private void goBackWithContact(ShareContact contact) {
        Intent intent = new Intent();
        if(!Utils.isEmpty(contact.phone)) {
            // Phone numbers are converted to E.164 form before they are returned. Emails are
            // passed on as typed.
            contact.phone = Utils.getValidE164PhoneNumber(contact.phone);
        }
        intent.putExtra("CONTACT_DATA", contact);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initList() {
        contactList = findViewById(R.id.share_recipient_list);
        // A vertical list, with this activity as the row click listener so a tap returns that
        // contact.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        contactList.setLayoutManager(linearLayoutManager);
        adapter = new ContactAdapter();
        adapter.setListener(this);
        contactList.setAdapter(adapter);
    }

    private void fetchContacts() {
        // Loaded on the io scheduler and delivered on the main thread, because the adapter is
        // updated in setContacts. A failed read leaves the list as it was.
        viewModel.getShareContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setContacts, e -> Timber.e(e, "Error loading contacts"));
    }

    private void setContacts(List<ShareContact> contacts) {
        this.contacts.clear();
        // The field now refers to the list that was delivered, which later filtering reads from.
        this.contacts = contacts;
        this.filteredContacts.clear();
        this.filteredContacts.addAll(this.contacts);
        // Shows every loaded contact. The adapter copies the entries into its own list.
        adapter.setData(filteredContacts);
    }

}

/*
 * Shares either a report or an app invite, depending on whether a report id was passed, with a
 * list of recipients the user builds through SelectRecipientActivity. Pressing send runs a fixed
 * chain: contacts with an email go to ShareViewModel.share off the main thread, then, only if that
 * succeeds, contacts with a phone get a link from ShareViewModel.createLink and an SMS compose
 * intent. Each step hands over to the next from its subscriber, and finishOK closes the screen
 * with RESULT_OK. A failed email step offers a retry that reruns the whole chain from send.
 */
package io.zalderel.droid.beacon.ui.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.ShareContact;
import io.zalderel.droid.beacon.viewmodel.ShareViewModel;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ShareActivity extends BaseActivity {

    private static final String TAG = "ShareActivity";

    /**
     * Extra keys written by the static getIntent factory and read back in initLabel.
     */
    private static final String REPORT_ID = "report_id";
    private static final String MESSAGE = "share_message";
    private static final String DATE = "share_date";

    /**
     * Null or empty means an app invite rather than a report share, which changes both the shown
     * message and the SMS text.
     */
    private String reportId;
    private ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        initLabel();
        initButtons();
        initList();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful contact pick adds a recipient; a null contact in the result is
        // ignored.
        if (requestCode == Constants.REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
            //called from add new contact activity
            ShareContact contact = data.getParcelableExtra("CONTACT_DATA");
            if (contact != null)
                adapter.addContact(contact);
        }
    }

    private void initButtons() {
        AppCompatButton send = findViewById(R.id.share_send);
        send.setOnClickListener(view -> send());

        AppCompatTextView addContact = findViewById(R.id.share_add_contact);
        addContact.setOnClickListener(view -> {
            gotoAddContact();
        });
    }

    private void initList() {
        RecyclerView recyclerView = findViewById(R.id.share_recipients);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ContactAdapter();
        adapter.enableRemove(true);
        recyclerView.setAdapter(adapter);
    }

    private void initLabel() {
        reportId = getIntent().getStringExtra(REPORT_ID);
        String message = getIntent().getStringExtra(MESSAGE);
        Date date = (Date) getIntent().getSerializableExtra(DATE);
        TextView messageView = findViewById(R.id.share_message);
        TextView dateView = findViewById(R.id.share_date);

        // Without a report id the generic app message is shown even if a message extra was
        // supplied.
        messageView.setText(Utils.isEmpty(reportId) ? getString(R.string.share_app_message) : message);
        if (date != null) {
            // Minute resolution with abbreviated units gives a short relative phrase, for example
            // about three hours before now.
            CharSequence updatedText = DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            dateView.setText(getString(R.string.report_updated, updatedText));
        } else {
            // With no date the row is hidden entirely rather than left blank.
            dateView.setVisibility(View.GONE);
        }

    }

    private void gotoAddContact() {
        Intent intent = new Intent(this, SelectRecipientActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CONTACT);
    }

    private void send() {
        // With no recipients nothing is sent and the user stays on the screen.
        if (adapter.getData().isEmpty()) {
            showSnackBar(findViewById(R.id.share_root), R.string.share_fail_empty);
            return;
        }

        String text = ((EditText) findViewById(R.id.share_comment)).getText().toString();

        // Offline, the snackbar's retry action calls send again, repeating every check.
        if (Utils.isConnected(this)) {
            // toList emits one list even when no contact has an email, so sendEmails always runs
            // and handles the empty case itself.
            Observable.from(adapter.getData())
                .filter(contact -> !Utils.isEmpty(contact.email))
                .toList()
                .subscribe(shareContacts -> sendEmails(shareContacts, text));
        } else
            showSnackBar(findViewById(R.id.share_root), R.string.share_fail, new RetryShare(), R.string.action_retry);
    }

    private void sendEmails(List<ShareContact> contacts, String text) {
        // With no email recipients the email request is skipped and the flow moves straight to the
        // SMS step.
        if (contacts == null || contacts.isEmpty()) {
            checkSMSRecipients();
            return;
        }
        // onErrorReturn maps any failure to false, so an error and a false result show the same
        // retry snackbar; retrying resends to all email contacts.
        new ShareViewModel().share(contacts, Utils.getCountryCode(), reportId, text)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(e -> false)
            .subscribe(result -> {
                if (!result) {
                    showSnackBar(findViewById(R.id.share_root), R.string.share_fail, new RetryShare(), R.string.action_retry);
                    return;
                }
                // SMS recipients are handled only after the email step reports success.
                checkSMSRecipients();
            });
    }

    private void checkSMSRecipients() {
        Observable.from(adapter.getData())
            .filter(contact -> !Utils.isEmpty(contact.phone))
            .toList()
            .subscribe(phones -> {
                // With no phone numbers there is nothing left to do, so the share counts as
                // complete.
                if (phones.isEmpty()) {
                    finishOK();
                    return;
                }
                createLink();
            });
    }

    private void createLink() {
        new ShareViewModel().createLink(reportId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(e -> null)
            .subscribe(link -> {
                // An error becomes null here; either a null or an empty link shows a snackbar
                // without retry, and the activity stays open.
                if (link == null || Utils.isEmpty(link.link)) {
                    showSnackBar(findViewById(R.id.share_root), R.string.share_fail);
                    return;
                }
                sendSMS(link.link);

            });
    }

    private void sendSMS(String link) {
        String text = ((EditText) findViewById(R.id.share_comment)).getText().toString();

        // The SMS text is chosen by case, for example comment "See this" and link L give "See this
        // \n\nL"; an empty comment uses the report text formatted with the link, or the app
        // message followed by the link when there is no report.
        if (Utils.isEmpty(text)) {
            if (!Utils.isEmpty(reportId))
                text = getString(R.string.report_share_external_text, link);
            else
                text = new StringBuilder(getString(R.string.share_app_message)).append(" \n\n").append(link).toString();
        } else
            text = new StringBuilder(text).append(" \n\n").append(link).toString();

        // Copied into a final local so the lambda below can capture it.
        final String smsText = text;

        Observable.from(adapter.getData())
            .filter(contact -> !Utils.isEmpty(contact.phone))
            .flatMap(new Func1<ShareContact, Observable<String>>() {
                @Override
                public Observable<String> call(ShareContact shareContact) {
                    return Observable.just(shareContact.phone);
                }
            })
            .toList()
            .finallyDo(() -> finishOK())
            .subscribe(phones -> makeSMSIntent(phones, smsText));

    }

    private void makeSMSIntent(List<String> phones, String text) {
        // Returning here still lets the finallyDo in sendSMS finish the activity.
        if (Utils.isEmpty(text)) return;
        if (phones == null || phones.isEmpty()) return;

        StringBuilder numbers = new StringBuilder();
        numbers.append("smsto:");

        // Samsung devices get comma-separated recipients, others semicolon-separated
        String separator = Build.MANUFACTURER.equalsIgnoreCase("samsung") ? ", " : "; ";

        // Numbers are joined without a trailing separator, for example [A, B] gives "smsto:A; B"
        // or "smsto:A, B" depending on the manufacturer check.
        for (int i = 0; i < phones.size(); i++) {
            numbers.append(phones.get(i));
            if (i < phones.size() - 1)
                numbers.append(separator);
        }

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse(numbers.toString()));
        // The message body travels in the "sms_body" extra while the recipients are in the smsto
        // URI.
        sendIntent.putExtra("sms_body", text);
        // A failure to start the SMS app, such as no app handling the intent, is swallowed and the
        // activity still finishes.
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
        }
    }

    private void finishOK() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Snackbar action that restarts the full send chain, including the connectivity check.
     */
    private class RetryShare implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            send();
        }
    }


    /**
     * reportId may be null for an app invite, and a null date hides the date row.
     */
    public static Intent getIntent(Context context, String reportId, String message, Date date) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra(REPORT_ID, reportId);
        intent.putExtra(MESSAGE, message);
        intent.putExtra(DATE, date);
        return intent;
    }


}

/*
 * Lets the user request a password reset by email. onReset checks the input, hands it to the
 * presenter and clears the field. The presenter then calls showSuccess, which shows a dialog whose
 * dismissal closes the screen, or showFail, which shows the error text and a red underline.
 * onReset takes a View, so it can serve as a click handler.
 */
package io.zalderel.droid.beacon.ui.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.util.Utils;

public class ResetPassActivity extends BaseActivity implements
                                                            ResetPassContract.View {

    private ResetPassPresenter presenter;
    private EditText emailInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);

        presenter = new ResetPassPresenter(this);

        initProgressBar();

        emailInput = findViewById(R.id.reset_pass_email_input);
        errorText = findViewById(R.id.reset_pass_error_text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Ending the presenter on destroy drops its view, so a reset result that arrives later
            // is ignored.
            presenter.finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation runs on every finish, including the one after the success
        // dialog.
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_top);
    }

    @Override
    public void showSuccess() {
        errorText.setVisibility(View.GONE);
        showAlert();
    }

    @Override
    public void showFail() {
        showError(R.string.reset_pass_error_email);
    }

    public void onReset(View view) {
        // Text that Utils.isEmpty rejects shows the error and sends nothing.
        if (emailInput.getText() != null && !Utils.isEmpty(emailInput.getText().toString())) {
            if (presenter != null) {
                presenter.reset(emailInput.getText().toString());
            }
            // Before the result arrives, the input underline and the error text go back to their
            // normal look.
            emailInput.setBackgroundResource(R.drawable.input_black_line);
            errorText.setVisibility(View.GONE);
        } else {
            showError(R.string.reset_pass_error_email);
        }
        // The field is cleared in both branches.
        emailInput.setText("");
        hideKeyboard();
    }

    private void showAlert() {
        AlertDialog alertDialog = makeDialog(getString(R.string.reset_pass_dialog_title),
                                             getString(R.string.reset_pass_dialog_content),
                                             (dialog, which) -> dialog.dismiss());
        // Dismissing the success dialog closes the screen.
        alertDialog.setOnDismissListener(dialog -> finish());
        alertDialog.show();
    }

    private void showError(int error) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(getString(error));
        setBackgroundResource(emailInput, R.drawable.input_red_line);
    }
}

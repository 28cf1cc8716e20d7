package io.zalderel.droid.beacon.ui.report;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.domain.emergency.PostAPIReportUseCase;
import io.zalderel.droid.beacon.entities.CreateReportModel;
import io.zalderel.droid.beacon.entities.Location;
import io.zalderel.droid.beacon.entities.ReportKt;

import java.util.ArrayList;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Creates a report at the point the map was centred on (REPORT_LOCATION_* extras): shows the point
 * on a map, takes the report type, title and notes, and posts them. It finishes with RESULT_OK once
 * the server accepts the report; the map shows it on its next fetch.
 */
public class LocationActivity extends BaseActivity {

    private double latitude;
    private double longitude;
    private Spinner typeSpinner;
    private EditText titleInput;
    private EditText notesInput;
    private View sendButton;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        setTitle(getString(R.string.report_create_title));
        initProgressBar();

        latitude = getIntent().getDoubleExtra(Constants.REPORT_LOCATION_LATITUDE, 0);
        longitude = getIntent().getDoubleExtra(Constants.REPORT_LOCATION_LONGITUDE, 0);
        float zoom = getIntent().getFloatExtra(Constants.REPORT_LOCATION_ZOOM, 15f);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.report_location_map);
        mapFragment.getMapAsync(map -> {
            LatLng point = new LatLng(latitude, longitude);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));
            map.addMarker(new MarkerOptions().position(point));
        });

        // The types are the ones the app has an icon for.
        ArrayAdapter<String> types = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new ArrayList<>(ReportKt.getIconsByType().keySet()));
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner = findViewById(R.id.report_location_type);
        typeSpinner.setAdapter(types);

        titleInput = findViewById(R.id.report_location_title);
        notesInput = findViewById(R.id.report_location_notes);
        sendButton = findViewById(R.id.report_location_send);
        sendButton.setOnClickListener(v -> sendReport());
    }

    @Override
    protected void onDestroy() {
        // A result that arrives after the screen is gone is dropped.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void sendReport() {
        String title = titleInput.getText().toString().trim();
        if (Utils.isEmpty(title)) {
            showAlert(R.string.report_create_error_title, R.string.report_create_error_empty_title);
            return;
        }

        hideKeyboard();
        showProgress();
        // Disabled while the request runs, so a second tap cannot send the report twice.
        sendButton.setEnabled(false);

        CreateReportModel report = new CreateReportModel((String) typeSpinner.getSelectedItem(), title,
                notesInput.getText().toString(), new Location(latitude, longitude));
        subscription = new PostAPIReportUseCase(report)
                .execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(e -> false)
                .subscribe(this::onReportSent);
    }

    private void onReportSent(Boolean sent) {
        hideProgress();
        if (Boolean.TRUE.equals(sent)) {
            setResult(RESULT_OK);
            finish();
        } else {
            sendButton.setEnabled(true);
            showAlert(R.string.report_create_error_title, R.string.report_create_error_message);
        }
    }
}

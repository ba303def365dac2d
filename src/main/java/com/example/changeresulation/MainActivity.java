/*
 * Reads an su string and a density checkbox, and on confirm starts ContinuousService with them as
 * the extras "mSu" and "isNeedDpi". If the app may draw overlays it also starts
 * FloatingWindowService; otherwise it opens the system screen for that permission. The activity
 * registers on the default EventBus while it exists, and each MainEvent rewrites the status line
 * with the pass count and reset time.
 */
package com.example.changeresulation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);

        EditText etSuStr = findViewById(R.id.etSuStr);
        CheckBox cbDpi = findViewById(R.id.cbDpi);
        TextView tvConfirm = findViewById(R.id.tvConfirm);
        tvStatus = findViewById(R.id.tvStatus);

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input that is empty or only whitespace starts nothing, and the trimmed value is
                // what the service receives.
                if (etSuStr.getText().toString().trim().length()>0){
                    Intent serviceIntent = new Intent(MainActivity.this, ContinuousService.class);
                    serviceIntent.putExtra("mSu", etSuStr.getText().toString().trim());
                    serviceIntent.putExtra("isNeedDpi", cbDpi.isChecked());
                    // The loop service starts before the permission check, so it runs even when
                    // the floating button cannot be shown yet.
                    startService(serviceIntent);
                    // The floating button needs the overlay permission.
                    if (Settings.canDrawOverlays(MainActivity.this)) {
                        startService(new Intent(MainActivity.this, FloatingWindowService.class));
                    } else {
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    }
                }
            }
        });
    }

    /**
     * MAIN delivery keeps setText on the UI thread, whichever thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainEvent(MainEvent event) {
        tvStatus.setText("Passes: " + event.getNum() + "  Start: " + event.getResetTime());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in onCreate, so the bus stops holding the destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }
}

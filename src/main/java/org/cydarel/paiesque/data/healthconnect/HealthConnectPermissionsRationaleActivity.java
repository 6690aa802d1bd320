/*
 * Activity that shows nothing: it closes itself right after super.onCreate returns.
 */
package org.cydarel.paiesque.data.healthconnect;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class HealthConnectPermissionsRationaleActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

/*
 * Shows the configuration layout as an activity that does not finish when the user touches outside
 * its window. It reads no extras and keeps no state.
 */
package com.evsaria.picanim.activites;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evsaria.picanim.R;

public class NDES_ConfigurationActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_ndes_configuration);

        getResources().getDisplayMetrics();

        this.setFinishOnTouchOutside(false);

    }
}

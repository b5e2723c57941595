package com.brirovan.magnifying.glass;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The screen the back key opens from the magnifier; back here returns to it. */
public class IndexActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
    }
}

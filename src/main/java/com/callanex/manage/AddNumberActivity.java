package com.callanex.manage;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Adding a number: shows AddFragment, opened by the list's + button.
 */
public class AddNumberActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_number);
    }
}

package com.aa3.easybillsreminder;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.aa3.easybillsreminder.support.ThemeHelper;

/**
 * Base of the app's screens: applies the theme chosen in the settings before the views are made.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeHelper.GetTheme(this));
        super.onCreate(savedInstanceState);
    }

    public String getResourceString(int id) {
        return getResources().getString(id);
    }
}

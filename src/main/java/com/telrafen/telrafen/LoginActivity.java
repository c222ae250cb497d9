package com.telrafen.telrafen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

/**
 * Logs in with a rehearsal code. On success the code and the first organization are stored, as
 * DownloadSongs.refreshShow stores them, and HomeScreen opens; NetworkHelper shows the errors.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    public void logInTouched(View v) {
        EditText codeEditText = findViewById(R.id.rehearsalCodeEditText);
        String rehearsalCode = codeEditText.getText().toString().trim();
        NetworkHelper.logInWithRehearsalCode(response -> {
            if (response != null && response.success && response.result != null && !response.result.isEmpty()) {
                SharedPrefsHelper.setLastRehearsalCode(this, rehearsalCode);
                SharedPrefsHelper.setOrganization(this, new Gson().toJson(response.result.get(0)));
                Intent intent = new Intent(this, HomeScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }, rehearsalCode, this);
    }
}

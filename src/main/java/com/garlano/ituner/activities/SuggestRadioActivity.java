/*
 * Shows a form for suggesting a radio station: three text fields for name, website and stream URL,
 * plus submit and cancel buttons that share one click listener. Submit sends the values through
 * API.suggestRadio and closes the activity only on success. A toast is shown in every outcome.
 */
package com.garlano.ituner.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garlano.ituner.data.api.API;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;

public class SuggestRadioActivity extends FragmentActivity {

    /**
     * Looked up by id in setupViews. They stay null if the layout lacks them, and sendRadio treats
     * that as an error.
     */
    private EditText mEtName, mEtWebsite, mEtStreamUrl;
    private Button mSubmitButton, mCancelButton;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The two buttons are told apart by view id; clicks from any other view are ignored.
            if (v.getId() == R.id.btn_submit) {
                sendRadio();
            } else if (v.getId() == R.id.btn_cancel) {
                finish();
            }
        }
    };

    private void sendRadio() {
        if (mEtName != null && mEtWebsite != null && mEtStreamUrl != null) {
            String radioName = mEtName.getText().toString();
            String radioWebsite = mEtWebsite.getText().toString();
            String radioStreamUrl = mEtStreamUrl.getText().toString();

            // Name and website are required, while the stream URL is sent even when empty. For
            // example, a name with a blank website shows the empty-fields toast and sends nothing.
            if (!radioName.isEmpty() && !radioWebsite.isEmpty()) {
                API.suggestRadio(this, radioName, radioWebsite, radioStreamUrl, new API.APIRequestFinishedListener() {
                    @Override
                    public void onError(String errorMessage) {
                        // On error the form stays open with its text, so the user can submit
                        // again.
                        Utils.showToast(getApplicationContext(), getString(R.string.trans_radio_suggestion_error));
                    }

                    @Override
                    public void onSuccess() {
                        Utils.showToast(getApplicationContext(), getString(R.string.trans_radio_suggestion_success));
                        // The API callback closes the activity only after a successful response.
                        finish();
                    }
                });
            } else {
                Utils.showToast(getApplicationContext(), getString(R.string.trans_radio_suggestion_empty_fields));
            }
        } else {
            // Reached only when a field view was not found in the layout.
            Utils.showToast(getApplicationContext(), getString(R.string.trans_radio_suggestion_error));
        }
    }

    private void setupViews() {
        mEtName = (EditText) findViewById(R.id.et_radio_name);
        mEtWebsite = (EditText) findViewById(R.id.et_radio_website);
        mEtStreamUrl = (EditText) findViewById(R.id.et_radio_url);

        mSubmitButton = (Button) findViewById(R.id.btn_submit);
        if (mSubmitButton != null) {
            mSubmitButton.setOnClickListener(mOnClickListener);
        }

        mCancelButton = (Button) findViewById(R.id.btn_cancel);
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(mOnClickListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_new_radio);
        setupViews();
    }

    @Override
    protected void onStop() {
        // Hides the keyboard for each field that exists before stopping, whichever one had focus.
        InputMethodManager imMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mEtName != null) {
            imMgr.hideSoftInputFromWindow(mEtName.getWindowToken(), 0);
        }
        if (mEtWebsite != null) {
            imMgr.hideSoftInputFromWindow(mEtWebsite.getWindowToken(), 0);
        }
        if (mEtStreamUrl != null) {
            imMgr.hideSoftInputFromWindow(mEtStreamUrl.getWindowToken(), 0);
        }
        super.onStop();
    }
}

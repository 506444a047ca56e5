package com.peldalio.fuelbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;

/**
 * Keypad screen for a four-digit discount code, stored under "DiscountProgram" in the "fuelbook"
 * preferences.
 */
public class DiscountCodeActivity extends FBBaseActivity implements View.OnClickListener {
    Button mOne;
    Button mTwo;
    Button mThree;
    Button mFour;
    Button mFive;
    Button mSix;
    Button mSeven;
    Button mEight;
    Button mNine;
    Button mZero;
    Button mSave;
    Button mUndoClear;
    TextView mFirstDigit;
    TextView mSecondDigit;
    TextView mThirdDigit;
    TextView mFourthDigit;
    String mCurrentCode;
    private final static int NO_CODE = 0;
    private final static int ONE_DIGIT = 1;
    private final static int TWO_DIGIT = 2;
    private final static int THREE_DIGIT = 3;
    private final static int FOUR_DIGIT = 4;
    /**
     * Number of digits entered, 0 to 4. It also decides which digit view the next key fills and
     * what Save and Undo may do.
     */
    private int mEntryState;

    public DiscountCodeActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field is already set when the base class's
        // onCreate runs.
        title = getString(R.string.enter_discount_code);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discount_code);

        // Lets the hardware volume keys adjust the media stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get preferences
        SharedPreferences sharedPref = this.getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        mCurrentCode = sharedPref.getString("DiscountProgram", "");

        // Get numeric buttons and set click listeners
        mOne = (Button) findViewById(R.id.one_button);
        mTwo = (Button) findViewById(R.id.two_button);
        mThree = (Button) findViewById(R.id.three_button);
        mFour = (Button) findViewById(R.id.four_button);
        mFive = (Button) findViewById(R.id.five_button);
        mSix = (Button) findViewById(R.id.six_button);
        mSeven = (Button) findViewById(R.id.seven_button);
        mEight = (Button) findViewById(R.id.eight_button);
        mNine = (Button) findViewById(R.id.nine_button);
        mZero = (Button) findViewById(R.id.zero_button);
        mSave = (Button) findViewById(R.id.ok_button);
        mUndoClear = (Button) findViewById(R.id.clear_button);

        mOne.setOnClickListener(this);
        mTwo.setOnClickListener(this);
        mThree.setOnClickListener(this);
        mFour.setOnClickListener(this);
        mFive.setOnClickListener(this);
        mSix.setOnClickListener(this);
        mSeven.setOnClickListener(this);
        mEight.setOnClickListener(this);
        mNine.setOnClickListener(this);
        mZero.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mUndoClear.setOnClickListener(this);

        // Get the digit textviews
        mFirstDigit = (TextView) findViewById(R.id.first_digit);
        mSecondDigit = (TextView) findViewById(R.id.second_digit);
        mThirdDigit = (TextView) findViewById(R.id.third_digit);
        mFourthDigit = (TextView) findViewById(R.id.fourth_digit);

        // Populate the display with the current code if it exists
        if (!mCurrentCode.equals("") && mCurrentCode.length() >= 4) {
            mEntryState = FOUR_DIGIT;
            // Code exists - color numbers backgrounds dark
            colorNumbers(R.drawable.disabled_code_button);
            mSave.setBackgroundResource(R.drawable.disabled_code_button);
            mUndoClear.setBackgroundResource(R.drawable.enabled_code_button);
            mUndoClear.setText("Clear");
            mFirstDigit.setText("*");
            mSecondDigit.setText("*");
            mThirdDigit.setText("*");
            mFourthDigit.setText("*");
            mSave.setEnabled(false);
        } else {
            // No existing code. Enable numbers and default buttons
            colorNumbers(R.drawable.enabled_code_button);
            mSave.setBackgroundResource(R.drawable.enabled_code_button);
            mUndoClear.setBackgroundResource(R.drawable.disabled_code_button);
            mEntryState = NO_CODE;
            mUndoClear.setText("Clear");
            mFirstDigit.setText("");
            mSecondDigit.setText("");
            mThirdDigit.setText("");
            mFourthDigit.setText("");
        }

        // Enable ActionBar app icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Change the color of every number entry button to drawableID
     *
     * @param drawableID
     */
    private void colorNumbers(int drawableID) {
        mOne.setBackgroundResource(drawableID);
        mTwo.setBackgroundResource(drawableID);
        mThree.setBackgroundResource(drawableID);
        mFour.setBackgroundResource(drawableID);
        mFive.setBackgroundResource(drawableID);
        mSix.setBackgroundResource(drawableID);
        mSeven.setBackgroundResource(drawableID);
        mEight.setBackgroundResource(drawableID);
        mNine.setBackgroundResource(drawableID);
        mZero.setBackgroundResource(drawableID);

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == mSave.getId()) {

            // Save acts only with an empty or full entry. Saving an empty entry stores "", which
            // the next launch treats as no code.
            if (mEntryState == NO_CODE || mEntryState == FOUR_DIGIT) {

                // Get the new code
                String newCode = mFirstDigit.getText().toString() + mSecondDigit.getText().toString()
                        + mThirdDigit.getText().toString() + mFourthDigit.getText().toString();

                // Save the new code
                DiscountCodeWorker saveCode = new DiscountCodeWorker(newCode);
                // The write runs on a background task, and the screen closes at once without
                // waiting for it.
                saveCode.execute();

                // Close the screen
                finish();
            }
        } else if (v.getId() == mUndoClear.getId()) {
            // Clear Button. If there is something entered, pop the last char off
            if (mEntryState != NO_CODE) {
                handleUndo();
            }
        } else {
            if (mEntryState == FOUR_DIGIT) {
                // text is 4 characters long, do not accept more
            } else {
                // Accept text. Cast view to button to get button text.
                Button pressedButton = (Button) v;
                // The only other views routed here are the ten digit buttons, whose label is the
                // digit itself.
                handleDigit(pressedButton.getText().toString());
            }
        }
    }

    /**
     * On undo. Reset state or previous char depending on where in the entry cycle
     * we are.
     */
    private void handleUndo() {
        if (mEntryState == FOUR_DIGIT) {
            // Entry state is full. If we have a code, clear it
            // so we are starting a new, empty code.
            mEntryState = NO_CODE;
            // Update buttons
            mSave.setBackgroundResource(R.drawable.enabled_code_button);
            mSave.setEnabled(true);
            // Clear text
            mFirstDigit.setText("");
            mSecondDigit.setText("");
            mThirdDigit.setText("");
            mFourthDigit.setText("");
            // Change colors and button text
            colorNumbers(R.drawable.enabled_code_button);
            mUndoClear.setText("Undo");
            mUndoClear.setBackgroundResource(R.drawable.disabled_code_button);
            return;
        } else if (mEntryState == ONE_DIGIT) {
            // One digit entered - clear it
            mFirstDigit.setText("");
            mUndoClear.setBackgroundResource(R.drawable.disabled_code_button);
            mSave.setBackgroundResource(R.drawable.enabled_code_button);
        } else if (mEntryState == TWO_DIGIT) {
            // Two digits entered - clear the second
            mSecondDigit.setText("");
        } else if (mEntryState == THREE_DIGIT) {
            // Three digits entered - clear the third
            mThirdDigit.setText("");
        }
        // Moves back one state after the last digit is removed, e.g. from THREE_DIGIT to
        // TWO_DIGIT.
        mEntryState--;
    }

    /**
     * On digit
     *
     * @param digitPressed
     */
    private void handleDigit(String digitPressed) {

        // Set text based on current entry state
        if (mEntryState == NO_CODE) {
            mFirstDigit.setText(digitPressed);
            mUndoClear.setBackgroundResource(R.drawable.enabled_code_button);
            mSave.setBackgroundResource(R.drawable.disabled_code_button);
        } else if (mEntryState == ONE_DIGIT) {
            mSecondDigit.setText(digitPressed);
        } else if (mEntryState == TWO_DIGIT) {
            mThirdDigit.setText(digitPressed);
        } else if (mEntryState == THREE_DIGIT) {
            mFourthDigit.setText(digitPressed);
            // Entry is full. Set the OK button enabled.
            mUndoClear.setBackgroundResource(R.drawable.enabled_code_button);
            mSave.setBackgroundResource(R.drawable.enabled_code_button);
            // Set codes to dark
            colorNumbers(R.drawable.disabled_code_button);

            mUndoClear.setText("Clear");

        }
        // Increment entry state for next text change
        mEntryState++;
    }

    private class DiscountCodeWorker extends AsyncTask<Void, Void, Void> {
        String mNewCode;

        public DiscountCodeWorker(String newCode) {
            super();
            mNewCode = newCode;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            SharedPreferences sharedPref = getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefsEditor = sharedPref.edit();
            sharedPrefsEditor.putString("DiscountProgram", mNewCode);
            // commit blocks until the value is written, which is acceptable here since this runs
            // off the main thread.
            sharedPrefsEditor.commit();
            return null;
        }
    }
}

/*
 * Runs a form for entering a fuel code along with first name, last name and email, prefilled from
 * the "fuelbook" shared preferences. If a code is already stored, the fields are locked and the
 * menu offers only a reset, which clears the stored keys and unlocks the form. Otherwise the menu
 * offers submit, and every edit invalidates the menu so onPrepareOptionsMenu can re-check the
 * field lengths. Submitting validates the email, swaps the form for a progress bar and runs
 * PostCodeFormTask. That task posts to the server, stores the token, branding and program
 * settings, then shows a success or error dialog.
 */
package com.peldalio.fuelbook.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbook.view.SearchFilterRowEditText;
import com.peldalio.fuelbookshared.controller.CodeSignupController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMDiscountProgram;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.midario.khtoolbox.foundation.KHValidator;

public class FuelbookCodeFormFragment extends FBBaseFragment {

	SearchFilterRowEditText          first;
	SearchFilterRowEditText          last;
	SearchFilterRowEditText          code;
	SearchFilterRowEditText          email;
	/**
	 * Holds the "DiscountProgram" value read in onCreateView, where an empty string means no code
	 * is active. It decides which menu is inflated, whether the submit checks run, and is cleared
	 * by the reset handler.
	 */
	private String                   currentCode;
	View                             scrollContainer;
	/**
	 * While PostCodeFormTask runs, only progBar is visible; onPostExecute shows scrollContainer
	 * again.
	 */
	View progBar;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fuelbook_code_form, container, false);

		first = (SearchFilterRowEditText) v.findViewById(R.id.row_first_name);
		last  = (SearchFilterRowEditText) v.findViewById(R.id.row_last_name);
		code  = (SearchFilterRowEditText) v.findViewById(R.id.row_code);
		// The length cap must agree with the checks in onPrepareOptionsMenu: up to 6 characters
		// with 5 or 6 accepted in the white-label case, otherwise exactly 4.
		if (((FBBaseActivity)getActivity()).isPFJWhiteLabel()) {
			code.setEditTextMaxLength(6);
		} else {
			code.setEditTextMaxLength(4);
		}
		email = (SearchFilterRowEditText) v.findViewById(R.id.row_email);
		email.setErrorEnabled(true);


		first.addTextChangedListener(textWatcher);
		first.setOptionalVisibility(false);
		last.addTextChangedListener(textWatcher);
		last.setOptionalVisibility(false);
		code.addTextChangedListener(textWatcher);
		code.setOptionalVisibility(false);
		email.addTextChangedListener(textWatcher);
		email.setOptionalVisibility(false);

		// The "fuelbook" file and its key names are shared with the reset handler and
		// PostCodeFormTask, so a renamed key here must change in all three places.
		SharedPreferences prefs = getActivity().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
		currentCode = prefs.getString("DiscountProgram","");
		// A stored code makes the form read-only until the user clears it through the reset menu
		// item.
		if (!currentCode.equals("")) {
			first.setEditTextEnabled(false);
			last.setEditTextEnabled(false);
			email.setEditTextEnabled(false);
			code.setEditTextEnabled(false);
		}

		first.setResultText(prefs.getString("DiscountFirst",""));
		last.setResultText(prefs.getString("DiscountLast",""));
		code.setResultText(currentCode);
		email.setResultText(prefs.getString("DiscountEmail",""));

		progBar = v.findViewById(R.id.signup_progbar);
		progBar.setVisibility(View.GONE);
		scrollContainer = v.findViewById(R.id.signup_scroll);

		((FBBaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Fuel Code");

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
		// for this fragment.
		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
		}

		else if (item.getItemId() == R.id.mi_submit) {

			SoundHelper.playOrangeButton(getActivity());

			// A null result means validation found no problems.
			final String err = validateEntries();

			if (err == null) {
				progBar.setVisibility(View.VISIBLE);
				scrollContainer.setVisibility(View.GONE);
				// The task reads the field text itself in onPreExecute, so nothing is passed to
				// execute().
				new PostCodeFormTask().execute();
			} else {
				Resources r 	     = getResources();
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
				builder.setTitle(r.getString(R.string.signup_error_title))
						.setMessage(err)
						.setCancelable(true)
						.setPositiveButton(r.getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog errorAlert = builder.create();
				errorAlert.show();
			}
		}

		else if (item.getItemId() == R.id.mi_reset) {

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
			builder.setTitle("Are you sure?");
			builder.setMessage("Are you sure you want to delete your current Fuel Code?");
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			});
			// Removes every key the task writes, plus the settings that come from the discount
			// program. It then sets restartForUI and LiveMarketNeedsRefresh so later screens
			// rebuild without the code's settings. commit writes synchronously before the views
			// are reset.
			builder.setPositiveButton("Clear Code", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences prefs = getActivity().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("DiscountProgram");
					editor.remove("DiscountToken");
					editor.remove("DiscountEmail");
					editor.remove("DiscountFirst");
					editor.remove("DiscountLast");
					editor.remove("allowsServiceOption");
					editor.remove("showLiveMarket");
					editor.remove("defaultSort");
					editor.remove("hideRoutes");
					editor.remove("hideRankings");
					editor.remove("ColorCodeHeader");
					editor.remove("ColorCodeCells");
					editor.remove("WelcomeImageURL");
					editor.remove("UrlPartnerLogo");
					editor.putBoolean("LiveMarketNeedsRefresh",true);
					editor.putBoolean("restartForUI",true);
					editor.commit();

					first.setResultText("");
					first.setEditTextEnabled(true);
					last.setResultText("");
					last.setEditTextEnabled(true);
					code.setResultText("");
					code.setEditTextEnabled(true);
					email.setResultText("");
					email.setEditTextEnabled(true);
					// Clearing currentCode before invalidateOptionsMenu makes onCreateOptionsMenu
					// inflate the submit menu instead of the reset menu.
					currentCode = "";

					getActivity().invalidateOptionsMenu();
				}
			});
			AlertDialog deleteAlert = builder.create();
			deleteAlert.show();

		}
		return true;
	}


	/**
	 * Builds one message from the labels of failed fields, using the singular wording for one
	 * label and the plural wording for more. Only the email is checked here, so p is 0 or 1, and
	 * the method returns null when p is 0.
	 */
	private String validateEntries() {
		String errors = null;
		Resources r   = getResources();
		ArrayList<String> problems = new ArrayList<>();

		if (!KHValidator.isValidEmailAddressSimple(email.getText())) {
			problems.add(r.getString(R.string.signup_email).toLowerCase(Locale.getDefault()));
			email.setErrorMessaged("Must be a valid email address.");
		} else {
			// Clears an error shown by an earlier failed attempt once the email passes.
			email.setErrorMessaged(null);
		}

			int p = problems.size();
			if (p == 1)
				errors = r.getString(R.string.signup_please_check_singular) + ": " + problems.get(0) + ".";
			else if (p > 1) {
				StringBuilder str = new StringBuilder();
				str.append(r.getString(R.string.signup_please_check_plural)).append(": ");
				// Joins the labels with commas and ends with a period, so labels "email" and
				// "name" give "<plural text>: email, name.".
				for (int i = 0; i < p; i++) {
					str.append(problems.get(i));
					if (i == p - 1)
						str.append(".");
					else
						str.append(", ");
				}
				errors = str.toString();
			}

		return errors;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A null or empty code selects the submit menu; anything else selects the reset menu.
        if (currentCode != null && currentCode.length() > 0)
        	inflater.inflate(R.menu.reset,menu);
		else
			inflater.inflate(R.menu.submit,menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The enable rules apply only while no code is stored. The reset menu is left as inflated.
		if (currentCode == null || currentCode.length() == 0) {
			if (((FBBaseActivity)getActivity()).isPFJWhiteLabel()) {
				// Item 0 is taken to be the submit action of the submit menu inflated in
				// onCreateOptionsMenu.
				MenuItem mi_submit = menu.getItem(0);
				boolean enable = true;
				// The first failing check disables submit. For example, in the white-label case a
				// code "12345" passes the length check while "1234" does not; otherwise only
				// length 4 passes.
				if (first.getText().length()<=0) enable = false;
				else if (last.getText().length()<=0) enable = false;
				else if (email.getText().length()<=0) enable = false;
				else if ((code.getText().length()!=5) && (code.getText().length()!=6)) enable = false;
				else if (code.getText().equals(currentCode)) enable = false;
				mi_submit.setEnabled(enable);
			} else {
				MenuItem mi_submit = menu.getItem(0);
				boolean enable = true;
				if (first.getText().length()<=0) enable = false;
				else if (last.getText().length()<=0) enable = false;
				else if (email.getText().length()<=0) enable = false;
				else if (code.getText().length()!=4) enable = false;
				else if (code.getText().equals(currentCode)) enable = false;
				mi_submit.setEnabled(enable);
			}
		}
	}


	/******** TEXT WATCHER ********/
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Fires on every edit of any of the four fields, so the submit item's enabled state
			// tracks the text as it is typed.
			getActivity().invalidateOptionsMenu();
		}
	};


	/******************************** POST CODE FORM ********************************/

	public class PostCodeFormTask extends AsyncTask<Void,Void,HashMap<String,String>> {

		String first, last, email, code;
		Context context;

		@Override
		protected void onPreExecute() {
			// Reads the field text and the application context on the UI thread before
			// doInBackground starts, so the background work never touches the views or needs the
			// fragment to stay attached. These task fields shadow the fragment's view fields.
			context = getActivity().getApplicationContext();
			first = FuelbookCodeFormFragment.this.first.getText();
			last  = FuelbookCodeFormFragment.this.last.getText();
			email = FuelbookCodeFormFragment.this.email.getText();
			code  = FuelbookCodeFormFragment.this.code.getText();
		}

		@Override
		protected HashMap<String,String> doInBackground(Void... params) {

			// A TOKEN key in the result marks the code as accepted; without it onPostExecute looks
			// for ERROR.
			HashMap<String,String> result = CodeSignupController.postSignupCodeFormToServer(context,first,last,email,code);
			if (result.containsKey("TOKEN")) {

				String token = result.get("TOKEN");
				// Boolean.valueOf(null) is false, so a missing allowsServiceOption flag is stored
				// as false.
				boolean allowsServiceOption = Boolean.valueOf(result.get("allowsServiceOption"));
				SharedPreferences prefs = context.getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("DiscountProgram",code);
				editor.putString("DiscountToken",token);
				editor.putString("DiscountEmail",email);
				editor.putString("DiscountFirst",first);
				editor.putString("DiscountLast",last);
				editor.putBoolean("LiveMarketNeedsRefresh",true);
				editor.putBoolean("allowsServiceOption",allowsServiceOption);
				editor.putBoolean("restartForUI",true);

				// parseBoolean(null) is also false, so without useDefaultColors any header and
				// cell colors sent are saved.
				boolean useDefaultColors = Boolean.parseBoolean(result.get("useDefaultColors"));
				if (!useDefaultColors) {
					String headerColor = result.get("colorCodeForHeader");
					if ((headerColor != null)) { editor.putString("ColorCodeHeader",headerColor); }
					String cellsColor   = result.get("colorCodeForCells");
					if ((cellsColor   != null)) { editor.putString("ColorCodeCells", cellsColor); }
				}

				String logoUrl = result.get("urlForLogo");
				if (logoUrl != null) {
					editor.putString("UrlPartnerLogo",logoUrl);
				}

				String welcomeImageUrl  = result.get("urlForWelcomeImage");
				if (welcomeImageUrl != null) {
					editor.putString("WelcomeImageURL",welcomeImageUrl);
					// A new welcome image URL resets the seen flag so the image is treated as
					// unseen.
					editor.putBoolean("UserHasSeenCurrentWelcomeImage",false);
				}

				// Runs on the background thread, so the synchronous commit does not block the UI.
				editor.commit();


				// A second request, still off the UI thread. If it returns null, the view options
				// keep whatever values they had, which the reset handler removes.
				TMDiscountProgram discount = TMWebService.getDiscountProgram(context, FuelbookApplicationType.NORMAL);
				if (discount != null) {

					// The stored flag is the inverse of the program's hide-market setting.
					prefs.edit().putBoolean("showLiveMarket", !discount.getHideMarket()).apply();
					prefs.edit().putBoolean("hideRankings", discount.getHideRankingLabel()).apply();
					prefs.edit().putBoolean("hideRoutes", discount.getHideRoutes()).apply();
					prefs.edit().putInt("defaultSort", discount.getDefaultSortOrderOrdinal()).apply();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(HashMap<String,String> result) {
            super.onPostExecute(result);
			// A fragment that left its activity while the request ran has no form to restore;
			// doInBackground has already stored an accepted code.
			if (getActivity() == null) return;
			progBar.setVisibility(View.GONE);
			scrollContainer.setVisibility(View.VISIBLE);

			// Writes the same core keys again from the task's copied fields on the UI thread.
			if (result.containsKey("TOKEN")) {
				String token = result.get("TOKEN");
				boolean allowsServiceOption = Boolean.valueOf(result.get("allowsServiceOption"));
				SharedPreferences prefs = getActivity().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("DiscountProgram",code);
				editor.putString("DiscountToken",token);
				editor.putString("DiscountEmail",email);
				editor.putString("DiscountFirst",first);
				editor.putString("DiscountLast",last);
				editor.putBoolean("allowsServiceOption",allowsServiceOption);
				editor.commit();

				// Log it to firebase
				if (getContext() != null) {
					// Logged only on success, and skipped if the fragment has no context.
					FirebaseAnalytics.getInstance(getContext()).logEvent("fuel_code_entry", null);
				}

				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
				builder.setTitle("Success!").setCancelable(true)
						.setMessage(getResources().getString(R.string.code_signup_initial_thanks))
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Dismissing the success dialog leaves this screen.
								getActivity().onBackPressed();
							}
						});

				// Skips the dialog when the activity is finishing, since it could not be shown.
				if (!getActivity().isFinishing()) {
					AlertDialog activateAlert = builder.create();
					activateAlert.show();
				}

			} else {

				// A result with neither TOKEN nor ERROR gives null here and so uses the generic
				// message.
				String err = result.get("ERROR");

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String title = "Error!";
				String message = "There was a problem with your request; please try again.";
				if (err != null) {
					// Only an "Invalid Code" error (any case), TMWebService's answer to a rejected
					// code, gets the invalid-code wording. Any other or missing ERROR falls back to
					// the generic message.
					if (err.equalsIgnoreCase("Invalid Code")) {
						title = "Invalid Code";
						// For example, a code "ABCD" yields "The code you entered, ABCD is not
						// valid".
						message = "The code you entered, " + code + " is not valid";
					}
				}
				builder.setTitle(title).setMessage(message);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		}
	}
}

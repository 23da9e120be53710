/*
 * Runs a one-screen flow that verifies, changes or sets up either a four-digit PIN or a typed
 * password, and reports the outcome to the caller through an activity result. Intent extras choose
 * the panel: UI_MODE 0 or absent shows the PIN boxes, and any other value shows the password
 * field. Flags then choose the flow: PASSCODE_VERIFY, PASSCODE_CHANGE_VERIFY, PASSCODE_CHANGE or
 * PASSCODE_SETUP. onCreate installs listeners whose behaviour depends on the shared stage field,
 * so each key or button event moves the flow forward one step. Accepted codes are saved to a
 * SharedPreferences file as edge_passcode or edge_password, and saving one removes the other.
 * Wrong entries in the verify flows increment a persisted counter, and the app data is wiped when
 * that counter reaches a configured limit.
 */
package com.telnerex.mobile.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.R;

/**
 * The Class PasscodeActivity for passcode handling.
 */
public class PasscodeActivity extends FragmentActivity {
	/**
	 * The four single-character PIN boxes are always read together by joining boxes 1 to 4 in
	 * order. For example, boxes holding 1, 2, 3 and 4 give "1234", which is what gets compared or
	 * saved.
	 */
	private EditText passwordText, pinText1, pinText2, pinText3, pinText4;
	/**
	 * newPasscode holds the first entry of a new PIN until a second entry, confirmedPasscode, is
	 * compared against it. oldPasscode comes from the PASSCODE_OLD extra and may be null;
	 * String.equals(null) is false, so a null value never matches any input. prefFile names the
	 * SharedPreferences file that every save, removal and attempt counter uses.
	 */
	private String newPasscode, confirmedPasscode, oldPasscode, prefFile;
	/**
	 * Starts as the PASSWORD_OLD extra and is what verification compares against. In the
	 * new-password steps it is overwritten with the first entry of the new password, so the
	 * re-entered text is compared with that entry and not with the stored one.
	 */
	private String oldPassword;
	/**
	 * Mode passed to getSharedPreferences together with prefFile. It defaults to
	 * Context.MODE_PRIVATE when the PREF_MODE extra is absent.
	 */
	private int prefMode;
	/**
	 * Shared by every listener and read by cancel and back. The default of PASSCODE_VERIFYING is
	 * what makes the change flows begin by checking the current PIN or password. The setup flows
	 * and PASSCODE_CHANGE_VERIFY overwrite it in onCreate.
	 */
	private PasscodeStage stage = PasscodeStage.PASSCODE_VERIFYING;    //stages of passcode
	/**
	 * 0 selects the PIN panel. Any other value read from UI_MODE selects the password panel in
	 * onCreate.
	 */
	private int uiMode = 0;
	/**
	 * When true, a successful change-flow check switches kinds: a verified PIN leads to entering a
	 * new password, and a verified password leads to entering a new PIN.
	 */
	private boolean switchMode = false;
	private RelativeLayout pincodePanel, passwordPanel;
	private TextView passwordTitle;
	private Button continueButton;
    /**
     * A key listener is called for both the down and the up event of one press, and these
     * listeners do not check the action. The flag lets the first DEL event of the pair move focus
     * back and lets the second event only reset it. Any non-DEL key also clears it. Because the
     * field is static, the value is shared by every instance of this activity.
     */
    private static boolean backspaceGuard = false;

	/**
	 * Steps of the flow held in stage. Cancel and back report PASSCODE_VALID false only for
	 * PASSCODE_NEW_ENTERING, PASSCODE_NEW_VERIFYING and PASSCODE_OLD_VERIFIED.
	 * PASSCODE_NEW_ENTERED is set as soon as a confirmation is read and before it is compared, and
	 * a mismatch sets it back to PASSCODE_NEW_VERIFYING.
	 */
	private enum PasscodeStage {
		PASSCODE_CHANGE_VERIFY, PASSCODE_VERIFYING, PASSCODE_OLD_VERIFIED, PASSCODE_NEW_ENTERING,
		PASSCODE_NEW_VERIFYING, PASSCODE_NEW_ENTERED
	}
	
	/**
	 * Long toast centred vertically on screen. The password listeners show it when the trimmed
	 * input has four or fewer characters, and they reject that input before any comparison or
	 * attempt counting.
	 */
	private void showMinLengthToast(){
		Toast validateToast = Toast.makeText(getApplication(),
				R.string.please_enter_more_than_4_characters_, Toast.LENGTH_LONG);
		validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		validateToast.show();
	}

	/**
	 * Shown when a new PIN built from the four boxes does not have exactly four characters after
	 * trimming. For example, leaving box 4 empty gives "123", of length 3, so the stage stays
	 * where it is and the entry is not kept.
	 */
	private void showInvalidPinToast(){
		Toast validateToast = Toast.makeText(getApplication(), R.string.invalid_pin_, Toast.LENGTH_LONG);
		validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		validateToast.show();
	}

    /**
     * The current user is read as the argument before clearCurrentUser runs, so the wipe still
     * receives the user that is being cleared. Swapping the two calls would pass whatever
     * getCurrentUser returns after clearing. The method is static so it can be called with any
     * Context and without an instance.
     */
    public static void eraseAppData(Context context){
        CVUtilMethods.wipeAll(context, CurrentUserCache.getCurrentUser());
        CurrentUserCache.clearCurrentUser();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order cannot be
		// swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.passcode_screen);

		// -1 is used as a sentinel to detect an absent UI_MODE. For example, UI_MODE=1 selects the
		// password panel. A missing extra, a missing extras bundle or an explicit -1 all leave the
		// PIN panel (0).
		if ((this.getIntent().getExtras() != null) && (this.getIntent().getExtras().getInt("UI_MODE", -1) != -1)) {
			uiMode = this.getIntent().getExtras().getInt("UI_MODE", 0);
		} else {
			uiMode = 0;
		}

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		// Only the new-entry stages set an explicit result of PASSCODE_VALID false. In the verify
		// stages the activity finishes with no result set, which Android delivers to the caller as
		// RESULT_CANCELED with no data.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (stage == PasscodeStage.PASSCODE_NEW_ENTERING || stage == PasscodeStage.PASSCODE_NEW_VERIFYING
						|| stage == PasscodeStage.PASSCODE_OLD_VERIFIED) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("PASSCODE_VALID", false);
					setResult(0xCAFE, returnIntent);
				}
				finish();
			}
		});

		// Visible only on the PIN panel. It does nothing until one of the PIN change or setup
		// blocks gives it a click listener.
		continueButton = (Button) findViewById(R.id.continueButtonPin);

		// Reading cached password, pin code and preference file from the extras
		if (this.getIntent().getExtras() != null) {
			// All of these are read only when the intent carries extras. Without extras,
			// oldPasscode, oldPassword and prefFile stay null and switchMode stays false.
			oldPasscode = this.getIntent().getExtras().getString("PASSCODE_OLD");
			oldPassword = this.getIntent().getExtras().getString("PASSWORD_OLD");
			prefFile = this.getIntent().getExtras().getString("PREF_FILE");
			prefMode = this.getIntent().getExtras().getInt("PREF_MODE", Context.MODE_PRIVATE);
			// Falls back to a file name built from the current session's preferences suffix.
			// prefMode is forced back to private even if PREF_MODE was supplied.
			if (prefFile == null) {
				prefFile = "edge_preferences" + LoginHandler.getCurrentSession(getApplication()).getPreferencesSuffix();
				prefMode = Context.MODE_PRIVATE;
			}
			// Read from SWITCH_MODE, defaulting to false. It matters only in the PASSCODE_CHANGE
			// flows.
			switchMode = this.getIntent().getExtras().getBoolean("SWITCH_MODE", false);
		}

		passwordTitle = (TextView) findViewById(R.id.passwordTitle);
		pincodePanel = (RelativeLayout) findViewById(R.id.pincodePanel);
		passwordPanel = (RelativeLayout) findViewById(R.id.passwordPanel);
		passwordText = (EditText) findViewById(R.id.passwordText);
		pinText1 = (EditText) findViewById(R.id.pinText1);
		pinText2 = (EditText) findViewById(R.id.pinText2);
		pinText3 = (EditText) findViewById(R.id.pinText3);
		pinText4 = (EditText) findViewById(R.id.pinText4);
		// Moves focus from box 1 to box 2 as soon as box 1 holds a character. Boxes 2 and 3 use
		// the same pattern, so typing four digits walks the focus from box 1 to box 4. Clearing
		// the box with setText("") also calls this watcher, but the length check leaves focus
		// alone in that case.
		TextWatcher textwatcher1 = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					pinText2.requestFocus();
				}
			}
		};
		// Registering the watcher and then focusing box 1 means typing starts in the first box.
		pinText1.addTextChangedListener(textwatcher1);
		pinText1.requestFocus();

		TextWatcher textwatcher2 = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					pinText3.requestFocus();
				}
			}
		};
		pinText2.addTextChangedListener(textwatcher2);
		// A DEL press in box 2 moves focus back to box 1. The listener returns false, so the key
		// is not consumed and the EditText still handles the deletion normally. Box 1 has no key
		// listener because it has no box before it.
		pinText2.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_DEL == keyCode && !backspaceGuard) {
                    pinText1.requestFocus();
                    backspaceGuard = true;
				}else{
                    backspaceGuard = false;
                }
				return false;
			}
		});

		TextWatcher textwatcher3 = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					pinText4.requestFocus();
				}
			}
		};
		// Same backspace handling for box 3, which moves focus back to box 2 and shares the static
		// guard.
		pinText3.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_DEL == keyCode && !backspaceGuard) {
                    pinText2.requestFocus();
                    backspaceGuard = true;
				}else{
                    backspaceGuard = false;
                }
				return false;
			}
		});
		// Moves focus to box 4 when box 3 gets a character. Box 4 gets no auto-advance watcher; in
		// the verify flow it gets the checking watcher instead.
		pinText3.addTextChangedListener(textwatcher3);
		// Same backspace handling for box 4, which moves focus back to box 3.
		pinText4.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_DEL == keyCode && !backspaceGuard) {
                    pinText3.requestFocus();
                    backspaceGuard = true;
				}else{
                    backspaceGuard = false;
                }
				return false;
			}
		});

		// PIN panel: the password panel is hidden and the continue button is shown. The flags read
		// below decide which handlers the boxes and the button get.
		if (uiMode == 0) {
			passwordPanel.setVisibility(View.GONE);
			pincodePanel.setVisibility(View.VISIBLE);
			continueButton.setVisibility(View.VISIBLE);

			// Both verify flavours check the entered PIN against PASSCODE_OLD. They differ only in
			// the title, the stage, and whether a successful check removes the stored PIN.
			if ((this.getIntent().getExtras() != null) && (this.getIntent().getExtras().getBoolean("PASSCODE_VERIFY", false) || this.getIntent().getExtras()
							.getBoolean("PASSCODE_CHANGE_VERIFY", false))) {

				if (this.getIntent().getExtras().getBoolean("PASSCODE_VERIFY", false)) {
					passwordTitle.setText(R.string.enter_your_pin);
				} else if (this.getIntent().getExtras().getBoolean("PASSCODE_CHANGE_VERIFY", false)) {
					passwordTitle.setText(R.string.enter_your_curent_pin);
					// PASSCODE_CHANGE_VERIFY is not one of the stages that cancel and back report
					// as invalid, so leaving here finishes with no result set.
					stage = PasscodeStage.PASSCODE_CHANGE_VERIFY;
				}

				// Added to box 4 and not to the button, so the check runs automatically once a
				// fourth character is typed, with no need to press continue.
				TextWatcher textwatcher4 = new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Clearing the boxes after a wrong entry calls this watcher again with
						// empty text. This length check makes that call do nothing, so the
						// clearing does not start a second check.
						if (s.length() > 0) {
							String pinText = pinText1.getText().toString() + pinText2.getText().toString() + pinText3.getText().toString()
									+ pinText4.getText().toString();
                            // Opened for every non-empty change to box 4. The same editor is used
                            // to reset or increment the attempt counter and to remove the stored
                            // PIN.
                            SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
                            SharedPreferences.Editor editor = settings.edit();

							// On a match the result carries PASSCODE_VALID true and the entered
							// PIN. finish() only schedules the activity to close and does not
							// return from this method, so the counter reset and the optional
							// removal below still run and commit.
							if (pinText.equals(oldPasscode)) {
								Intent returnIntent = new Intent();
								returnIntent.putExtra("PASSCODE_VALID", true);
								returnIntent.putExtra("PASSCODE_ACTUAL_CODE", pinText);
								setResult(0xCAFE, returnIntent);
								finish();
								// A correct entry resets the wrong-attempt count to 0, so the
								// erase limit counts only consecutive failures.
								editor.putInt("edge_erase_atempts", 0);
								editor.commit();

                                // getExtras() is non-null here because the enclosing block already
                                // required it. In the change-verify flavour the stored PIN key is
                                // removed from the preference file after the check.
                                if (getIntent().getExtras().getBoolean("PASSCODE_CHANGE_VERIFY", false)) {
									editor.remove("edge_passcode");
									editor.commit();
								}
							} else {
								Toast validateToast = Toast.makeText(getApplication(),
										R.string.wrong_passcode_try_again_, Toast.LENGTH_LONG);
								validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								validateToast.show();

								// All four boxes are cleared and focus goes back to box 1, so the
								// user retypes the whole PIN.
								pinText1.setText("");
								pinText2.setText("");
								pinText3.setText("");
								pinText4.setText("");
                                pinText1.requestFocus();

                                // The count is stored in the preference file, so it survives
                                // restarts of the activity. It is shared with the password verify
                                // flow because that flow uses the same key and file.
                                int atempts = settings.getInt("edge_erase_atempts", 0) + 1;

                                editor.putInt("edge_erase_atempts", atempts);
                                editor.commit();

                                // The limit is read as a string under erase_data from the default
                                // shared preferences, with "0" when absent. Integer.parseInt
                                // throws NumberFormatException if that string is not a whole
                                // number.
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                String maxAtemptsStr = "0";
                                maxAtemptsStr = preferences.getString("erase_data", maxAtemptsStr);
                                int maxAtempts = Integer.parseInt(maxAtemptsStr);
                                // The check is an equality test, and 0 or below disables erasing.
                                // For example, with a limit of 5, attempts 1 to 4 only show the
                                // wrong-PIN toast, and the fifth wipes the data, resets the
                                // counter to 0 and closes the screen.
                                if((maxAtempts > 0) && (maxAtempts == atempts)){

                                    Toast validateEraseToast = Toast.makeText(getApplication(),
                                            R.string.max_incorrect_passcode_attempts_crossed_erasing_data_, Toast.LENGTH_LONG);
                                    validateEraseToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    validateEraseToast.show();
                                    // The wipe runs first, then the counter reset is committed,
                                    // then the activity finishes without setting a result.
                                    eraseAppData(getApplicationContext());
                                    editor.putInt("edge_erase_atempts", 0);
                                    editor.commit();
                                    finish();
                                }

							}
						}
					}
				};

				// Only the verify flavours attach this checking watcher to box 4.
				pinText4.addTextChangedListener(textwatcher4);
			}

			// Change flow on the PIN panel: check the current PIN, then collect and confirm a new
			// PIN, or a new password when switchMode is true. The continue button and the editor
			// action on box 4 run the same stage machine.
			if ((this.getIntent().getExtras() != null) && this.getIntent().getExtras().getBoolean("PASSCODE_CHANGE", false)) {
				passwordTitle.setText(R.string.enter_your_current_pin);
				// Never registered
				TextWatcher textwatcher5 = new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				};

				continueButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The boxes are read fresh on every press, so the value always matches
						// what is on screen at that moment.
						String pinText = pinText1.getText().toString() + pinText2.getText().toString()
								+ pinText3.getText().toString() + pinText4.getText().toString();

						// Correct current PIN with stage PASSCODE_VERIFYING moves on to new entry.
						// Without switchMode the boxes are cleared and the title asks for a new
						// PIN. With switchMode the screen switches to the password panel.
						if (pinText.equals(oldPasscode) && stage == PasscodeStage.PASSCODE_VERIFYING) {
							if (!switchMode) {
								stage = PasscodeStage.PASSCODE_NEW_ENTERING;
								passwordTitle.setText(R.string.enter_new_pin);
								pinText1.setText("");
								pinText2.setText("");
								pinText3.setText("");
								pinText4.setText("");
								pinText1.requestFocus();
							} else {

								pincodePanel.setVisibility(View.GONE);
								passwordPanel.setVisibility(View.VISIBLE);
								continueButton.setVisibility(View.GONE);

								passwordTitle.setText(R.string.enter_new_password);
								stage = PasscodeStage.PASSCODE_NEW_ENTERING;
								// Hides the keyboard while the panels swap. The Runnable posted
								// below shows it again once this click has finished.
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

								// Handles the new-password steps for the PIN-to-password switch.
								// The PASSCODE_NEW_VERIFYING check comes before the
								// PASSCODE_NEW_ENTERING check, so one action never runs both. The
								// first action stores the entry and advances the stage, and the
								// next action compares against it. Reversed, the first action
								// would advance the stage and then compare the just-cleared field.
								passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									@Override
									public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                        String newString = passwordText.getText().toString().trim();
                                        // Trimmed length must be at least 5. For example, "abcd"
                                        // is rejected while "abcde" passes. The untrimmed text is
                                        // what gets compared and saved. Returning true consumes
                                        // the IME action so the field keeps focus.
                                        if(newString.length() <=4){
                                            showMinLengthToast();
                                            return true;
                                        }else{
                                            if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {
                                                String pwdStr = passwordText.getText().toString();
                                                // oldPassword here holds the first new entry stored
                                                // by the PASSCODE_NEW_ENTERING step below, not the
                                                // PASSWORD_OLD extra.
                                                if (pwdStr.equals(oldPassword)) {
                                                    Toast validateToast = Toast.makeText(getApplication(),
                                                            R.string.new_password_set, Toast.LENGTH_LONG);
                                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                                    validateToast.show();

                                                    SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
                                                    SharedPreferences.Editor editor = settings.edit();
                                                    // Saving a password removes the stored PIN in the
                                                    // same commit, so the file never keeps both.
                                                    editor.putString("edge_password", pwdStr);
                                                    editor.remove("edge_passcode");
                                                    editor.commit();

                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("PASSCODE_VALID", true);
                                                    returnIntent.putExtra("PASSCODE_ACTUAL_CODE", pwdStr);
                                                    setResult(0xCAFE, returnIntent);
                                                    finish();
                                                } else {
                                                    Toast validateToast = Toast.makeText(getApplication(),
                                                            R.string.new_password_and_re_entered_do_not_match, Toast.LENGTH_LONG);
                                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                                    validateToast.show();

                                                    // On a mismatch the first entry in oldPassword is
                                                    // kept, so only the confirmation has to be typed
                                                    // again.
                                                    stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                                    passwordTitle.setText(R.string.re_enter_new_password);
                                                    passwordText.setText("");
                                                    passwordText.requestFocus();
                                                }
                                            }

                                            if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
                                                stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                                // Stores the first entry of the new password. The
                                                // field is then cleared to receive the confirmation.
                                                oldPassword = passwordText.getText().toString();
                                                passwordTitle.setText(R.string.re_enter_new_password);
                                                passwordText.setText("");
                                                passwordText.requestFocus();
                                            }
                                        }

										// Returning false leaves the IME action unconsumed, so the
										// editor's default action handling also runs.
										return false;
									}
								});
								// The shared tail of onClick runs after this branch and moves
								// focus to box 1. Because the posted Runnable runs only after
								// onClick returns, it then moves focus to the now-visible password
								// field and shows the keyboard.
								Handler refresh = new Handler(Looper.getMainLooper());
								refresh.post(new Runnable() {
									public void run() {
										passwordText.requestFocus();
										passwordText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
										getWindow().setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

									}
								});
							}

						} else if (!pinText.equals(oldPasscode) && stage == PasscodeStage.PASSCODE_VERIFYING) {
							Toast validateToast = Toast.makeText(getApplication(),
									R.string.wrong_passcode_try_again_, Toast.LENGTH_LONG);
							validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							validateToast.show();

							pinText1.setText("");
							pinText2.setText("");
							pinText3.setText("");
							pinText4.setText("");
							pinText1.requestFocus();
						} else if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
							newPasscode = pinText1.getText().toString() + pinText2.getText().toString()
									+ pinText3.getText().toString() + pinText4.getText().toString();
							// Trimming removes only leading and trailing whitespace. The return
							// skips the shared tail, so focus stays where it was.
							if (newPasscode.trim().length() != 4) {
								showInvalidPinToast();
								return;
							}

							stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
							passwordTitle.setText(R.string.re_enter_new_pin);
							pinText1.setText("");
							pinText2.setText("");
							pinText3.setText("");
							pinText4.setText("");
							pinText1.requestFocus();
						} else if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {
							stage = PasscodeStage.PASSCODE_NEW_ENTERED;
							confirmedPasscode = pinText1.getText().toString() + pinText2.getText().toString()
									+ pinText3.getText().toString() + pinText4.getText().toString();

							if (newPasscode.equals(confirmedPasscode)) {
								Toast validateToast = Toast.makeText(getApplication(),
										R.string.new_passcode_set, Toast.LENGTH_LONG);
								validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								validateToast.show();

								Intent returnIntent = new Intent();
								returnIntent.putExtra("PASSCODE_VALID", true);
								returnIntent.putExtra("PASSCODE_ACTUAL_CODE", confirmedPasscode);
								// The result is set before the write and finish() comes after the
								// commit, so the caller receives the new PIN in
								// PASSCODE_ACTUAL_CODE.
								setResult(0xCAFE, returnIntent);

								SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
								SharedPreferences.Editor editor = settings.edit();
								// Saving a PIN removes any stored password in the same commit.
								editor.putString("edge_passcode", newPasscode);
								editor.remove("edge_password");
								editor.commit();
								finish();
							} else {
								Toast validateToast = Toast.makeText(getApplication(),
										R.string.new_passcode_and_re_entered_do_not_match,
										Toast.LENGTH_LONG);
								validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								validateToast.show();

								// On a mismatch newPasscode is kept, so only the confirmation has
								// to be typed again.
								stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
								passwordTitle.setText(R.string.re_enter_new_pin);
								pinText1.setText("");
								pinText2.setText("");
								pinText3.setText("");
								pinText4.setText("");
								pinText1.requestFocus();
							}
						}
						// Shared tail for every branch that does not return early: focus goes back
						// to box 1 and the keyboard is requested again.
						pinText1.requestFocus();
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					}
				});

				// Pressing the keyboard action on box 4 runs the same stage machine as the
				// continue button. It returns true on every path, so the action is always
				// consumed.
				pinText4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						String pinText = pinText1.getText().toString() + pinText2.getText().toString()
								+ pinText3.getText().toString() + pinText4.getText().toString();

						if (pinText.equals(oldPasscode) && stage == PasscodeStage.PASSCODE_VERIFYING) {
							// Same steps as the button. Here the switch branch returns early, so
							// the shared tail that would move focus to box 1 is skipped. That is
							// why focus moves to the password field directly, with no posted
							// Runnable.
							if (!switchMode) {
								stage = PasscodeStage.PASSCODE_NEW_ENTERING;
								passwordTitle.setText(R.string.enter_new_pin);
								pinText1.setText("");
								pinText2.setText("");
								pinText3.setText("");
								pinText4.setText("");
								pinText1.requestFocus();
							} else {

								pincodePanel.setVisibility(View.GONE);
								passwordPanel.setVisibility(View.VISIBLE);
								continueButton.setVisibility(View.GONE);

								passwordTitle.setText(R.string.enter_new_password);
								stage = PasscodeStage.PASSCODE_NEW_ENTERING;

								// Same two-step new-password listener as the continue-button path.
								// The first action stores the entry in oldPassword, and the second
								// must match it before it is saved and returned.
								passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									@Override
									public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                        String newString = passwordText.getText().toString().trim();
                                        if(newString.length() <=4){
                                            showMinLengthToast();
                                            return true;
                                        }else{
                                            if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {
                                                String pwdStr = passwordText.getText().toString();
                                                if (pwdStr.equals(oldPassword)) {
                                                    Toast validateToast = Toast.makeText(getApplication(),
                                                            R.string.new_password_set, Toast.LENGTH_LONG);
                                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                                    validateToast.show();

                                                    SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
                                                    SharedPreferences.Editor editor = settings.edit();
                                                    editor.putString("edge_password", pwdStr);
                                                    editor.remove("edge_passcode");
                                                    editor.commit();

                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("PASSCODE_VALID", true);
                                                    returnIntent.putExtra("PASSCODE_ACTUAL_CODE", pwdStr);
                                                    setResult(0xCAFE, returnIntent);
                                                    finish();
                                                } else {
                                                    Toast validateToast = Toast.makeText(getApplication(),
                                                            R.string.new_password_and_re_entered_do_not_match, Toast.LENGTH_LONG);
                                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                                    validateToast.show();

                                                    stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                                    passwordTitle.setText(R.string.re_enter_new_password);
                                                    passwordText.setText("");
                                                    passwordText.requestFocus();
                                                }
                                            }

                                            if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
                                                stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                                oldPassword = passwordText.getText().toString();
                                                passwordTitle.setText(R.string.re_enter_new_password);
                                                passwordText.setText("");
                                                passwordText.requestFocus();
                                            }
                                        }

										return false;
									}
								});

                                passwordText.requestFocus();
                                passwordText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                // The early return skips the PIN-box focus tail below, so the
                                // password field keeps focus.
                                return true;
							}
						} else if (!pinText.equals(oldPasscode) && stage == PasscodeStage.PASSCODE_VERIFYING) {
							Toast validateToast = Toast.makeText(getApplication(),
									R.string.wrong_passcode_try_again_, Toast.LENGTH_LONG);
							validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							validateToast.show();

							pinText1.setText("");
							pinText2.setText("");
							pinText3.setText("");
							pinText4.setText("");
                            pinText1.requestFocus();
						} else if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
							newPasscode = pinText1.getText().toString() + pinText2.getText().toString()
									+ pinText3.getText().toString() + pinText4.getText().toString();
							if (newPasscode.trim().length() != 4) {
								showInvalidPinToast();
								// Consumes the action and leaves the stage unchanged when the new
								// PIN is not four characters.
								return true;
							}

							stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
							passwordTitle.setText(R.string.re_enter_new_pin);
							pinText1.setText("");
							pinText2.setText("");
							pinText3.setText("");
							pinText4.setText("");
							pinText1.requestFocus();
						} else if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {
							// The stage is set to PASSCODE_NEW_ENTERED before the comparison. A
							// mismatch sets it back to PASSCODE_NEW_VERIFYING.
							stage = PasscodeStage.PASSCODE_NEW_ENTERED;
							confirmedPasscode = pinText1.getText().toString() + pinText2.getText().toString()
									+ pinText3.getText().toString() + pinText4.getText().toString();

							if (newPasscode.equals(confirmedPasscode)) {
								Toast validateToast = Toast.makeText(getApplication(),
										R.string.new_passcode_set, Toast.LENGTH_LONG);
								validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								validateToast.show();

								Intent returnIntent = new Intent();
								returnIntent.putExtra("PASSCODE_VALID", true);
								returnIntent.putExtra("PASSCODE_ACTUAL_CODE", confirmedPasscode);
								setResult(0xCAFE, returnIntent);

								SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("edge_passcode", newPasscode);
								editor.remove("edge_password");
								editor.commit();
								finish();
							} else {
								Toast validateToast = Toast.makeText(getApplication(),
										R.string.new_passcode_and_re_entered_do_not_match,
										Toast.LENGTH_LONG);
								validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								validateToast.show();

								stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
								passwordTitle.setText(R.string.re_enter_new_pin);
								pinText1.setText("");
								pinText2.setText("");
								pinText3.setText("");
								pinText4.setText("");
								pinText1.requestFocus();
							}

						}
                        // Shared tail: focus returns to box 1 and the keyboard is kept visible.
                        pinText1.requestFocus();
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						return true;
					}
				});
			}

			// Setup flow on the PIN panel: no current-PIN check. The stage starts at
			// PASSCODE_NEW_ENTERING, which also makes cancel and back report PASSCODE_VALID false.
			if ((this.getIntent().getExtras() != null) && this.getIntent().getExtras().getBoolean("PASSCODE_SETUP", false)) {
				passwordTitle.setText(R.string.enter_new_pin);

				stage = PasscodeStage.PASSCODE_NEW_ENTERING;

				// Never registered
				TextWatcher textwatcher6 = new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				};

				continueButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same enter-then-confirm steps as the change flow. A too-short first
						// entry shows a toast but does not return early, so the shared tail below
						// still runs.
						if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
							newPasscode = pinText1.getText().toString() + pinText2.getText().toString()
									+ pinText3.getText().toString() + pinText4.getText().toString();

                            if(newPasscode.trim().length() != 4){
                                showInvalidPinToast();
                            }else{
                                stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                passwordTitle.setText(R.string.re_enter_new_pin);
                                pinText1.setText("");
                                pinText2.setText("");
                                pinText3.setText("");
                                pinText4.setText("");
                                pinText1.requestFocus();
                            }

						} else if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {
							stage = PasscodeStage.PASSCODE_NEW_ENTERED;
							confirmedPasscode = pinText1.getText().toString() + pinText2.getText().toString()
									+ pinText3.getText().toString() + pinText4.getText().toString();

							// Here the file is committed before the result is set. In both orders
							// the two steps finish before finish() is called.
							if (newPasscode.equals(confirmedPasscode)) {
								Toast validateToast = Toast.makeText(getApplication(),
										R.string.new_passcode_set, Toast.LENGTH_LONG);
								validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								validateToast.show();

								SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("edge_passcode", newPasscode);
								editor.remove("edge_password");
								editor.commit();

								Intent returnIntent = new Intent();
								returnIntent.putExtra("PASSCODE_VALID", true);
								returnIntent.putExtra("PASSCODE_ACTUAL_CODE", confirmedPasscode);
								setResult(0xCAFE, returnIntent);

								finish();
							} else {
								Toast validateToast = Toast.makeText(getApplication(),
										R.string.new_passcode_and_re_entered_do_not_match,
										Toast.LENGTH_LONG);
								validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								validateToast.show();

								// On a mismatch the first entry is kept and only the confirmation
								// is requested again.
								stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
								passwordTitle.setText(R.string.re_enter_new_pin);
								pinText1.setText("");
								pinText2.setText("");
								pinText3.setText("");
								pinText4.setText("");
								pinText1.requestFocus();
							}
						}
                        pinText1.requestFocus();
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					}
				});

				// Editor action on box 4 for the setup flow. It mirrors the continue button and
				// consumes the action.
				pinText4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
							newPasscode = pinText1.getText().toString() + pinText2.getText().toString()
									+ pinText3.getText().toString() + pinText4.getText().toString();
							if (newPasscode.trim().length() != 4) {
								showInvalidPinToast();
								return true;
							}

							stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
							passwordTitle.setText(R.string.re_enter_new_pin);
							pinText1.setText("");
							pinText2.setText("");
							pinText3.setText("");
							pinText4.setText("");
							pinText1.requestFocus();
						} else if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {
							stage = PasscodeStage.PASSCODE_NEW_ENTERED;
							confirmedPasscode = pinText1.getText().toString() + pinText2.getText().toString()
									+ pinText3.getText().toString() + pinText4.getText().toString();

							if (newPasscode.equals(confirmedPasscode)) {
								Toast validateToast = Toast.makeText(getApplication(),
										R.string.new_passcode_set, Toast.LENGTH_LONG);
								validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								validateToast.show();

								SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("edge_passcode", newPasscode);
								editor.remove("edge_password");
								editor.commit();

								Intent returnIntent = new Intent();
								returnIntent.putExtra("PASSCODE_VALID", true);
								returnIntent.putExtra("PASSCODE_ACTUAL_CODE", confirmedPasscode);
								setResult(0xCAFE, returnIntent);

								finish();
							} else {
								Toast validateToast = Toast.makeText(getApplication(),
										R.string.new_passcode_and_re_entered_do_not_match,
										Toast.LENGTH_LONG);
								validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								validateToast.show();

								stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
								passwordTitle.setText(R.string.re_enter_new_pin);
								pinText1.setText("");
								pinText2.setText("");
								pinText3.setText("");
								pinText4.setText("");
								pinText1.requestFocus();
							}
						}
                        pinText1.requestFocus();
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						return true;
					}
				});
			}
		} else {
			// Password panel: the PIN boxes and the continue button are hidden. All input then
			// arrives through editor actions on passwordText.
			pincodePanel.setVisibility(View.GONE);
			passwordPanel.setVisibility(View.VISIBLE);
			continueButton.setVisibility(View.GONE);

			// Both verify flavours compare the typed text with PASSWORD_OLD. The change flavour
			// also removes the stored password after a match.
			if ((this.getIntent().getExtras() != null) && (this.getIntent().getExtras().getBoolean("PASSCODE_VERIFY", false) || this.getIntent().getExtras()
							.getBoolean("PASSCODE_CHANGE_VERIFY", false))) {

				if (this.getIntent().getExtras().getBoolean("PASSCODE_VERIFY", false)) {
					passwordTitle.setText(R.string.enter_your_password);
				} else if (this.getIntent().getExtras().getBoolean("PASSCODE_CHANGE_VERIFY", false)) {
					passwordTitle.setText(R.string.enter_your_curent_password);
					stage = PasscodeStage.PASSCODE_CHANGE_VERIFY;
				}

				passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The minimum-length check runs before the comparison. Input of four or
                        // fewer trimmed characters therefore shows the length toast and is not
                        // counted as a wrong attempt.
                        String newString = passwordText.getText().toString().trim();
                        if(newString.length() <=4){
                            showMinLengthToast();
                            return true;
                        }else{
                            String pwdStr = passwordText.getText().toString();
                            SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
                            SharedPreferences.Editor editor = settings.edit();

                            // The comparison uses the untrimmed text. On a match, finish() is
                            // scheduled and the counter reset and optional removal below still
                            // commit.
                            if (pwdStr.equals(oldPassword)) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("PASSCODE_VALID", true);
                                returnIntent.putExtra("PASSCODE_ACTUAL_CODE", pwdStr);
                                setResult(0xCAFE, returnIntent);
                                finish();
                                editor.putInt("edge_erase_atempts", 0);
                                editor.commit();

                                if (getIntent().getExtras().getBoolean("PASSCODE_CHANGE_VERIFY", false)) {
                                    editor.remove("edge_password");
                                    editor.commit();
                                }
                            } else {
                                Toast validateToast = Toast.makeText(getApplication(),
                                        R.string.wrong_password_try_again_, Toast.LENGTH_LONG);
                                validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                validateToast.show();

                                passwordText.setText("");
                                passwordText.requestFocus();

                                // Uses the same counter key and file as the PIN verify flow, so
                                // wrong PINs and wrong passwords add to one count.
                                int atempts = settings.getInt("edge_erase_atempts", 0) + 1;

                                editor.putInt("edge_erase_atempts", atempts);
                                editor.commit();

                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                String maxAtemptsStr = "0";
                                maxAtemptsStr = preferences.getString("erase_data", maxAtemptsStr);
                                int maxAtempts = Integer.parseInt(maxAtemptsStr);
                                // The erase rule matches the PIN flow. With erase_data "3", the
                                // third consecutive wrong password wipes the data and resets the
                                // counter to 0.
                                if ((maxAtempts > 0) && (maxAtempts == atempts)) {
                                    Toast validateEraseToast = Toast.makeText(getApplication(),
                                            R.string.max_incorrect_password_attempts_crossed_erasing_data_, Toast.LENGTH_LONG);
                                    validateEraseToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    validateEraseToast.show();
                                    eraseAppData(getApplicationContext());
                                    editor.putInt("edge_erase_atempts", 0);
                                    editor.commit();
                                    finish();
                                }
                            }
                        }
						return false;
					}
				});

				// DONE is the keyboard action for the single verify step.
				passwordText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}

			// Change flow on the password panel: check the current password, then either switch to
			// PIN entry when switchMode is true or collect and confirm a new password.
			if ((this.getIntent().getExtras() != null) && this.getIntent().getExtras().getBoolean("PASSCODE_CHANGE", false)) {
				passwordTitle.setText(R.string.enter_old_password);
				passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        String newString = passwordText.getText().toString().trim();
                        if(newString.length() <=4){
                            showMinLengthToast();
                            return true;
                        }else{
                            String pwdStr = passwordText.getText().toString();
							// Only a matching current password with stage PASSCODE_VERIFYING
							// enters this branch. The later branches handle the new-entry stages.
							if (pwdStr.equals(oldPassword) && stage == PasscodeStage.PASSCODE_VERIFYING) {
                                if (!passwordText.getText().toString().equals(oldPassword)) {
                                    Toast validateToast = Toast.makeText(getApplication(), R.string.incorrect_password,
                                            Toast.LENGTH_LONG);
                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    validateToast.show();
                                    passwordText.setText("");
                                    passwordText.setImeOptions(EditorInfo.IME_ACTION_NONE);
                                    passwordText.requestFocus();

                                } else if (switchMode) {
                                    pincodePanel.setVisibility(View.VISIBLE);
                                    passwordPanel.setVisibility(View.GONE);
                                    continueButton.setVisibility(View.VISIBLE);

                                    passwordTitle.setText(R.string.enter_new_pin);
                                    stage = PasscodeStage.PASSCODE_NEW_ENTERING;

                                    // Never registered
                                    TextWatcher textwatcher7 = new TextWatcher() {

                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                        }
                                    };

                                    continueButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
                                                newPasscode = pinText1.getText().toString() + pinText2.getText().toString()
                                                        + pinText3.getText().toString() + pinText4.getText().toString();

                                                // A too-short first entry shows a toast and leaves
                                                // the stage at PASSCODE_NEW_ENTERING.
                                                if (newPasscode.trim().length() != 4) {
                                                    showInvalidPinToast();
                                                } else {
                                                    stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                                    passwordTitle.setText(R.string.re_enter_new_pin);
                                                    pinText1.setText("");
                                                    pinText2.setText("");
                                                    pinText3.setText("");
                                                    pinText4.setText("");
                                                    pinText1.requestFocus();
                                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                                }

                                            } else if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {
                                                stage = PasscodeStage.PASSCODE_NEW_ENTERED;
                                                confirmedPasscode = pinText1.getText().toString() + pinText2.getText().toString()
                                                        + pinText3.getText().toString() + pinText4.getText().toString();

                                                // On a match the new PIN is saved and the stored
                                                // password is removed, then the PIN is returned and
                                                // the activity finishes.
                                                if (newPasscode.equals(confirmedPasscode)) {
                                                    Toast validateToast = Toast.makeText(getApplication(),
                                                            R.string.new_passcode_set, Toast.LENGTH_LONG);
                                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                                    validateToast.show();

                                                    SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
                                                    SharedPreferences.Editor editor = settings.edit();
                                                    editor.putString("edge_passcode", newPasscode);
                                                    editor.remove("edge_password");
                                                    editor.commit();

                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("PASSCODE_VALID", true);
                                                    returnIntent.putExtra("PASSCODE_ACTUAL_CODE", confirmedPasscode);
                                                    setResult(0xCAFE, returnIntent);

                                                    finish();
                                                } else {
                                                    Toast validateToast = Toast.makeText(getApplication(),
                                                            R.string.new_passcode_and_re_entered_do_not_match,
                                                            Toast.LENGTH_LONG);
                                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                                    validateToast.show();

                                                    stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                                    passwordTitle.setText(R.string.re_enter_new_pin);
                                                    pinText1.setText("");
                                                    pinText2.setText("");
                                                    pinText3.setText("");
                                                    pinText4.setText("");
                                                    pinText1.requestFocus();
                                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                                }
                                            }
                                        }
                                    });

                                    // Box-4 action for the password-to-PIN switch, with the same
                                    // enter-then-confirm steps as the continue button above.
                                    pinText4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                            if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
                                                newPasscode = pinText1.getText().toString() + pinText2.getText().toString()
                                                        + pinText3.getText().toString() + pinText4.getText().toString();
                                                if (newPasscode.trim().length() != 4) {
                                                    showInvalidPinToast();
                                                    return true;
                                                }

                                                stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                                passwordTitle.setText(R.string.re_enter_new_pin);
                                                pinText1.setText("");
                                                pinText2.setText("");
                                                pinText3.setText("");
                                                pinText4.setText("");
                                                pinText1.requestFocus();
                                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                                return true;
                                            } else if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {
                                                stage = PasscodeStage.PASSCODE_NEW_ENTERED;
                                                confirmedPasscode = pinText1.getText().toString() + pinText2.getText().toString()
                                                        + pinText3.getText().toString() + pinText4.getText().toString();

                                                if (newPasscode.equals(confirmedPasscode)) {
                                                    Toast validateToast = Toast.makeText(getApplication(),
                                                            R.string.new_passcode_set, Toast.LENGTH_LONG);
                                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                                    validateToast.show();

                                                    SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
                                                    SharedPreferences.Editor editor = settings.edit();
                                                    editor.putString("edge_passcode", newPasscode);
                                                    editor.remove("edge_password");
                                                    editor.commit();

                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("PASSCODE_VALID", true);
                                                    returnIntent.putExtra("PASSCODE_ACTUAL_CODE", confirmedPasscode);
                                                    setResult(0xCAFE, returnIntent);

                                                    finish();
                                                } else {
                                                    Toast validateToast = Toast.makeText(getApplication(),
                                                            R.string.new_passcode_and_re_entered_do_not_match,
                                                            Toast.LENGTH_LONG);
                                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                                    validateToast.show();

                                                    stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                                    passwordTitle.setText(R.string.re_enter_new_pin);
                                                    pinText1.setText("");
                                                    pinText2.setText("");
                                                    pinText3.setText("");
                                                    pinText4.setText("");
                                                    pinText1.requestFocus();
                                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                                }
                                            }
                                            return false;
                                        }
                                    });
                                    pinText1.requestFocus();
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    return true;
                                } else {
                                    oldPassword = "";
                                    passwordTitle.setText(R.string.enter_new_password);
                                    passwordText.setText("");
                                    passwordText.requestFocus();

                                    if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
                                        stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                        oldPassword = passwordText.getText().toString();
                                        passwordTitle.setText(R.string.re_enter_new_password);
                                        passwordText.setText("");
                                        passwordText.requestFocus();
                                    }

                                    if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {

                                        String pwdStr2 = passwordText.getText().toString();
                                        if (pwdStr2.equals(oldPassword)) {
                                            Toast validateToast = Toast.makeText(getApplication(),
                                                    R.string.new_password_set, Toast.LENGTH_LONG);
                                            validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                            validateToast.show();

                                            SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putString("edge_password", pwdStr2);
                                            editor.remove("edge_passcode");
                                            editor.commit();

                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("PASSCODE_VALID", true);
                                            returnIntent.putExtra("PASSCODE_ACTUAL_CODE", pwdStr2);
                                            setResult(0xCAFE, returnIntent);
                                            finish();
                                        } else {
                                            Toast validateToast = Toast.makeText(getApplication(),
                                                    R.string.new_password_and_re_entered_do_not_match, Toast.LENGTH_LONG);
                                            validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                            validateToast.show();

                                            stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                            passwordTitle.setText(R.string.re_enter_new_password);
                                            passwordText.setText("");
                                            passwordText.requestFocus();
                                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                        }
                                    }
                                    stage = PasscodeStage.PASSCODE_NEW_ENTERING;
                                }
                            } else if (!pwdStr.equals(oldPassword) && stage == PasscodeStage.PASSCODE_VERIFYING) {
                                Toast validateToast = Toast.makeText(getApplication(),
                                        R.string.wrong_password_try_again_, Toast.LENGTH_LONG);
                                validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                validateToast.show();

                                passwordText.setText("");
                                passwordText.requestFocus();
                            } else if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
                                stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                oldPassword = passwordText.getText().toString();
                                passwordTitle.setText(R.string.re_enter_new_password);
                                passwordText.setText("");
                                passwordText.requestFocus();
                            } else if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {

                                String pwdStr2 = passwordText.getText().toString();
                                if (pwdStr2.equals(oldPassword)) {
                                    Toast validateToast = Toast.makeText(getApplication(),
                                            R.string.new_password_set, Toast.LENGTH_LONG);
                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    validateToast.show();

                                    SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("edge_password", pwdStr2);
                                    editor.remove("edge_passcode");
                                    editor.commit();

                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("PASSCODE_VALID", true);
                                    returnIntent.putExtra("PASSCODE_ACTUAL_CODE", pwdStr2);
                                    setResult(0xCAFE, returnIntent);
                                    finish();
                                } else {
                                    Toast validateToast = Toast.makeText(getApplication(),
                                            R.string.new_password_and_re_entered_do_not_match, Toast.LENGTH_LONG);
                                    validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    validateToast.show();

                                    stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
                                    passwordTitle.setText(R.string.re_enter_new_password);
                                    passwordText.setText("");
                                    passwordText.requestFocus();
                                }
                            }
						}
						return false;
					}
				});

				// NEXT is used as the keyboard action because the change flow takes several
				// entries in this one field.
				passwordText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			}

			// Setup flow on the password panel: no current-password check. Starting at
			// PASSCODE_NEW_ENTERING makes the first valid action store the entry and the second
			// one confirm it.
			if ((this.getIntent().getExtras() != null) && this.getIntent().getExtras().getBoolean("PASSCODE_SETUP", false)) {
				passwordTitle.setText(R.string.enter_new_password);
				stage = PasscodeStage.PASSCODE_NEW_ENTERING;
				passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        String newString = passwordText.getText().toString().trim();
                        if(newString.length() <=4){
                            showMinLengthToast();
                            return true;
                        }else{
							// Checked before the PASSCODE_NEW_ENTERING block so that one action
							// never both stores and confirms. For example, typing "secret1" stores
							// it, and typing "secret1" again saves it.
							if (stage == PasscodeStage.PASSCODE_NEW_VERIFYING) {
								String pwdStr = passwordText.getText().toString();
								if (pwdStr.equals(oldPassword)) {
									Toast validateToast = Toast.makeText(getApplication(), R.string.new_password_set,
											Toast.LENGTH_LONG);
									validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
									validateToast.show();

									SharedPreferences settings = getSharedPreferences(prefFile, prefMode);
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("edge_password", pwdStr);
									editor.remove("edge_passcode");
									editor.commit();

									Intent returnIntent = new Intent();
									returnIntent.putExtra("PASSCODE_VALID", true);
									returnIntent.putExtra("PASSCODE_ACTUAL_CODE", pwdStr);
									setResult(0xCAFE, returnIntent);
									finish();
								} else {
									Toast validateToast = Toast.makeText(getApplication(),
											R.string.new_password_and_re_entered_do_not_match, Toast.LENGTH_LONG);
									validateToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
									validateToast.show();

									stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
									passwordTitle.setText(R.string.re_enter_new_password);
									passwordText.setText("");
									passwordText.requestFocus();
								}
							}

							// The first entry is kept in oldPassword as the value the confirmation
							// must match.
							if (stage == PasscodeStage.PASSCODE_NEW_ENTERING) {
								stage = PasscodeStage.PASSCODE_NEW_VERIFYING;
								oldPassword = passwordText.getText().toString();
								passwordTitle.setText(R.string.re_enter_new_password);
								passwordText.setText("");
								passwordText.requestFocus();
							}
						}
						return false;

					}
				});

				passwordText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			}
		}

		// Resizes the layout around the keyboard and asks for it to be shown when the screen
		// opens, for whichever panel is visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Back is handled on key-up with the same result rule as the cancel button. The method returns
	 * false for every key and does not call the superclass.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (stage == PasscodeStage.PASSCODE_NEW_ENTERING || stage == PasscodeStage.PASSCODE_NEW_VERIFYING
					|| stage == PasscodeStage.PASSCODE_OLD_VERIFIED) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("PASSCODE_VALID", false);
				setResult(0xCAFE, returnIntent);
			}
			finish();
		}
		return false;
	}
}

/*
 * Runs the account screens of the app: login, a two-step registration, signing up a friend, an
 * owner-change request with front and back vehicle photos, and viewing and editing a profile. Each
 * screen is built by one of the double-underscore methods, and screens open one another through
 * triggerAction with the matching action name and its arguments. The first registration step
 * passes its server result to the second step, which reads the vehicle and identity values back
 * out of it. The edit fields are shared by several screens, and each screen looks them up again
 * from its own layout. The photo paths are set in onActivityResult, then shown as check or cross
 * icons in onResume and checked again before the owner-change request is sent.
 */
package com.pellaria.chrysler.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.PleaseWait;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.camera.CameraActivity;
import com.pellaria.chrysler.start.InstructionsActivity;
import com.pellaria.chrysler.start.StartActivity;
import com.pellaria.chrysler.views.EditField;
import com.pellaria.chrysler.views.SpinnerAndEdit;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.view.DalmeriaPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class AccountActivity extends AppActivity {

	static final int DATE_DIALOG_ID = 999;

	/**
	 * Passed as the isMyProfile argument when the Profile screen is opened; true picks the
	 * own-profile title and false the friend title.
	 */
	public static Boolean ACCOUNT_MY = true;
	public static Boolean ACCOUNT_FRIEND = false;

	/**
	 * Used only by the Login screen; loginAction reads their text after validation passes.
	 */
	EditText editEmail;
	EditText editPassword;
	/**
	 * Reassigned by RegistrationComplete, SubscribeAFriend and RequestVin from each screen's own
	 * layout, so they only point at views of the screen set up last.
	 */
	private EditField mEditNombres;
	private EditField mEditApellidos;
	private EditField mEditCorreo;
	private SpinnerAndEdit mPair;
	private EditField mPlateNumber;
	private EditField mVinNumber;

	private TextView mBtnValidar;

	/**
	 * File paths of the two photos returned by CameraActivity; they stay empty until a capture
	 * returns a path, and RequestVin refuses to send unless both files exist.
	 */
	private String mPathFront = "";
	private String mPathBack = "";

	private EditText mName;
	private EditText mNumber;
	private EditText mEmail;
	private EditText mPolice;
	private EditText mNit;

	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;

	private DatePicker mDatePicker;
	private View mCurrentDateView;
	/**
	 * A date view whose text equals this slash counts as a date not yet picked, and the save
	 * button refuses to submit while any alert still shows it.
	 */
	private static final String mEmpty = "/";

	/**
	 * Set only by captureActions, so they stay null on every screen except RequestVin and onResume
	 * then skips the icon update.
	 */
	TextView mButtonBack;
	TextView mButtonFront;

	@Override
	public void onResume() {
		super.onResume();

		// if not vin request, show footer
		if (!getAction().equals("RequestVin")) {
			showView(R.id.footer_container);
		}

		// Shows a check icon at the right of each photo button once its path is non-empty, and a
		// cross otherwise.
		if (mButtonFront != null) {

			if (mPathFront != null && !mPathFront.equals("")) {
				mButtonFront.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.input_ic_check, 0);
			} else {
				mButtonFront.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.input_ic_cross, 0);
			}
		}
		if (mButtonBack != null) {

			if (mPathBack != null && !mPathBack.equals("")) {

				mButtonBack.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.input_ic_check, 0);
			} else {

				mButtonBack.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.input_ic_cross, 0);
			}
		}

	}

	/**
	 * Opens the user's own profile for the given vehicle id.
	 */
	public void __Profile(Integer vehicle_id) {
		__Profile(true, vehicle_id);
	}

	/**
	 * Uses vehicle id 0 when no id is given.
	 */
	public void __Profile(Boolean isMyProfile) {
		__Profile(isMyProfile, 0);
	}

	/**
	 * Passes the own-or-friend flag and the id to the profile fragment, which fills the screen,
	 * and adds the menu button to the header.
	 */
	public void __Profile(Boolean isMyProfile, Integer id) {
		setContentView(isMyProfile ? R.string.PERFIL
				: R.string.AMIGO_CHRYSLER, R.layout.account__profile);
		getFragmentLayout(R.id.frag_profile).setData(isMyProfile, id);
		HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_MENU,
				getMenuListener()));
	}

	public void __Login() {
		// The instructions screen opens unless the stored flag is true; nothing in this class sets
		// that flag.
		if (!SharedStorage.getBoolean(this, "prelogin_screen_shown", false)) {
			triggerAction(InstructionsActivity.class, "Prelogin");
		}

		// Pressing back on this screen asks for confirmation before the app exits.
		requestExitConfirmation(R.string.back_for_exit);
		layout = null;
		setContentView(R.layout.account__login);
		// The first underlined link opens the web portal for sign-up, and the second opens the
		// same portal with a query parameter added.
		handleLinkText(R.id.txt_link_to_,
				R.string.no_estas_reqistrado_ingresa_aqui__underline_part,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						triggerIntent("http://www.portal.example");
					}
				});

		handleLinkText(R.id.txt_secound_lick,
				R.string.si_no_recuedas__underline_part,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						triggerIntent("http://www.portal.example/?recordar=1");
					}
				});
		editEmail = (EditText) findViewById(R.id.edit_email);
		editPassword = (EditText) findViewById(R.id.edit_password);
		// Fields registered here are checked later by validatePreparedInputFields in loginAction,
		// each against its list of rules and messages.
		prepareField(editEmail, true, new Rule[] {
				new Rule(1, getString(R.string.email_empty)),
				new Rule(2, getString(R.string.email_not_valid)) });
		prepareField(editPassword, false,
				new Rule[] { new Rule(1,
						getString(R.string.password_empty)) });
		// Lets the keyboard's Go key submit the same login as the button; returning false for
		// other actions leaves them to the default handling.
		editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					loginAction();
					handled = true;
				}
				return handled;
			}
		});

		View.OnClickListener loginListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginAction();
			}
		};

		onClick(R.id.btn_entrat, loginListener);

	}

	/**
	 * Only starts the network call when every prepared field passes. PleaseWait runs API.login off
	 * the main thread, then calls onSuccess with the returned record.
	 */
	protected void loginAction() {
		if (validatePreparedInputFields()) {
			new PleaseWait<Record>(this, true) {
				@Override
				public Record doInBackground() throws Exception {
					return API.login(AccountActivity.this,
							editEmail.getText().toString(),
							editPassword.getText().toString());
				}

				@Override
				public void onSuccess(final Record result) {
					if (result.getBool("success")) {
						triggerAction(StartActivity.class, "Dashboard");
						// Stores the session expiry time in milliseconds. For example, a
						// session_duration of 7 adds 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms,
						// which is seven days, to the current time.
						SharedStorage.put(
								AccountActivity.this,
								"session_key",
								Long.valueOf(System.currentTimeMillis()
										+ getResources().getInteger(
												R.integer.session_duration) * 24
										* 60 * 60 * 1000));
						// Closes the login screen so that back from the dashboard does not return
						// to it.
						finish();
					} else {
						showToast(R.string.login_unsuccessful);
					}
				}
			};
		}
	}

	/**
	 * First registration step: checks the ID type and value, the plate number and the VIN with the
	 * server before names and email are asked for.
	 */
	public void __Registration() {
		setContentView(R.string.REGISTRATE, R.layout.account__registration);
		HeaderBH.addBackButton(this);

		handleLinkText(
				R.id.txt_link_to_numero_vin,
				R.string.no_tienes_un_numero_vin_soliciatalo_aqui__underline_part,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						triggerAction(AccountActivity.class, "RequestVin");
					}
				});

		mPair = ((SpinnerAndEdit) findViewById(R.id.pair_spinner));

		mPlateNumber = (EditField) findViewById(R.id.edit_placa_del_vehiculo);
		mVinNumber = (EditField) findViewById(R.id.edit_vin_number);

		mBtnValidar = (TextView) findViewById(R.id.btn_validar_mis_datos);

		onClick(mBtnValidar, new View.OnClickListener() {
			@Override
			public void onClick(View button) {

				// The && chain stops at the first field that fails, so fields after it are not
				// validated on that click.
				if (mPair.validateSelectedType(R.string.user_type_empty)
						&& mPair.validateEditText(R.string.user_id_empty)
						&& mPlateNumber
								.validate(R.string.plate_number_empty)
						&& mVinNumber.validate(R.string.vin_number_empty)) {

					new PleaseWait<Record>(AccountActivity.this, true) {
						@Override
						public Record doInBackground() throws Exception {
							// Step number 1 sends empty strings for names and email;
							// RegistrationComplete sends them later as step 2.
							return API.register(
									AccountActivity.this,
									1,
									mPair.getPairSpinnerValue(),
									mPair.getPairEditValue(),
									mPlateNumber.getText().toString(),
									mVinNumber.getText().toString(), "", "", "");
						}

						@Override
						public void onSuccess(final Record result) {
							handleRegistrationError(result);
						}

						private void handleRegistrationError(
								final Record result) {
							// On success, all three fields are marked valid and the error text is
							// cleared. After 1500 ms the step-2 screen opens with this result
							// record, which it reads id_type, id_value, plate_number and vin from.
							if (result.getBool("result")) {

								mPair.setValidEditField(true);
								mPlateNumber.setValid(true);
								mVinNumber.setValid(true);
								toggleErrorMessage();
								mBtnValidar
										.setText(R.string.VALIDAR_MIS_DATOS);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										triggerAction(
												AccountActivity.class,
												"RegistrationComplete",
												result);
									}
								}, 1500);

							} else {
								// Each error code marks its own field, and codes are handled in
								// order, so later matches overwrite the message and button text.
								// For example, if both error_vin and error_vin_reserved are
								// present, the reserved message and the change-of-owner button
								// text are what remain.
								ArrayList<String> errors = new ArrayList<String>(
										Arrays.asList((String[]) result
												.getObject("errors")));

								if (errors.contains("user_exists")) {
									mPair.setValidEditField(false);
									toggleErrorMessage(
											true,
											R.string.revisa_tu_inforamacion_de_numero_de_identification_o_placa);
									mBtnValidar
											.setText(R.string.VALIDAR_MIS_DATOS);

								} else {
									mPair.setValidEditField(true);
								}
								if (errors.contains("error_plate_number")) {
									mPlateNumber.setValid(false);
									toggleErrorMessage(
											true,
											R.string.revisa_tu_inforamacion_de_numero_de_identification_o_placa);
									mBtnValidar
											.setText(R.string.VALIDAR_MIS_DATOS);

								} else {
									mPlateNumber.setValid(true);
								}
								if (errors.contains("error_vin")) {
									mVinNumber.setValid(false);
									toggleErrorMessage(
											true,
											R.string.el_numero_vin_es_erroneo_o_esta_mal_escrito);
									mBtnValidar
											.setText(R.string.VALIDAR_MIS_DATOS);
								}
								if (errors.contains("error_vin_reserved")) {
									mVinNumber.setValid(false);
									toggleErrorMessage(
											true,
											R.string.el_vin_que_ingresaste_ya_esta_reqistrado_para_otro_propietario);
									mBtnValidar
											.setText(R.string.SOLICITAR_CAMBIO_DE_PROPIETARIO);
								}
								// The VIN is marked valid again only when neither VIN error code
								// is present.
								if (!errors.contains("error_vin")
										&& !errors.contains("error_vin_reserved")) {
									mVinNumber.setValid(true);
								}
							}
						}
					};
				}
			}
		});
	}

	/**
	 * Second registration step: the identity and vehicle values come from the step-1 result in
	 * data, and only names and email are typed here.
	 */
	public void __RegistrationComplete(final Record data) {
		setContentView(R.string.FINALIZA_TU_REGISTRO,
				R.layout.account__registration_complete);
		HeaderBH.addBackButton(this);
		mEditNombres = (EditField) findViewById(R.id.edit_nombres);
		mEditApellidos = (EditField) findViewById(R.id.edit_apellidos);
		mEditCorreo = (EditField) findViewById(R.id.edit_correo);

		onClick(R.id.btn_registrar_me, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEditNombres.validate(R.string.nombres_empty)
						&& mEditApellidos.validate(R.string.apellidos_empty)
						&& mEditCorreo.validate(R.string.correo_empty)) {
					new PleaseWait<Record>(AccountActivity.this, true) {
						@Override
						public Record doInBackground() throws Exception {

							return API.register(
									AccountActivity.this,
									2,
									data.get("id_type"),
									data.get("id_value"),
									data.get("plate_number"),
									data.get("vin"),
									mEditNombres.getText().toString(),
									mEditApellidos.getText().toString(),
									mEditCorreo.getText().toString());
						}

						// Sets NEW_TASK and CLEAR_TASK on the dashboard intent, so the
						// registration screens are removed from the back stack once the dashboard
						// opens.
						DalmeriaActivity.OnIntentCreatedListener listener = new DalmeriaActivity.OnIntentCreatedListener() {
							@Override
							public void onIntentCreated(final Intent intent) {
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							}
						};

						@Override
						public void onSuccess(final Record result) {
							if (result.getBool("result")) {
								showToast(R.string.registration_success);
								mEditCorreo.setValid(true);
								toggleErrorMessage();
								triggerAction(listener, StartActivity.class,
										"Dashboard");
								// Signs the user in with the token the server returns, so no
								// separate login is needed after registering.
								User.login(AccountActivity.this,
										result.get("auth_token"));

								// Stores the user id and plate number locally. If this fails, the
								// stack trace is printed and the registration still counts as
								// complete.
								try {
									AccountDataModel model = new AccountDataModel(
											AccountActivity.this);

									model.save(new Record("user_id", data
											.get("id_value"), "plate_number",
											data.get("plate_number")));
								} catch (Exception e) {
									e.printStackTrace();
								}

								mEditCorreo.setValid(true);
							} else {
								ArrayList<String> errors = new ArrayList<String>(
										Arrays.asList((String[]) result
												.getObject("errors")));
								// Only email_occupied gets a field mark and a message; any other
								// error code leaves the screen unchanged.
								if (errors.contains("email_occupied")) {
									mEditCorreo.setValid(false);
									toggleErrorMessage(
											true,
											R.string.email_occupied);
								}
							}

						}
					};
				}
			}
		});

	}

	private void setCurrentDate() {
	}

	/**
	 * Opens the friend form without prefilled data.
	 */
	public void __SubscribeAFriend(final Boolean showHeaderButton) {
		__SubscribeAFriend(showHeaderButton, null);
	}

	public void __SubscribeAFriend(final Boolean showHeaderButton,
			final Record data) {
		setContentView(R.string.INSCRIBE_A_UN_AMIGO, data,
				R.layout.account__subscribe_friend);
		// When true, the header gets a "later" button that skips to the dashboard; otherwise it
		// gets a plain back button.
		if (showHeaderButton) {
			HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_LATER,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							triggerAction(StartActivity.class, "Dashboard");
							finish();
						}
					}));
		} else {
			HeaderBH.addBackButton(this);
		}

		onClick(R.id.btn_subscribe_friend, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The views are looked up at click time from this layout, which replaces whatever
				// other screens left in the shared fields.
				mEditNombres = (EditField) findViewById(R.id.edit_nombres);
				mEditApellidos = (EditField) findViewById(R.id.edit_apellidos);
				mEditCorreo = (EditField) findViewById(R.id.edit_correo);
				mPair = ((SpinnerAndEdit) findViewById(R.id.pair_spinner));

				if (mEditNombres.validate(R.string.nombres_empty)
						&& mEditApellidos.validate(R.string.apellidos_empty)
						&& mEditCorreo.validate(R.string.correo_empty)
						&& mPair.validateSelectedType(R.string.user_type_empty)
						&& mPair.validateEditText(R.string.user_id_empty)) {

					new PleaseWait<Record>(AccountActivity.this, true) {
						@Override
						public Record doInBackground() throws Exception {
							return API.register_friend(AccountActivity.this,
									mPair.getPairSpinnerValue(),
									mPair.getPairEditValue(), mEditNombres
											.getText().toString(),
									mEditApellidos.getText().toString(),
									mEditCorreo.getText().toString());
						}

						@Override
						public void onSuccess(final Record result) {
							// The result of this call uses the key success, not result as in
							// registration.
							if (result.getBool("success")) {
								showToast(R.string.register_friend_success);
								triggerAction(StartActivity.class, "Dashboard");
								finish();
							} else {
								showToast(R.string.register_friend_unsuccess);
							}

						}
					};
				}
			}
		});
	}

	/**
	 * Owner-change request: identity, plate and names plus a front and back photo, which are all
	 * sent together in one call.
	 */
	public void __RequestVin() {
		setContentView(R.string.SOLICITAR_CAMBIO_DE_PROPIETARIO,
				R.layout.account__change_owner);
		HeaderBH.addBackButton(this);
		mPair = ((SpinnerAndEdit) findViewById(R.id.pair_spinner));
		mPlateNumber = (EditField) findViewById(R.id.edit_placa_del_vehiculo);
		mEditNombres = (EditField) findViewById(R.id.edit_nombres);
		mEditApellidos = (EditField) findViewById(R.id.edit_apellidos);
		mEditCorreo = (EditField) findViewById(R.id.edit_correo);
		// Must run before the user can capture photos; it also sets the buttons that onResume
		// marks with check or cross icons.
		captureActions();
		onClick(R.id.btn_enviar_mi_informacion, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPair.validateSelectedType(R.string.user_type_empty)
						&& mPair.validateEditText(R.string.user_id_empty)
						&& mPlateNumber
								.validate(R.string.plate_number_empty)
						&& mEditNombres.validate(R.string.nombres_empty)
						&& mEditApellidos.validate(R.string.apellidos_empty)
						&& mEditCorreo.validate(R.string.correo_empty)) {
					// Both photo files are checked on disk in order, and only the first missing
					// one is reported in a toast.
					final File frontImageFile = new File(mPathFront);
					if (!frontImageFile.exists()) {
						showToast(R.string.front_image_empty);
					} else {
						final File backImageFile = new File(mPathBack);
						if (!backImageFile.exists()) {
							showToast(R.string.back_image_empty);
						} else {
							new PleaseWait<Record>(AccountActivity.this, true) {
								@Override
								public Record doInBackground() throws Exception {

									return API.owner_change(
											AccountActivity.this,
											mPair.getPairSpinnerValue(),
											mPair.getPairEditValue(),
											mPlateNumber.getText().toString(),
											mEditNombres.getText().toString(),
											mEditApellidos.getText().toString(),
											mEditCorreo.getText().toString(),
											frontImageFile, backImageFile);

								}

								@Override
								public void onSuccess(final Record result) {

									// The request succeeds only if success is present and true.
									// Otherwise a non-empty server message is shown and the plate
									// is marked invalid, and with no message a generic failure
									// toast is shown.
									if (result.containsKey("success")
											&& result.getBool("success")) {

										showToast(R.string.request_vin_successful);

										finish();

									} else if (result.containsKey("message")
											&& !result.isEmpty("message")) {
										showToast(result.get("message"));
										mPlateNumber.setValid(false);

									} else {
										showToast(R.string.request_vin_unsuccessful);
									}
								}
							};
						}
					}
				}
			}
		});
	}

	/**
	 * Each photo button opens CameraActivity's Index action for a result, passing its request code
	 * as both the code and the argument, so onActivityResult can tell the front photo from the
	 * back one.
	 */
	private void captureActions() {

		mButtonFront = (TextView) findViewById(R.id.btn_vista_frontal);
		onClick(mButtonFront, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				triggerActionForResult(CameraActivity.class, "Index", CameraActivity.REQUEST_CODE_FRONT, CameraActivity.REQUEST_CODE_FRONT);
			}
		});

		mButtonBack = (TextView) findViewById(R.id.btn_vista_prosterior);
		onClick(mButtonBack, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				triggerActionForResult(CameraActivity.class, "Index", CameraActivity.REQUEST_CODE_BACK, CameraActivity.REQUEST_CODE_BACK);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Without a returned intent or its path extra, both photo paths keep their previous values.
		if (data != null && data.hasExtra(requestCode + "")) {
			// Each case stores the returned path and empties the matching shared value, so an old
			// path is not picked up again later.
			switch (requestCode) {
			case CameraActivity.REQUEST_CODE_FRONT:
				mPathFront = data.getStringExtra("1");
				// Clear the shared value
				putShared("1", "");
				Log.d("1", mPathFront + " -");
				break;
			case CameraActivity.REQUEST_CODE_BACK:
				mPathBack = data.getStringExtra("2");
				// Clear the shared value
				putShared("2", "");
				Log.d("2", mPathBack + " -");
				break;
			default:
				break;
			}
		}

		// Still passes the result to the base class after the photo paths are handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps an id type key to a label from the spinner array: "company_id" gives index 2,
	 * "person_id" gives index 0, and any other key gives index 1.
	 */
	public String getTypeOfIdName(String typeID) {

		String[] arrayOfTypes = getResources()
				.getStringArray(R.array.spinner);
		return typeID.equals("company_id") ? arrayOfTypes[2]
				: typeID.equals("person_id") ? 	arrayOfTypes[0]
				: 	arrayOfTypes[1];

		
	}

	/**
	 * Prefills the form from the profile record; the vehicle_id in that record is sent back
	 * unchanged on save.
	 */
	public void __EditProfile(final Record profile ) {
		setContentView(R.string.editar, profile, 
				R.layout.account__edit_profile);
		HeaderBH.addBackButton(this);
		
		mName = (EditText) findViewById(R.id.edit_name);
		mEmail = (EditText) findViewById(R.id.edit_email);
		mNumber = (EditText) findViewById(R.id.edit_num);
		mPolice = (EditText) findViewById(R.id.edit_police);
		mNit = (EditText) findViewById(R.id.edit_nit);

		mName.setText(profile.get("name"));
		mEmail.setText(profile.get("email_friend"));
		mNumber.setText(profile.get("phone"));
		mPolice.setText(profile.get("policy_number"));
		mNit.setText(profile.get("policyholder_number"));

		prepareField(
				mName,
				false,
				new Rule[] { new Rule(1,
						getString(R.string.name_field_cannot_be_empty)) });

		prepareField(
				mEmail,
				false,
				new Rule[] {
						new Rule(2,
								getString(R.string.please_enter_valid_email_address)),
						new Rule(
								1,
								getString(R.string.email_field_cannot_be_empty)) });

		prepareField(
				mNumber,
				false,
				new Rule[] { new Rule(
						1,
						getString(R.string.phone_field_cannot_be_empty)) });

		prepareField(
				mPolice,
				false,
				new Rule[] {
						new Rule(
								1,
								getString(R.string.policy_number_field_cannot_be_empty)),
						new Rule(
								3,
								getString(R.string.please_enter_valid_policy_number)) });

		prepareField(
				mNit,
				false,
				new Rule[] {
						new Rule(
								1,
								getString(R.string.nit_field_cannot_be_empty)),
						new Rule(
								3,
								getString(R.string.please_enter_valid_nit_number)) });
		
		// Each alert date container opens a date picker that writes the chosen date into its
		// matching text view.
		final View first_alert_field = findViewById(R.id.first_alert_date_container);
		final View second_alert_field = findViewById(R.id.second_alert_date_container);
		final View third_alert_field = findViewById(R.id.third_alert_date_container);
		
		final TextView first_alert_view = 	(TextView)findViewById(R.id.first_alert_date);
		final TextView second_alert_view = 	(TextView)findViewById(R.id.second_alert_date);
		final TextView third_alert_view = 	(TextView)findViewById(R.id.third_alert_date);
		
		first_alert_field.setOnClickListener(getListenerDatePicker(first_alert_view));
		second_alert_field.setOnClickListener(getListenerDatePicker(second_alert_view));
		third_alert_field.setOnClickListener(getListenerDatePicker(third_alert_view));
		
		
		HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_GUARDAR,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						final String first_date_alert = first_alert_view.getText().toString();
						final String second_date_alert = second_alert_view.getText().toString();
						final String third_date_alert = third_alert_view.getText().toString();
						
						// The text fields are checked first, and only then the three dates, so a
						// missing date is reported only after every field is valid.
						if (validatePreparedInputFields(mName, mEmail,
								mNumber, mPolice, mNit)) {
							if (first_date_alert.equals(mEmpty) 
									|| second_date_alert.equals(mEmpty) 
									|| third_date_alert.equals(mEmpty)) {
								showToast(R.string.please_fill_all_dates);

							} else {

								new PleaseWait<Record>(AccountActivity.this,
										true) {
									@Override
									public Record doInBackground()
											throws Exception {

										return API.update_emergency_insurance(
												context(), mName.getText()
														.toString(),
												mEmail.getText().toString(),
												mNumber.getText().toString(),
												profile.get("vehicle_id"),
												first_date_alert, second_date_alert,third_date_alert,
												mPolice.getText().toString(),
												mNit.getText().toString());
									}

									@Override
									public void onSuccess(
											final Record result) {

										// This call nests the success flag inside a response
										// record, unlike the other calls in this class.
										if (result.getRecord("response")
												.getBool("success")) {
											showToast(R.string.you_have_updated_information_about_your_profile);
											// Reopens the user's own profile and closes the edit
											// screen, so back does not return to the edited form.
											triggerAction(
													AccountActivity.class,
													"Profile", ACCOUNT_MY);
											finish();

										} else {
											showToast(R.string.update_failed_something_went_wrong);
										}
									}
								};
							}
						}
					}
				}));
		

	}
	
	/**
	 * The field is cast to TextView, so callers must pass a TextView; the picker writes its result
	 * there in day/month/four-digit-year form.
	 */
	private View.OnClickListener getListenerDatePicker(final View field) {

		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			 
				final DalmeriaPicker picker = new DalmeriaPicker(context(), (TextView)field);
				
				// THEME_HOLO_DARK exists only from API level 11, so older devices keep the
				// picker's default theme.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					picker.setTheme(AlertDialog.THEME_HOLO_DARK);
				}
				
				picker.showDatePicker("dd/MM/yyyy");
			}
		};
	}
}

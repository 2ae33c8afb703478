/*
 * Checks the prepared input-field validation of the Login and EditProfile screens, then checks
 * Rule objects on their own. check resets the toast shadow before each validation, so it returns
 * null when the fields pass and the failing field's toast text when they do not. With no fields
 * passed, every prepared field is checked in order. The login test also reopens the screen to show
 * that the e-mail entered before comes back and the password does not.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.studio.data.Record;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.account.AccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Prepared fields with their rules on the app's Login and EditProfile screens, the stored
 * e-mail field, and the rule types.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleTest {

	/**
	 * Without the reset, a toast left by an earlier call could be read as this call's failure.
	 */
	private static String check(DalmeriaActivity activity, android.view.View... fields) {
		ShadowToast.reset();
		return activity.validatePreparedInputFields(fields) ? null : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginFieldsAreCheckedInOrderAndTheEmailIsKept() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		AccountActivity login = Host.open(AccountActivity.class, "Login");
		EditText email = (EditText) login.findViewById(R.id.edit_email);
		EditText password = (EditText) login.findViewById(R.id.edit_password);
		// Both fields are empty here, yet only the e-mail message is shown, so checking stops at
		// the first field that fails.
		assertEquals(login.getString(R.string.email_empty), check(login));
		email.setText("ana.gomez@");
		assertEquals(login.getString(R.string.email_not_valid), check(login));
		email.setText("ana.gomez@correo.example");
		password.setText("Clave2026");
		assertNull(check(login));
		password.setText("");
		assertEquals(login.getString(R.string.password_empty), check(login));

		// This is a new activity, so the e-mail must come from storage, while the password starts
		// blank again.
		AccountActivity again = Host.open(AccountActivity.class, "Login");
		assertEquals("ana.gomez@correo.example", ((EditText) again.findViewById(R.id.edit_email)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.edit_password)).getText().toString());
	}

	@Test
	public void eachFieldIsCheckedAloneOrAllTogetherAndRuleTypesDiffer() throws Exception {
		AccountActivity edit = Host.open(AccountActivity.class, "EditProfile", new Record("name", "Ana Gómez", "email_friend", "",
				"phone", "3001234567", "policy_number", "12-34", "policyholder_number", "900123", "vehicle_id", "1"));
		EditText email = (EditText) edit.findViewById(R.id.edit_email);
		EditText policy = (EditText) edit.findViewById(R.id.edit_police);
		// Only the e-mail field is passed, so its message appears even though the policy number in
		// the record is not valid either.
		assertEquals(edit.getString(R.string.email_field_cannot_be_empty), check(edit, email));
		// The name and nit fields pass with the values the record filled in.
		assertNull(check(edit, edit.findViewById(R.id.edit_name), edit.findViewById(R.id.edit_nit)));
		email.setText("carlos@correo");
		assertEquals(edit.getString(R.string.please_enter_valid_email_address), check(edit));
		email.setText("carlos.ruiz@correo.example");
		// Once the e-mail is valid, the full check reaches the policy field, whose "12-34" from
		// the record is rejected.
		assertEquals(edit.getString(R.string.please_enter_valid_policy_number), check(edit));
		// A single space counts as empty, not as an invalid number.
		policy.setText(" ");
		assertEquals(edit.getString(R.string.policy_number_field_cannot_be_empty), check(edit, policy));
		policy.setText("4455667788");
		assertNull(check(edit));

		// The type 1 rule rejects an ImageView with its own text, while the type 3 rule accepts
		// one and the type 9 rule accepts a plain TextView.
		Rule filled = new Rule(1, "vacío"), number = new Rule(3, "número"), any = new Rule(9, "otro");
		filled.setView(new ImageView(edit));
		number.setView(new ImageView(edit));
		any.setView(new TextView(edit));
		assertEquals("vacío", filled.validates());
		assertNull(number.validates());
		assertNull(any.validates());
	}
}

/*
 * Starts the chat service, builds the launcher login activity under Robolectric, prints the
 * visible widgets of its window to standard output and checks that each login control exists with
 * the expected widget type. The print helper walks the view tree depth first and writes one line
 * for each leaf widget it recognises.
 */
package com.evvirio.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvirio.cowork.ui.CLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the launcher CLogin with BeemService bound through the host, its screen
 * printed. The README's start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsTheLoginScreen() {
		// The service is started before the activity is built, so the login screen has a running
		// service to bind to through the host.
		AndroidHost.startBeemService();
		AndroidHost.configure("", "");
		Activity login = Robolectric.buildActivity(CLogin.class).setup().get();
		// Idling runs the work posted to the main thread, such as the bind callback, before the
		// screen is read.
		AndroidHost.idle();
		StringBuilder screen = new StringBuilder("CLogin shows:\n");
		print(login.getWindow().getDecorView(), screen);
		System.out.println(screen);

		assertTrue(login.findViewById(R.id.Account_EditText) instanceof EditText);
		assertTrue(login.findViewById(R.id.Password_EditText) instanceof EditText);
		Spinner status = (Spinner) login.findViewById(R.id.StatusSet_Spinner);
		// There is one spinner item for each entry of the status_types array, so adding a status
		// to the array also adds one to the spinner.
		assertEquals(login.getResources().getStringArray(R.array.status_types).length, status.getCount());
		assertTrue(login.findViewById(R.id.SavePassword_CheckBox) instanceof CheckBox);
		assertTrue(login.findViewById(R.id.AutoLogin_CheckBox) instanceof CheckBox);
		assertTrue(login.findViewById(R.id.Login_Button) instanceof Button);
		assertTrue(login.findViewById(R.id.Menu_Button) instanceof Button);
	}

	/**
	 * A view that is not VISIBLE is skipped together with its whole subtree. The branch order
	 * matters: CheckBox extends Button, and Button and EditText extend TextView. Testing TextView
	 * first would print checkboxes, fields and buttons as plain text.
	 */
	private static void print(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			// For example, "  spinner: A (of A B C)" shows the selected item followed by every
			// item in the adapter.
			out.append("  spinner: ").append(spinner.getSelectedItem()).append(" (of");
			for (int i = 0; i < spinner.getCount(); i++) {
				out.append(' ').append(spinner.getItemAtPosition(i));
			}
			out.append(")\n");
		} else if (view instanceof CheckBox) {
			out.append("  checkbox: ").append(((CheckBox) view).getText())
					.append(((CheckBox) view).isChecked() ? " [x]\n" : " [ ]\n");
		} else if (view instanceof EditText) {
			out.append("  field: ").append(((EditText) view).getHint()).append(" = \"")
					.append(((EditText) view).getText()).append("\"\n");
		} else if (view instanceof Button) {
			out.append("  button: ").append(((Button) view).getText()).append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  text: ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}

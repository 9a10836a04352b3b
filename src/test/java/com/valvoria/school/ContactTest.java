/*
 * Robolectric tests of the contact screen Contact_1593376720_f6cacafc87. Each test builds a fresh
 * activity, reads its views through text and shown, and taps rows through tap, which clicks a view
 * and returns the next activity intent Robolectric recorded. The card test checks the rendered
 * values and which rows and icons are visible. The intent tests check the action, scheme and data
 * of what each tap or the Add contact item asks Android to start. The last test turns on activity
 * resolution checks so no start can succeed, and expects a toast for each action instead.
 */
package com.valvoria.school;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact screen: the card, taps on its rows, Add contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	/**
	 * Newline-separated postal lines; both the card and the insert intent are compared after trim,
	 * so whitespace the screen adds around it does not matter.
	 */
	private static final String ADDRESS = "Valvoria School\n12 Example Street\nSpringfield 00000";
	private Activity activity;

	@Before
	public void setUp() {
		// setup() drives the activity through create, start, resume and visible, so views and menu
		// handlers are ready; a new activity per test keeps the started-activity queues of tests
		// apart.
		activity = Robolectric.buildActivity(Contact_1593376720_f6cacafc87.class).setup().get();
	}

	/**
	 * Fails the test when the view is not shown, and isShown also needs every ancestor visible, so
	 * a value inside a hidden row counts as missing.
	 */
	private String text(int id) {
		TextView view = (TextView) activity.findViewById(id);
		assertTrue(view.isShown());
		return view.getText().toString();
	}

	/**
	 * Reads only the view's own visibility flag, so unlike text it can check rows that are GONE
	 * without failing; a hidden parent is not considered.
	 */
	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns null when the click started nothing, which the no-app test relies on; each call
	 * takes one entry off the started-activity queue, so clicks and reads must pair one to one.
	 */
	private Intent tap(int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Title, three phones with their labels, email, website, address and description; the empty phone4 has no row. */
	@Test
	public void cardShowsTheContactDetails() {
		assertEquals("Contact Us", activity.getTitle().toString());
		assertEquals("Valvoria School", text(R.id.title));
		assertEquals("+1 555 0100", text(R.id.phone1));
		assertEquals("Work", text(R.id.phone1Label));
		assertEquals("+1 555 0101", text(R.id.phone2));
		assertEquals("Mobile", text(R.id.phone2Label));
		assertEquals("+1 555 0102", text(R.id.phone3));
		assertEquals("Fax", text(R.id.phone3Label));
		// phone4 holds no number, so its whole layout must be hidden rather than shown empty.
		assertFalse(shown(R.id.phone4Layout));
		assertEquals("office@example.org", text(R.id.email));
		assertEquals("http://www.example.org/", text(R.id.website));
		assertEquals(ADDRESS, text(R.id.addressText).trim());
		assertTrue(text(R.id.description).startsWith("Office hours\nMonday to Friday, 8:00 to 16:00."));

		// one phone icon for the group, separators between the groups present
		assertTrue(shown(R.id.phone1Icon));
		// Only the first phone row carries the icon, so the three numbers read as one group.
		assertFalse(shown(R.id.phone2Icon) || shown(R.id.phone3Icon));
		assertTrue(shown(R.id.phoneSeparator) && shown(R.id.emailSeparator) && shown(R.id.websiteSeparator) && shown(R.id.descriptionSeparator));
	}

	/** A phone opens the dialer at its number, the email a mail to it, the website the browser, the address a map. */
	@Test
	public void rowsOpenDialerMailBrowserAndMap() {
		Intent intent = tap(R.id.phone1Layout);
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel", intent.getData().getScheme());
		// getSchemeSpecificPart decodes the tel URI, so the plus sign and spaces come back as
		// written.
		assertEquals("+1 555 0100", intent.getData().getSchemeSpecificPart());
		assertEquals("+1 555 0102", tap(R.id.phone3Layout).getData().getSchemeSpecificPart());

		intent = tap(R.id.emailLayout);
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto", intent.getData().getScheme());
		assertEquals("office@example.org", intent.getData().getSchemeSpecificPart());

		intent = tap(R.id.websiteLayout);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.example.org/", intent.getDataString());

		intent = tap(R.id.addressLayout);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Uri.decode undoes the percent-encoding of the query, so the coordinates and the label in
		// parentheses compare as plain text.
		assertEquals("geo:0,0?q=45.4642,9.1900(Valvoria School)", Uri.decode(intent.getDataString()));
	}

	/** Add contact opens the Contacts insert screen with name, company, three phones with types, email, address. */
	@Test
	public void addContactPrefillsTheInsertScreen() {
		// RoboMenuItem carries only the id; the handler must return true to say it consumed the
		// item.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact)));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, intent.getData());
		assertEquals("Contact Us", intent.getStringExtra(Insert.NAME));
		assertEquals("Contact Us", intent.getStringExtra(Insert.COMPANY));
		assertEquals("+1 555 0100", intent.getStringExtra(Insert.PHONE));
		// The -1 default makes a missing type fail rather than match any Phone type constant.
		assertEquals(Phone.TYPE_WORK, intent.getIntExtra(Insert.PHONE_TYPE, -1));
		assertEquals("+1 555 0101", intent.getStringExtra(Insert.SECONDARY_PHONE));
		assertEquals(Phone.TYPE_MOBILE, intent.getIntExtra(Insert.SECONDARY_PHONE_TYPE, -1));
		assertEquals("+1 555 0102", intent.getStringExtra(Insert.TERTIARY_PHONE));
		assertEquals(Phone.TYPE_FAX_WORK, intent.getIntExtra(Insert.TERTIARY_PHONE_TYPE, -1));
		assertEquals("office@example.org", intent.getStringExtra(Insert.EMAIL));
		assertEquals(Email.TYPE_WORK, intent.getIntExtra(Insert.EMAIL_TYPE, -1));
		assertEquals(ADDRESS, intent.getStringExtra(Insert.POSTAL).trim());
		assertEquals(StructuredPostal.TYPE_WORK, intent.getIntExtra(Insert.POSTAL_TYPE, -1));
	}

	/** Row taps and Add contact where the phone has no app for them: each tap shows its toast and the screen stays. */
	@Test
	public void withoutAnAppEachActionToasts() {
		// With activity checks on, starting an intent that nothing resolves throws, and the screen
		// must catch that and answer with the toast at the same index.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		int[] rows = { R.id.phone1Layout, R.id.emailLayout, R.id.websiteLayout, R.id.addressLayout };
		String[] toasts = { "No phone dialer is available.", "No email app is set up.", "No app found to open this link.",
				"No app found to show this location." };
		for (int i = 0; i < rows.length; i++) {
			// Cleared so the toast from the previous row cannot satisfy this row's check.
			ShadowToast.reset();
			// null: the failed start left nothing in the started-activity queue.
			assertNull(tap(rows[i]));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// No reset here: the last row's toast came earlier, so the latest toast can only match if
		// this item raised its own.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact)));
		assertEquals("No contacts app is available.", ShadowToast.getTextOfLatestToast());
		// The failed starts must leave the screen open.
		assertFalse(activity.isFinishing());
	}
}

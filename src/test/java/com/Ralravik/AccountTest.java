/*
 * Robolectric tests that drive the login and registration screen, the account screen, the feedback
 * screen and the settings tab through their real views. Anything that waits on a server answer
 * polls a condition with waitFor instead of asserting at once. The checks that run locally, such
 * as short or mismatched input, are asserted straight after the click or the typing. Tests that
 * create accounts use fresh() names, so repeated runs do not collide with accounts already on the
 * server. The login test relies on an account that already exists there.
 */
package com.Ralravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Logging in and registering, the account, feedback and the settings tab. */
public class AccountTest extends Screens {

	/**
	 * The name is "u" plus the last eight digits of nanoTime; for example, 1234567890123 gives
	 * 67890123 and so "u67890123". A small remainder gives a shorter name.
	 */
	static String fresh() {
		return "u" + (System.nanoTime() % 100000000L);
	}

	/**
	 * setText fires the field's text watchers, so the screen's checks run as if the user had
	 * typed.
	 */
	static void type(LoginRegActivity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String shown(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the drawable resource the ImageView was loaded from, so assertions can compare it
	 * with R.drawable.yes or R.drawable.no.
	 */
	static int image(android.app.Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loginChecksAndSavesTheUser() {
		LoginRegActivity a = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
		// With both fields empty the error shows at once, so no request is sent.
		a.findViewById(R.id.loginbt).performClick();
		assertEquals(a.getString(R.string.erroridorpassword), shown(a, R.id.logintv));
		type(a, R.id.loginuseret, "reader01");
		type(a, R.id.loginpasswordet, "wrong1");
		a.findViewById(R.id.loginbt).performClick();
		// The button being enabled again is taken as the end of the round trip.
		waitFor("the server's answer", () -> a.findViewById(R.id.loginbt).isEnabled());
		assertEquals("帳號或密碼錯誤", shown(a, R.id.logintv));
		// A failed login leaves the User entry empty.
		assertEquals("", wx.getSetting(a, "User"));
		type(a, R.id.loginpasswordet, "123456");
		a.findViewById(R.id.loginbt).performClick();
		waitFor("the login", a::isFinishing);
		assertEquals("reader01", wx.getUsername(a));
		assertEquals("10001", wx.getUserID(a));
		// A successful login also sets LoadBookmark to "1".
		assertEquals("1", wx.getSetting(a, "LoadBookmark"));
	}

	@Test
	public void registerChecksWhileTyping() {
		LoginRegActivity a = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
		// "abc" is rejected locally, and the result is asserted at once without waiting.
		type(a, R.id.reguseret, "abc");
		assertEquals(a.getString(R.string.errorid), shown(a, R.id.regtv));
		assertEquals(R.drawable.no, image(a, R.id.reguserimg));
		// "ab+cd" is only five characters, so it is still marked as invalid.
		type(a, R.id.reguseret, "ab+cd");
		assertEquals(R.drawable.no, image(a, R.id.reguserimg));
		type(a, R.id.reguseret, "reader01");
		// A name the server already knows can only be reported after a request, hence the wait.
		waitFor("the name taken", () -> shown(a, R.id.regtv).equals(a.getString(R.string.idexist)));
		String name = fresh();
		type(a, R.id.reguseret, name);
		waitFor("the name free", () -> image(a, R.id.reguserimg) == R.drawable.yes);
		// Three characters is below the password minimum, while "secret1" has seven and is
		// accepted.
		type(a, R.id.regpasswordet, "123");
		assertEquals(a.getString(R.string.errorpassword), shown(a, R.id.regtv));
		type(a, R.id.regpasswordet, "secret1");
		assertEquals(R.drawable.yes, image(a, R.id.regpasswordimg));
		type(a, R.id.regrepasswordet, "secret2");
		assertEquals(a.getString(R.string.errorrepassword), shown(a, R.id.regtv));
		type(a, R.id.regrepasswordet, "secret1");
		// Once every field is valid, the message line clears.
		assertEquals("", shown(a, R.id.regtv));
		a.findViewById(R.id.regbt).performClick();
		waitFor("the registration", a::isFinishing);
		assertEquals(name, wx.getUsername(a));
		assertTrue(wx.checkLogin(a));
	}

	@Test
	public void aNameAndPasswordReachTheServerAsTyped() {
		LoginRegActivity a = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
		String name = fresh();
		type(a, R.id.reguseret, name);
		waitFor("the name free", () -> image(a, R.id.reguserimg) == R.drawable.yes);
		// The characters &, = and # would split or cut a query string if they were sent unencoded.
		type(a, R.id.regpasswordet, "a&b=c#d");
		type(a, R.id.regrepasswordet, "a&b=c#d");
		a.findViewById(R.id.regbt).performClick();
		waitFor("the registration", a::isFinishing);
		// Field 4 of the '|'-split record is the password, as in userRecordFields, where it reads
		// "pw".
		assertEquals("a&b=c#d", wx.getSetting(a, "User").split("\\|")[4]);
		wx.saveSetting(a, "User", "");
		LoginRegActivity b = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
		type(b, R.id.loginuseret, name);
		// Logging in with "a", the part before '&', must fail; otherwise the server would have
		// stored a truncated password.
		type(b, R.id.loginpasswordet, "a");
		b.findViewById(R.id.loginbt).performClick();
		waitFor("the server's answer", () -> b.findViewById(R.id.loginbt).isEnabled());
		assertEquals("", wx.getSetting(b, "User"));
	}

	@Test
	public void accountScreenChangesPasswordAndLogsOut() {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.tab4)).setChecked(true);
		// settle lets the tab's fragment be created before its lists are read.
		settle(100);
		ListView users = (ListView) main.findViewById(R.id.set1);
		// When logged out, the first account row shows the login/register label.
		assertEquals(main.getString(R.string.loginreg), text(users.getAdapter().getView(0, null, users), R.id.setname));
		users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
		Intent it = started(main);
		assertEquals(UserActivity.class.getName(), it.getComponent().getClassName());

		// logged out, the account screen hands over to the login screen
		ActivityController<UserActivity> out = Robolectric.buildActivity(UserActivity.class, it).setup();
		// Opened while logged out, UserActivity starts the login screen and finishes itself.
		assertEquals(LoginRegActivity.class.getName(), started(out.get()).getComponent().getClassName());
		assertTrue(out.get().isFinishing());
		out.pause().stop().destroy();

		String name = fresh();
		// Registers through the server directly and stores its reply as the User entry, logging in
		// without going through the screen.
		wx.saveSetting(main, "User", wx.geturl(wx.baseUrl + "/user/appreg.aspx?site=4&id=" + name + "&pw=first1"));
		// The adapter reads the user when building a row, so the same row now shows the new name.
		assertEquals(name, text(users.getAdapter().getView(0, null, users), R.id.setname));
		UserActivity a = Robolectric.buildActivity(UserActivity.class, it).setup().get();
		assertEquals(name, shown(a, R.id.useridtv));
		// A new account starts at the lowest level, with no expiry.
		assertEquals(a.getString(R.string.vip0), shown(a, R.id.userleveltv));
		assertEquals(a.getString(R.string.none), shown(a, R.id.userexpiretv));

		// the registration's checks: 6 to 12 characters, typed twice alike
		((EditText) a.findViewById(R.id.usereditpasswordet)).setText("abc");
		((EditText) a.findViewById(R.id.usereditrepasswordet)).setText("abc");
		a.findViewById(R.id.usereditbt).performClick();
		assertEquals(a.getString(R.string.errorpassword), shown(a, R.id.useredittv));
		((EditText) a.findViewById(R.id.usereditpasswordet)).setText("second2");
		((EditText) a.findViewById(R.id.usereditrepasswordet)).setText("second3");
		a.findViewById(R.id.usereditbt).performClick();
		assertEquals(a.getString(R.string.errorrepassword), shown(a, R.id.useredittv));
		// An enabled button shows that no request was sent for either mismatch.
		assertTrue(a.findViewById(R.id.usereditbt).isEnabled()); // nothing sent

		((EditText) a.findViewById(R.id.usereditpasswordet)).setText("sec&nd2");
		((EditText) a.findViewById(R.id.usereditrepasswordet)).setText("sec&nd2");
		// An '&' in the new password tests that the change request encodes it.
		a.findViewById(R.id.usereditbt).performClick();
		waitFor("the change", () -> a.findViewById(R.id.usereditbt).isEnabled());
		assertEquals(a.getString(R.string.usereditsuccess), shown(a, R.id.useredittv));
		// Logging in with %26 proves the server stored "sec&nd2"; "|1|" is the status field of a
		// successful reply.
		assertTrue(wx.geturl(wx.baseUrl + "/user/applogin.aspx?id=" + name + "&pw=sec%26nd2").contains("|1|"));
		// a second change sends the new password as the old one
		((EditText) a.findViewById(R.id.usereditpasswordet)).setText("third33");
		((EditText) a.findViewById(R.id.usereditrepasswordet)).setText("third33");
		a.findViewById(R.id.usereditbt).performClick();
		waitFor("the second change", () -> a.findViewById(R.id.usereditbt).isEnabled());
		// This can only succeed if the first change also replaced the old password the screen
		// keeps.
		assertEquals(a.getString(R.string.usereditsuccess), shown(a, R.id.useredittv));

		a.findViewById(R.id.userlevelbt).performClick();
		// The level button switches the action bar to its third tab.
		assertEquals(2, a.getSupportActionBar().getSelectedNavigationIndex());

		a.findViewById(R.id.userlogoutbt).performClick();
		// Logging out clears the login and closes the screen.
		assertFalse(wx.checkLogin(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void feedbackIsSentOnce() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.comment);
		Intent it = started(main);
		assertEquals(CommentActivity.class.getName(), it.getComponent().getClassName());
		CommentActivity a = Robolectric.buildActivity(CommentActivity.class, it).setup().get();
		a.findViewById(R.id.commentbt).performClick(); // still the placeholder: not sent
		settle(300);
		// A send with only the placeholder shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		EditText box = (EditText) a.findViewById(R.id.commenttext);
		// Clicking the box clears the placeholder so the user can type.
		box.performClick();
		assertEquals("", box.getText().toString());
		box.setText("希望能加入夜間模式");
		a.findViewById(R.id.commentbt).performClick();
		waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.commentok), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.commentbt).performClick();
		// The second send is asserted without waiting, so the "already commented" toast comes
		// without a new request.
		assertEquals(a.getString(R.string.commented), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsTabShowsRowsAndClearsTheCache() throws Exception {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// The list directory must already exist, since FileOutputStream does not create parent
		// directories.
		File big = new File(main.getCacheDir(), "list/big.html");
		try (FileOutputStream out = new FileOutputStream(big)) {
			// 3 MiB of zeros makes the size label switch to MB.
			out.write(new byte[3 * 1024 * 1024]);
		}
		((RadioButton) main.findViewById(R.id.tab4)).setChecked(true);
		settle(100);
		ListView set2 = (ListView) main.findViewById(R.id.set2), set3 = (ListView) main.findViewById(R.id.set3);
		// The second group holds one row, which opens the feedback screen.
		assertEquals(1, set2.getAdapter().getCount());
		set2.performItemClick(set2.getAdapter().getView(0, null, set2), 0, 0);
		assertEquals(CommentActivity.class.getName(), started(main).getComponent().getClassName());

		assertEquals(main.getString(R.string.currentversion) + "1.0(1)", text(set3.getAdapter().getView(0, null, set3), R.id.settext));
		set3.performItemClick(set3.getAdapter().getView(0, null, set3), 0, 0);
		// The version check is asynchronous, so the test waits for its dialog; here the server
		// reports no newer version.
		waitFor("the version check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.version_none), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		assertTrue(text(set3.getAdapter().getView(1, null, set3), R.id.settext).endsWith("MB"));
		set3.performItemClick(set3.getAdapter().getView(1, null, set3), 1, 1);
		// Confirming the dialog deletes the cache, including the 3 MiB file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		assertFalse(big.exists());
		// An empty cache is shown as "0KB", without a decimal.
		assertEquals("0KB", text(set3.getAdapter().getView(1, null, set3), R.id.settext));
	}

	@Test
	public void cacheSizeLabelUnits() throws Exception {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.tab4)).setChecked(true);
		settle(100);
		// Tag "3" is the fragment of the fourth tab.
		SetFragment set = (SetFragment) main.getSupportFragmentManager().findFragmentByTag("3");
		// The cache is emptied first so that only the file written below is counted.
		set.ClearCache();
		File f = new File(main.getCacheDir(), "list/n.html");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[3000]);
		}
		set.getCacheSpace();
		// 3000 bytes / 1024 = 2.93, shown with one decimal as "2.9KB".
		assertEquals("2.9KB", set.CacheSpace);
		f.delete();
		set.getCacheSpace();
		assertEquals("0KB", set.CacheSpace);
	}

	@Test
	public void userRecordFields() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// With no User entry, the user is not logged in and the ID is empty.
		assertFalse(wx.checkLogin(ctx));
		assertEquals("", wx.getUserID(ctx));
		// The record is '|'-separated: field 2 holds the ID and field 3 the name.
		wx.saveSetting(ctx, "User", "ok|1|10007|reader|pw|0||0|0|7|0");
		assertTrue(wx.checkLogin(ctx));
		assertEquals("10007", wx.getUserID(ctx));
		assertEquals("reader", wx.getUsername(ctx));
		// The cast unboxes the Integer so assertEquals compares ints.
		assertEquals(0, (int) wx.isVip(ctx));
	}
}

/*
 * Exercises the address-book friends screen with fake contacts providers registered under the
 * contacts authority. AddressBook answers the contact-list query and the per-contact phone query
 * from a fixed table; SlowAddressBook holds those queries until its latch opens, so a test can
 * leave the screen mid-read. Tests log in and open the screen, then check the joined and
 * not-joined lists, the profile and SMS intents, that no server match call follows a back press,
 * and the header when nothing is read.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * 好友线圈：通讯录里用线圈的好友（服务端按手机号认出）和他们加入的线圈数，点开看资料；
 * 没用线圈的好友用短信邀请，微信邀请要有微信。
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookFriendsActivityTest extends GroupScreens {

	/** 手机的通讯录：{_id, 名字, 手机号} */
	public static class AddressBook extends ReadOnlyProvider {
		/**
		 * The _id in each row is what the phone query's selection has to name.
		 */
		static final String[][] PEOPLE = { { "1", "小李", "13912340003" }, { "2", "王五", "13800009999" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Columns follow the caller's projection, so row() fills values by column name and any
			// column not supplied stays null.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] p : PEOPLE) {
				// The contacts URI gives one row per person with HAS_PHONE_NUMBER 1; the phone URI
				// gives only the person whose selection is exactly CONTACT_ID=_id; any other URI
				// gives an empty cursor.
				if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
					c.addRow(row(projection, ContactsContract.Contacts.DISPLAY_NAME, p[1], ContactsContract.Contacts.HAS_PHONE_NUMBER,
							1, ContactsContract.Contacts._ID, p[0]));
				} else if (uri.equals(Phone.CONTENT_URI) && selection.equals(Phone.CONTACT_ID + "=" + p[0])) {
					c.addRow(row(projection, Phone.NUMBER, p[2], Phone.DISPLAY_NAME, p[1], Phone.TYPE, Phone.TYPE_MOBILE));
				}
			}
			return c;
		}

		/**
		 * keyValues alternate column name and value, and a column takes the value of the last
		 * matching name, e.g. projection {_id, display_name} with (display_name, "x", _id, "1")
		 * gives {"1", "x"}.
		 */
		static Object[] row(String[] projection, Object... keyValues) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				for (int k = 0; k < keyValues.length; k += 2) {
					if (projection[i].equals(keyValues[k])) {
						row[i] = keyValues[k + 1];
					}
				}
			}
			return row;
		}

	}

	@Test
	public void friendsInGroupsAndInvitations() throws Exception {
		// Registered before login and opening, so the screen's contact reads reach this provider.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		login();
		final AddressBookFriendsActivity a = open(AddressBookFriendsActivity.class, intent(AddressBookFriendsActivity.class));
		// The joined section turns visible only after contacts were read and matched by the
		// server.
		waitFor(() -> a.findViewById(R.id.v_jion).getVisibility() == View.VISIBLE);
		assertEquals("1位好友已加入线圈", text(a, R.id.tv_join));
		assertEquals("1位好友未加入线圈", text(a, R.id.tv_nojion));
		ListView join = (ListView) a.findViewById(R.id.lv_join);
		View friend = join.getAdapter().getView(0, null, join);
		assertEquals("小李", ((TextView) friend.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("已加入1个线圈", ((TextView) friend.findViewById(R.id.tv_number)).getText().toString());
		// Clicking a joined friend starts the profile screen with that user's object id as the
		// object extra.
		join.performItemClick(friend, 0, 0);
		Intent profile = started(a);
		assertEquals(UserInfoActivity.class.getName(), className(profile));
		assertEquals("u13@User@u13", profile.getStringExtra("object"));

		ListView others = (ListView) a.findViewById(R.id.lv_nojoin);
		View other = others.getAdapter().getView(0, null, others);
		assertEquals("王五", ((TextView) other.findViewById(R.id.tv_name)).getText().toString());
		// The SMS invite is started for result with an smsto: URI for the contact's number and a
		// body that greets them by name.
		other.findViewById(R.id.btn_sms).performClick();
		ShadowActivity.IntentForResult sms = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
		assertEquals("smsto:13800009999", sms.intent.getDataString());
		assertTrue(sms.intent.getStringExtra("sms_body").startsWith("嗨~王五！"));
		// With the chat app not installed, the second invite shows a toast instead of starting
		// anything.
		other.findViewById(R.id.btn_wxinvite).performClick();
		assertEquals("未安装微信，或微信版本不支持分享到朋友圈", Screens.toast());
	}

	/** 读得慢的通讯录：读到GATE放行为止，不理会中断 */
	public static class SlowAddressBook extends AddressBook {
		/**
		 * Static and one-shot: after countDown it stays open for every later query in the same
		 * JVM.
		 */
		static final CountDownLatch GATE = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The count is checked again after each wakeup, so only countDown, never an interrupt,
			// lets the query through.
			while (GATE.getCount() > 0) {
				try {
					GATE.await();
				} catch (InterruptedException e) {
					// 读通讯录不因中断而停
				}
			}
			return super.query(uri, projection, selection, args, sort);
		}
	}

	/** 通讯录还在读时按返回键：界面关了，读完后不再去服务端认好友 */
	@Test
	public void backWhileReadingContacts() throws Exception {
		Robolectric.setupContentProvider(SlowAddressBook.class, ContactsContract.AUTHORITY);
		login();
		AtomicInteger matches = new AtomicInteger();
		// Counts calls to the server's contact-matching handler; a closed screen must leave it at
		// zero.
		m_Server.register("loadAppUsingMsgList", (store, account, params) -> {
			matches.incrementAndGet();
			return null;
		});
		AddressBookFriendsActivity a = open(AddressBookFriendsActivity.class, intent(AddressBookFriendsActivity.class));
		// Back is pressed while the provider is still held, so the read can only finish after the
		// screen is finishing.
		a.onBackPressed();
		SlowAddressBook.GATE.countDown();
		// About two seconds of main-looper idling and real sleeps gives background work and posted
		// callbacks time to reach the server if they were going to.
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertEquals(0, matches.get());
	}

	@Test
	public void noContacts() throws Exception {
		// No provider is registered here, so the contacts read finds nothing and the header says
		// no friend info was read.
		final AddressBookFriendsActivity a = open(AddressBookFriendsActivity.class, intent(AddressBookFriendsActivity.class));
		waitFor(() -> "未读取到好友信息".equals(text(a, R.id.tvHeaderTitle)));
		assertEquals(View.GONE, a.findViewById(R.id.v_jion).getVisibility());
	}
}

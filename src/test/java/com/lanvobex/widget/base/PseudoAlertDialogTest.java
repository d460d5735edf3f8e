/*
 * Robolectric tests that drive PseudoAlertDialog through its real hosting path: show() on a host
 * AlertDialogActivity starts another AlertDialogActivity for result, and open() replays that
 * intent to build the dialog screen. The tests then click the screen's views and check what
 * reaches the builder's listeners, recorded in order in the events list. They cover button order,
 * the checkbox, single and multi choice lists, a custom view with a toast button, and cancel
 * versus dismiss. They also cover control of an open dialog (toast text, progress, button
 * enabling, permissions, dismiss), the access dialog passing a tree-picker result to a message
 * bus, and the application's builder factory.
 */
package com.lanvobex.widget.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.activity.BaseActivity;
import app.activity.DialogParams;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.PseudoAlertDialogAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PseudoAlertDialogTest {
	/**
	 * Each listener appends its name and which argument, so both call order and button codes are
	 * checked; tests clear it between dialogs.
	 */
	private final List<String> events = new ArrayList<>();

	/** An app activity (the dialog activity itself, built from the manifest) hosting dialogs */
	private static AlertDialogActivity host() {
		// setup() takes the activity through to resumed, so it can start the dialog activity.
		return Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
	}

	/** Starts the dialog the host asked for, as Android would */
	private static ActivityController<AlertDialogActivity> open(Activity host) {
		// Each call takes the next recorded start from the host, so every show() needs its own
		// open().
		final Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
	}

	private DialogInterface.OnClickListener click(final String name) {
		// which is the button constant, e.g. negative gives "neg-2" and neutral "neu-3", or the
		// item position for lists.
		return (d, which) -> events.add(name + which);
	}

	@Test
	public void accessDialogOpensTreePickerAndGrantReachesBus() {
		final AlertDialogActivity host = host();
		BaseActivity.registerSettingsActivity(host);
		// the device's primary volume, which the picker opens at
		shadowOf(host.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
				new File("/storage/emulated/0"), "Internal storage", UserHandle.getUserHandleForUid(0), "mounted").setIsPrimary(true).build());
		final List<Object> setup = new ArrayList<>();
		// Keeps the object of each msg_setup_folder message on main_msg_bus; the granted tree uri
		// is expected to arrive here.
		MsgBus.Helper.subscribeTo(host, R.id.main_msg_bus, (b, what, a1, a2, obj) -> { if(what == R.id.msg_setup_folder) setup.add(obj); });

		final DialogParams params = new DialogParams();
		params.showDialog = true;
		params.title = "Music folder";
		params.text = "Allow access";
		params.persistable = true;
		BaseActivity.showAccessDialog(host, params);

		final AlertDialogActivity dialog = open(host).get();
		assertEquals("Music folder", ((FastTextView)dialog.findViewById(R.id._title)).getTextString());
		assertEquals("Allow access", ((TextView)dialog.findViewById(R.id._message_text)).getText().toString());
		final FastButton ok = dialog.findViewById(R.id._button_positive);
		assertEquals(View.VISIBLE, ok.getVisibility());
		// The params set no negative text, and the negative button is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id._button_negative).getVisibility());

		ok.performClick();
		assertTrue(dialog.isFinishing());
		// the click reached the builder's listener: the tree picker was started for a persistable grant
		final ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		// The result below is passed with this same request code, which routes it to the folder
		// grant handling.
		assertEquals(20002, picker.requestCode);
		// the picker's answer, as the activities built on BaseActivity hand it on
		final Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
		BaseActivity.handleActivityResult(host, picker.requestCode, Activity.RESULT_OK, new Intent().setData(tree));
		// Exactly one message, carrying the same uri the picker returned.
		assertEquals(List.of(tree), setup);
	}

	@Test
	public void buttonsCheckboxAndDismissReachTheBuilder() {
		final AlertDialogActivity host = host();
		final PseudoAlertDialog d = new PseudoAlertDialog.Builder(host).setTitle("Delete").setMessage(R.string.select_all)
				.setPositiveButton("Delete", click("pos")).setNegativeButton("Keep", click("neg")).setNeutralButton("Help", click("neu"))
				.setDismissOnNeutral(false).setDontShowAgain("Don't ask again", (dlg, which, checked) -> events.add("check" + checked))
				.setOnDismissListener(dlg -> events.add("dismiss")).show();
		assertTrue(d.isShowing());
		final AlertDialogActivity dialog = open(host).get();
		final FastLayout row = dialog.findViewById(R.id._buttons_container);
		final View pos = row.findChildOrThrow(R.id._button_positive), neg = row.findChildOrThrow(R.id._button_negative),
				neu = row.findChildOrThrow(R.id._button_neutral);
		// the row: neutral at the start, negative before positive at the end
		assertEquals(row.getPaddingLeft(), neu.getLeft());
		assertTrue(neg.getRight() < pos.getLeft());
		assertTrue(neu.getRight() < neg.getLeft());
		assertEquals("Select all", ((TextView)dialog.findViewById(R.id._message_text)).getText().toString());

		neu.performClick();
		// setDismissOnNeutral(false) keeps the dialog open after the neutral click.
		assertFalse(dialog.isFinishing());
		findCheckBox(dialog).performClick();
		neg.performClick();
		assertTrue(dialog.isFinishing());
		// Neutral gives -3, the checkbox reports true, negative gives -2, and the dismiss listener
		// runs after the click listener.
		assertEquals(List.of("neu-3", "checktrue", "neg-2", "dismiss"), events);
		// The object show() returned reports the closed state once the dialog activity finishes.
		assertFalse(d.isShowing());
	}

	/**
	 * Searches only the direct children of _content; the AssertionError fails the test when none
	 * is a CheckBox.
	 */
	private static CheckBox findCheckBox(AlertDialogActivity dialog) {
		final FastLayout content = dialog.findViewById(R.id._content);
		for(int i = 0; i < content.getChildCount(); i++) {
			if(content.getChildAt(i) instanceof CheckBox) return (CheckBox)content.getChildAt(i);
		}
		throw new AssertionError("no checkbox");
	}

	@Test
	public void listsReportItemsAndSelectAll() {
		final AlertDialogActivity host = host();
		// Initial selection is index 1, "High".
		new PseudoAlertDialog.Builder(host).setSingleChoiceItems(new CharSequence[]{"Low", "High"}, 1, click("item")).show();
		ListView list = findList(open(host).get());
		assertEquals(1, list.getCheckedItemPosition());
		// Clicking row 0 reports which = 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(List.of("item0"), events);

		events.clear();
		new PseudoAlertDialog.Builder(host).setMultiChoiceItems(new CharSequence[]{"A", "B", "C"}, new boolean[]{false, true, false},
				(dlg, which, checked) -> events.add(which + "=" + checked)).show();
		final AlertDialogActivity multi = open(host).get();
		list = findList(multi);
		// "B" started checked, so this click reports 1=false.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// no neutral button given: it selects all
		final FastButton all = multi.findViewById(R.id._button_neutral);
		assertEquals("SELECT ALL", all.getTextString());
		all.performClick();
		// Select all reports every item as checked in index order, including 1, which the click
		// had just unchecked.
		assertEquals(List.of("1=false", "0=true", "1=true", "2=true"), events);
		assertTrue(list.isItemChecked(2));
	}

	private static ListView findList(AlertDialogActivity dialog) {
		final FastLayout content = dialog.findViewById(R.id._content);
		for(int i = 0; i < content.getChildCount(); i++) {
			if(content.getChildAt(i) instanceof ListView) {
				final ListView list = (ListView)content.getChildAt(i);
				// A ListView has no child rows until laid out, so this fixed 300x400 layout gives
				// getChildAt rows to click.
				list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 300, 400);
				return list;
			}
		}
		throw new AssertionError("no list");
	}

	@Test
	public void customViewToastButtonAndCancel() {
		final AlertDialogActivity host = host();
		final PseudoAlertDialog d = new PseudoAlertDialog.Builder(host).setView(R.layout._dialog_content_with_icon)
				.setPositiveButton("OK", click("pos")).setToastButton(0, R.string.select_all, click("toast"))
				.setOnCancelListener(dlg -> events.add("cancel")).setOnDismissListener(dlg -> events.add("dismiss")).show();
		final AlertDialogActivity dialog = open(host).get();
		// the custom view is in the content, and the caller reaches it
		assertNotNull(dialog.findViewById(R.id._message_icon));
		// getView gives the _content container, not the root of the inflated layout.
		assertSame(dialog.findViewById(R.id._content), d.getView());
		final FastButton toast = dialog.findViewById(R.id._toast_button);
		assertEquals(View.VISIBLE, toast.getVisibility());
		toast.performClick();
		assertTrue(dialog.isFinishing());
		// The toast button reports which = BUTTON_TOAST, then the dialog dismisses.
		assertEquals(List.of("toast" + PseudoAlertDialogAPI.BUTTON_TOAST, "dismiss"), events);

		events.clear();
		new PseudoAlertDialog.Builder(host).setTitle("Scan").setNegativeButton("Stop", null)
				.setOnCancelListener(dlg -> events.add("cancel")).setOnDismissListener(dlg -> events.add("dismiss")).show();
		final AlertDialogActivity second = open(host).get();
		// Back cancels the dialog, so cancel runs before dismiss.
		second.onBackPressed();
		assertTrue(second.isFinishing());
		assertEquals(List.of("cancel", "dismiss"), events);
	}

	@Test
	public void remoteControlOfAnOpenDialog() {
		final AlertDialogActivity host = host();
		final PseudoAlertDialog d = new PseudoAlertDialog.Builder(host).setTitle("Import").setPositiveButton("Go", null)
				.setNeutralButton("More", null).setCancelable(true)
				.setOnActivityRequestPermissionResultListener((dlg, grants) -> events.add("granted" + grants[0]))
				.setOnDismissListener(dlg -> events.add("dismiss")).show();
		final AlertDialogActivity dialog = open(host).get();

		// The markup is parsed: the text reads "Done" and carries spans.
		d.toToast("<b>Done</b>");
		final TextView toastText = (TextView)((ViewGroup)dialog.findViewById(R.id._toast)).getChildAt(0);
		assertEquals("Done", toastText.getText().toString());
		assertTrue(toastText.getText() instanceof android.text.Spanned);
		// a 0 button resource means no button
		d.toToast(R.string.select_all, 0);
		// The activity-side lookup reaches the same dialog; once the looper runs, the later call's
		// text is shown.
		PseudoAlertDialog.getPseudoAlertDialog(dialog).toToast(R.string.ok, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dialog.getString(R.string.ok), toastText.getText().toString());

		d.setPositiveButtonEnabled(false);
		d.setNeutralButtonEnabled(false);
		assertFalse(dialog.findViewById(R.id._button_positive).isEnabled());
		assertFalse(dialog.findViewById(R.id._button_neutral).isEnabled());

		// a progress hint that can't be canceled
		d.toProgress("Working");
		assertEquals("Working", toastText.getText().toString());
		// Back leaves the dialog open while the progress state is shown, despite
		// setCancelable(true).
		dialog.onBackPressed();
		assertFalse(dialog.isFinishing());

		d.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"});
		assertEquals("android.permission.RECORD_AUDIO", shadowOf(dialog).getLastRequestedPermission().requestedPermissions[0]);
		// The result is fed straight in; grant 0 is PERMISSION_GRANTED and reaches the listener as
		// "granted0".
		dialog.onRequestPermissionsResult(1000, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{0});
		assertEquals(List.of("granted0"), events);

		d.dismiss();
		// Dismissing from the caller finishes the activity, and the dismiss listener runs once,
		// after the grant.
		assertTrue(dialog.isFinishing());
		assertEquals(List.of("granted0", "dismiss"), events);
	}

	@Test
	public void titleWithOnlyANeutralButtonShowsIt() {
		final AlertDialogActivity host = host();
		// built through the factory the Application serves; an activity that can't host dialogs gets none
		final PseudoAlertDialogAPI.BuilderFactory factory = (PseudoAlertDialogAPI.BuilderFactory)RuntimeEnvironment.getApplication()
				.getSystemService(PseudoAlertDialogAPI.BuilderFactory.SERVICE_NAME);
		// A plain Activity, not a dialog host, gets a null builder.
		assertNull(factory.newBuilder(Robolectric.buildActivity(Activity.class).get()));
		factory.newBuilder(host).setTitle("Restart needed").setNeutralButton("Restart now", click("neu")).show();
		final AlertDialogActivity dialog = open(host).get();
		final FastButton restart = dialog.findViewById(R.id._button_neutral);
		assertEquals(View.VISIBLE, restart.getVisibility());
		restart.performClick();
		// A dialog with only a neutral button still shows it, reports -3 and closes on click.
		assertEquals(List.of("neu-3"), events);
		assertTrue(dialog.isFinishing());
	}
}

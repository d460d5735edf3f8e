package com.lanvobex.widget.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PseudoAlertDialogTest {
	private final List<String> events = new ArrayList<>();

	/** An app activity (the dialog activity itself, built from the manifest) hosting dialogs */
	private static AlertDialogActivity host() {
		return Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
	}

	/** Starts the dialog the host asked for, as Android would */
	private static ActivityController<AlertDialogActivity> open(Activity host) {
		final Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
	}

	private DialogInterface.OnClickListener click(final String name) {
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
		assertEquals(View.GONE, dialog.findViewById(R.id._button_negative).getVisibility());

		ok.performClick();
		assertTrue(dialog.isFinishing());
		// the click reached the builder's listener: the tree picker was started for a persistable grant
		final ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		assertEquals(20002, picker.requestCode);
		// the picker's answer, as the activities built on BaseActivity hand it on
		final Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
		BaseActivity.handleActivityResult(host, picker.requestCode, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(List.of(tree), setup);
	}
}

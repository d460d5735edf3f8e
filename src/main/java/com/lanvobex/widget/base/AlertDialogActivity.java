/*
 * Shows a dialog-like activity described entirely by intent extras and talks to its caller over
 * the gui message bus, keyed by an integer serial. onApplyTheme derives dialogType and the theme
 * suffix from which extras are present; onCreate reads that dialogType to choose content, icon,
 * list and buttons. Large values (views, spanned messages, drawables) come from
 * PseudoAlertDialog's weak maps under the same serial. User actions go out as
 * msg_event_alertDialog_on events, and commands come back through onBusMsg, which acts only on
 * msg_wish_alertDialog messages whose serial matches this dialog.
 */
package com.lanvobex.widget.base;

import app.activity.BaseActivity;
import app.activity.SkinManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;

import java.lang.ref.WeakReference;

/**
 * A standalone activity that emulates dialog, or used as a recipient intent by PseudoAlertDialog.<br>
 */
public class AlertDialogActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener, MsgBus.MsgBusSubscriber, DialogHelper.Callback{
	/**
	 * Holds the most recently started instance weakly; getInstance returns null before any onStart
	 * or once the activity has been collected.
	 */
	private static volatile WeakReference<AlertDialogActivity> instance;

	/**
	 * Stays MsgBus.EMPTY until the end of onCreate and is reset to it in onDestroy, so dispatches
	 * outside that span do not reach the gui bus.
	 */
	private MsgBus msgBus = MsgBus.EMPTY;

	// Incoming
	public static final int MSG_SET_TITLE = 5; // [title]
	public static final int MSG_SET_NON_CANCELABLE_AND_HINT = 6;// [hint]
	public static final int MSG_SET_CANCELABLE_AND_HINT = 7;// [hint]
	public static final int MSG_SHOW_TOAST_TEXT = 8;// [text]
	public static final int MSG_SET_POSITIVE_BUTTON_ENABLED = 10;// [boolean enabled]
	public static final int MSG_REQUEST_PERMISSIONS = 12; // [String[] permissions]
	public static final int MSG_SET_NEUTRAL_BUTTON_ENABLED = 16; // [boolean enabled]

	// Outgoing
	public static final int MSG_CHECKED = 9;
	/**
	 * Sent with a PseudoAlertDialog.PermissionResult; MSG_EXTRA_ACTIVITY_RESULT_FINISHED below
	 * carries a PseudoAlertDialog.ActivityResult.
	 */
	public static final int MSG_PERMISSIONS_REQUEST_FINISHED = 13;
	public static final int MSG_EXTRA_ACTIVITY_RESULT_FINISHED = 11;

	/**
	 * Identifies this dialog in every bus message and is the key into PseudoAlertDialog's weak
	 * maps; it is 0 when EXTRA_SERIAL is absent.
	 */
	int serial;

	private int layoutRes = R.layout._dialog;

	private FastLayout contentLayout;
	private ListView listView;

	// 0 - not inited, 1 - info, 2 - message + buttons, 3 - list, 4 - message + vertical buttons, 5 - no title, 6 - no title + vertical buttons, 7 - custom view without padding
	private int dialogType;

	// 1 - dismissed as canceled, 2 - plain dismiss
	private int dismissReason = 2;

	/**
	 * True only when the neutral button was taken over as "select all" for a multiple-choice list.
	 */
	private boolean selectAllEnabled;

	private Intent intent;

	/**
	 * Read from extras only for list dialogs, so for every other type it stays CHOICE_MODE_NONE
	 * and onItemClick never encodes deselection.
	 */
	private int choiceMode = ListView.CHOICE_MODE_NONE;

	private boolean cancelable;

	public static AlertDialogActivity getInstance(){
		return instance != null ? instance.get() : null;
	}

	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();

		// Announces with event code 15 that the window is attached.
		msgBus.dispatch(this, R.id.msg_event_alertDialog_on, 15, serial, null);
	}

	@Override
	public void onStart(){
		super.onStart();

		instance = new WeakReference<AlertDialogActivity>(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		// The serial is read before super.onCreate so it is already set if anything dispatches
		// during base initialization.
		intent = getIntent();
		serial = intent.getIntExtra("EXTRA_SERIAL", 0);

		super.onCreate(savedInstanceState);
		// On failure the method returns before subscribing, leaving msgBus as EMPTY.
		if(!initContentView(layoutRes)) return;

		cancelable = intent.getBooleanExtra("EXTRA_CANCELABLE", true);

		contentLayout = (FastLayout)findViewById(R.id._content);

		final CharSequence title = intent.getCharSequenceExtra("EXTRA_TITLE");
		if(title != null) setTitle(title);

		final int viewRes = intent.getIntExtra("EXTRA_VIEW", 0);
		final boolean hasWeakView = intent.getBooleanExtra("EXTRA_HAS_WEAK_MAP_VIEW", false);

		if(viewRes != 0 || hasWeakView){
			if(viewRes != 0){
				getLayoutInflater().inflate(viewRes, contentLayout, true);

				// Registers the container holding the inflated resource so the caller can look up
				// its child views by serial.
				PseudoAlertDialog.views.put(serial, new WeakReference<View>(contentLayout));
			} else{
				// If the caller's view has been collected, the content area is left empty.
				final WeakReference<View> viewRef = PseudoAlertDialog.views.get(serial);
				if(viewRef != null){
					final View view = viewRef.get();
					if(view != null){
						// Foreign layout params are replaced with full-size FastLayout params
						// carrying the same flag bits that createListView uses.
						if(view.getLayoutParams() instanceof FastLayout.FastLayoutParams) contentLayout.addView(view, view.getLayoutParams());
						else{ // not our's
							final FastLayout.FastLayoutParams lp = new FastLayout.FastLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							lp.flags |= 0x6000000;
							contentLayout.addView(view, lp);
						}
					}
				}
			}
		} else{
			final CharSequence message = intent.getCharSequenceExtra("EXTRA_MESSAGE");
			if(!Utils.isEmpty(message)){
				// dialogType is only assigned in onApplyTheme; if that has not run it is 0 and
				// none of the type checks here match.
				if(dialogType == _DIALOG_TYPE_LIST){
					getLayoutInflater().inflate(R.layout._dialog_content_with_icon_side_header, contentLayout, true);
				} else {
					getLayoutInflater().inflate(R.layout._dialog_content_with_icon, contentLayout, true);
				}
				// Every type resolves to _message_icon except the info type, which uses
				// _message_info_icon.
				final int iconViewId = dialogType == _DIALOG_TYPE_MESSAGE || dialogType == _DIALOG_TYPE_VERTICAL_BUTTONS || dialogType == _DIALOG_TYPE_NO_TITLE || dialogType == _DIALOG_TYPE_NO_TITLE_VERTICAL_BUTTONS || dialogType == _DIALOG_TYPE_LIST ? R.id._message_icon : dialogType == _DIALOG_TYPE_INFO ? R.id._message_info_icon
															: R.id._message_icon;
				// The info type never fills the text view; its message is shown as toast text
				// further down instead.
				if(dialogType == _DIALOG_TYPE_MESSAGE || dialogType == _DIALOG_TYPE_VERTICAL_BUTTONS || dialogType == _DIALOG_TYPE_NO_TITLE || dialogType == _DIALOG_TYPE_NO_TITLE_VERTICAL_BUTTONS || dialogType == _DIALOG_TYPE_LIST){
					final TextView textView = (TextView)findViewById(R.id._message_text);

					// A Spanned message stored under this serial takes precedence over the plain
					// extra; the extra is used when none was stored or it was collected.
					CharSequence messageFromWeakMap = null;
					final WeakReference<Spanned> weakRef = PseudoAlertDialog.messages.get(serial);
					if(weakRef != null) messageFromWeakMap = weakRef.get();
					if(messageFromWeakMap == null) messageFromWeakMap = message;

					textView.setText(messageFromWeakMap);
				}

				final int iconRes = intent.getIntExtra("EXTRA_ICON", 0);
				final boolean hasIconInMap = intent.getBooleanExtra("EXTRA_HAS_WEAK_MAP_ICON", false);
				// A resource id wins over a drawable from the weak map, and the icon view is made
				// visible only when one of them was applied.
				if(iconRes != 0 || hasIconInMap){
					final View iconView = findViewById(iconViewId);
					boolean ok = false;

					// iconRes first
					if(iconRes != 0){
						if(iconView instanceof FastTextView) ((FastTextView) iconView).setCompoundDrawableRes(iconRes);
						else if(iconView instanceof ImageView) ((ImageView) iconView).setImageResource(iconRes);

						ok = true;
					} else{
						final WeakReference<Drawable> drawableRef = PseudoAlertDialog.drawables.get(serial);
						if(drawableRef != null){
							final Drawable d = drawableRef.get();
							if(d != null){
								if(iconView instanceof FastTextView) ((FastTextView) iconView).setCompoundDrawable(d);
								else if(iconView instanceof ImageView) ((ImageView) iconView).setImageDrawable(d);

								ok = true;
							}
						}
					}

					if(ok){
						iconView.setVisibility(View.VISIBLE);
					}
				}
			}

			// Lists are built whether or not a message was given; with CHOICE_MODE_NONE no list is
			// created at all.
			if(dialogType == _DIALOG_TYPE_LIST){
				choiceMode = intent.getIntExtra("EXTRA_CHOICE_MODE", ListView.CHOICE_MODE_NONE);
				if(choiceMode == ListView.CHOICE_MODE_SINGLE){
					ListView list = createListView();

					CharSequence[] items = intent.getCharSequenceArrayExtra("EXTRA_ITEMS");
					CharSequenceArrayAdapter adapter = new CharSequenceArrayAdapter(this, R.layout._dialog_list_item, items);

					// -1 means nothing is preselected; otherwise the list is scrolled so the
					// checked row sits 24dp from the top, e.g. density 2.0 gives 24*2+0.5 = 48.5,
					// truncated to 48px.
					final int checkedItem = intent.getIntExtra("EXTRA_CHECKED_ITEM", -1);

					list.setDivider(null);
					list.setOnItemClickListener(this);
					list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

					list.setAdapter(adapter);
					if(checkedItem != -1){
						list.setItemChecked(checkedItem, true);
						list.setSelectionFromTop(checkedItem, (int)(24 * getResources().getDisplayMetrics().density + 0.5f));
					}
				} else if(choiceMode == ListView.CHOICE_MODE_MULTIPLE){
					setupListItems();
				}
			} else if(dialogType == _DIALOG_TYPE_INFO){
				DialogBehavior.from(this).showToastText(title, message, false);
			}
		}

		// All types except info (and an uninitialized 0) get the button row.
		if((dialogType == _DIALOG_TYPE_VERTICAL_BUTTONS || dialogType == _DIALOG_TYPE_NO_TITLE_VERTICAL_BUTTONS) || dialogType == _DIALOG_TYPE_MESSAGE || dialogType == _DIALOG_TYPE_LIST || dialogType == _DIALOG_TYPE_NO_TITLE || dialogType == _DIALOG_TYPE_CUSTOM_NO_PADDING){
			final FastLayout buttonsContent = Utils.cast(findViewById(R.id._buttons_container));
			// A button whose extra is missing or empty is hidden together with its delimiter.
			setupButtonFromExtra(buttonsContent, R.id._button_positive, R.id._delim, "EXTRA_POSITIVE_BUTTON");
			setupButtonFromExtra(buttonsContent, R.id._button_negative, R.id._delim_2, "EXTRA_NEGATIVE_BUTTON");

			// No neutral button given for a multi choice list - use it as "select all"
			if(!setupButtonFromExtra(buttonsContent, R.id._button_neutral, R.id._delim_3, "EXTRA_NEUTRAL_BUTTON") && dialogType == _DIALOG_TYPE_LIST && choiceMode == ListView.CHOICE_MODE_MULTIPLE){
				setupButton(buttonsContent, R.id._button_neutral, R.id._delim_3, getString(R.string.select_all));
				selectAllEnabled = true;
			}

			DialogBehavior.from(this).layoutButtons();
		}

		// Checkbox changes are reported as MSG_CHECKED through onCheckedChanged.
		final CharSequence dontShowAgainText = intent.getCharSequenceExtra("EXTRA_DONT_SHOW_AGAIN");
		if(Utils.notEmpty(dontShowAgainText)){
			CheckBox dontShowAgain = new CheckBox(this);
			dontShowAgain.setText(dontShowAgainText);
			dontShowAgain.setOnCheckedChangeListener(this);
			FastLayout.FastLayoutParams lp = new FastLayout.FastLayoutParams(this, null, 0, R.style._dontShowAgainContainerLp);
			contentLayout.addView(dontShowAgain, lp);
		}

		final int toastButtonIconRes = intent.getIntExtra("EXTRA_TOAST_BUTTON_ICON", 0);
		final CharSequence toastButtonText = intent.getCharSequenceExtra("EXTRA_TOAST_BUTTON_TEXT");
		if(toastButtonIconRes != 0 || toastButtonText != null){
			DialogBehavior.from(this).setToastButton(toastButtonIconRes, toastButtonText, this);
		}

		// Subscribing last means bus commands such as button enabling arrive only after the views
		// they touch exist.
		msgBus = MsgBus.Helper.fromContextOrThrow(this, R.id.bus_gui);
		msgBus.subscribe(this);
	}

	/**
	 * Builds the multiple-choice list; EXTRA_CHECKED_ITEMS is applied by index, so checkedItems[i]
	 * marks row i.
	 */
	private void setupListItems(){
		ListView list = createListView();

		CharSequence[] items = intent.getCharSequenceArrayExtra("EXTRA_ITEMS");
		CharSequenceArrayAdapter adapter = new CharSequenceArrayAdapter(this, R.layout._dialog_multi_choice_item, items);

		final boolean[] checkedItems = intent.getBooleanArrayExtra("EXTRA_CHECKED_ITEMS");

		list.setDivider(null);
		list.setOnItemClickListener(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		list.setAdapter(adapter);
		if(checkedItems != null) for(int i = 0; i < checkedItems.length; i++){
			if(checkedItems[i]){
				list.setItemChecked(i, true);
			}
		}
	}
	
	/**
	 * Returns whether the button is shown, which lets the neutral-button caller fall back to
	 * "select all". A delimId of 0 means no delimiter; delimiters are only ever hidden here, never
	 * made visible.
	 */
	private boolean setupButton(FastLayout buttonsContent, int buttonId, int delimId, String text){
		final FastButton b = (FastButton)buttonsContent.findChildOrThrow(buttonId);

		View delim;
		if(delimId != 0){
			delim = buttonsContent.findChildOrNull(delimId);
		} else{
			delim = null;
		}
		boolean shown;

		if(text == null || text.length() <= 0){
			b.setVisibility(View.GONE);
			if(delim != null) delim.setVisibility(View.GONE);
			shown = false;
		} else{
			b.setLabel(text);
			b.setOnClickListener(this);
			b.setVisibility(View.VISIBLE);
			shown = true;
		}
		return shown;
	}

	private boolean setupButtonFromExtra(FastLayout buttonsContent, int buttonId, int delimId, String extra){
		final CharSequence text = intent.getCharSequenceExtra(extra);
		// A missing extra becomes null, which setupButton treats as "hide".
		return setupButton(buttonsContent, buttonId, delimId, text != null ? text.toString() : null);
	}

	private ListView createListView(){
		ListView list = new ListView(this);
		// Kept so the select-all handler can reach the list later.
		listView = list;
		list.setNestedScrollingEnabled(true);
		list.setCacheColorHint(0);
		list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

		FastLayout.FastLayoutParams lp = new FastLayout.FastLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.flags |= 0x6000000;

		contentLayout.addView(list, lp);
		return list;
	}

	@Override
	public void onDestroy(){
		// Unsubscribes before super.onDestroy; the EMPTY reset makes later dispatches skip the gui
		// bus.
		msgBus.unsubscribe(this);
		msgBus = MsgBus.EMPTY;

		super.onDestroy();
	}

	@Override
	public void onClick(View view){
		final int id = view.getId();

		// Each button sends its DialogInterface code and then dismisses unless its
		// EXTRA_DISMISS_ON_* extra is false (default true).
		if(id == R.id._button_positive){
			msgBus.dispatch(this, R.id.msg_event_alertDialog_on, DialogInterface.BUTTON_POSITIVE, serial, null);

			if(getIntent().getBooleanExtra("EXTRA_DISMISS_ON_POSITIVE", true)) DialogBehavior.from(this).dismiss(false, true);
		} else if(id == R.id._button_negative){
			msgBus.dispatch(this, R.id.msg_event_alertDialog_on, DialogInterface.BUTTON_NEGATIVE, serial, null);

			if(getIntent().getBooleanExtra("EXTRA_DISMISS_ON_NEGATIVE", true)) DialogBehavior.from(this).dismiss(false, true);
		} else if(id == R.id._button_neutral){
			// Select-all toggles every row to the opposite of row 0: with row 0 checked, all rows
			// are cleared and code 14 is sent with false.
			if(selectAllEnabled){
				if(choiceMode == ListView.CHOICE_MODE_MULTIPLE){
					ListView list = listView;
					if(list != null && list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
						int count = list.getCount();
						if(count > 0){
							boolean value = !list.isItemChecked(0);
							for(int i = 0; i < count; i++){
								list.setItemChecked(i, value);
							}
							msgBus.dispatch(this, R.id.msg_event_alertDialog_on, 14, serial, value ? true : false);
						}
					}
				}
			} else{
				msgBus.dispatch(this, R.id.msg_event_alertDialog_on, DialogInterface.BUTTON_NEUTRAL, serial, null);

				if(getIntent().getBooleanExtra("EXTRA_DISMISS_ON_NEUTRAL", true)) DialogBehavior.from(this).dismiss(false, true);
			}
		} else if(id == R.id._toast_button){
			// The toast button reports code -4 and always dismisses.
			msgBus.dispatch(this, R.id.msg_event_alertDialog_on, -4, serial, null);

			DialogBehavior.from(this).dismiss(false, true);
		}
	}
	
	@Override
	public final void onDismissed(boolean dur){
		// Reads as (cancelable && dur) || dismissReason == 1: event 1 means canceled, 2 a plain
		// dismiss; a bus request with msg 1 forces the canceled report even when not cancelable.
		if(cancelable && dur || dismissReason == 1){
			msgBus.dispatch(this, R.id.msg_event_alertDialog_on, 1, serial, null);
		} else{
			msgBus.dispatch(this, R.id.msg_event_alertDialog_on, 2, serial, null);
		}
	}

	@Override
	public void setTitle(CharSequence title){
		// Updates the custom title view first, then lets the base activity record the title.
		final View titleView = findViewById(R.id._title);
		if(titleView instanceof FastTextView) ((FastTextView) titleView).setText(title);
		else if(titleView instanceof TextView) ((TextView)titleView).setText(title);
		super.setTitle(title);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		// Deselection in multiple mode is sent as a negative position, e.g. unchecking row 3 sends
		// -3; row 0 maps to Integer.MIN_VALUE because -0 would equal a selection of row 0.
		if(choiceMode == ListView.CHOICE_MODE_MULTIPLE && !((ListView)parent).isItemChecked(position)){ // deselected
			if(position == 0) position = Integer.MIN_VALUE;
			else position = -position;
		}
		msgBus.dispatch(this, R.id.msg_event_alertDialog_on, 4, serial, position);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		msgBus.dispatch(this, R.id.msg_event_alertDialog_on, MSG_CHECKED, serial, isChecked ? Boolean.TRUE : Boolean.FALSE);
	}
	
	@Override
	public final boolean canDismiss(boolean set){
		// In DialogBehavior mode 2 a non-cancelable dialog refuses every dismiss; otherwise the
		// result is cancelable for set requests and true for the rest.
		if(DialogBehavior.from(this).mode == 2 && !cancelable) return false;
		return set ? cancelable : true;
	}
	
	@Override
	public final void onCancelRequested(){
		// Cancel requests such as back presses are ignored while the dialog is non-cancelable.
		if(cancelable) DialogBehavior.from(this).dismiss(true, true);
	}

	static final int _DIALOG_TYPE_INFO = 1;
	static final int _DIALOG_TYPE_MESSAGE = 2;
	static final int _DIALOG_TYPE_LIST = 3;
	static final int _DIALOG_TYPE_VERTICAL_BUTTONS = 4;
	static final int _DIALOG_TYPE_NO_TITLE = 5;
	static final int _DIALOG_TYPE_NO_TITLE_VERTICAL_BUTTONS = 6;
	static final int _DIALOG_TYPE_CUSTOM_NO_PADDING = 7;
	
	@Override
	public final void onApplyTheme(SkinManager skinManager, Resources.Theme theme){
		super.onApplyTheme(skinManager, theme);
		
		// Initial type
		intent = getIntent();
		// Precedence: a custom view with EXTRA_CUSTOM_NO_PADDING gives type 7, then EXTRA_ITEMS
		// gives the list type, then a title with no button extras gives info, else vertical
		// preference and title presence pick among 4, 6, 5 and 2. Example: a title plus a positive
		// button without vertical preference gives MESSAGE.
		dialogType = (intent.hasExtra("EXTRA_HAS_WEAK_MAP_VIEW")
				|| intent.hasExtra("EXTRA_VIEW")) && intent.getBooleanExtra("EXTRA_CUSTOM_NO_PADDING", false)
		? _DIALOG_TYPE_CUSTOM_NO_PADDING
		: (intent.hasExtra("EXTRA_ITEMS") ? _DIALOG_TYPE_LIST
		: (intent.hasExtra("EXTRA_TITLE") && !intent.hasExtra("EXTRA_POSITIVE_BUTTON") && !intent.hasExtra("EXTRA_NEGATIVE_BUTTON") && !intent.hasExtra("EXTRA_NEUTRAL_BUTTON") ? _DIALOG_TYPE_INFO
		: (intent.getBooleanExtra("EXTRA_PREFER_VERTICAL_BUTTONS", false) ? (intent.getCharSequenceExtra("EXTRA_TITLE") == null ? _DIALOG_TYPE_NO_TITLE_VERTICAL_BUTTONS : _DIALOG_TYPE_VERTICAL_BUTTONS)
			: (intent.getCharSequenceExtra("EXTRA_TITLE") == null ? _DIALOG_TYPE_NO_TITLE : _DIALOG_TYPE_MESSAGE)
		)));
		
		// Only CENTER_VERTICAL gravity yields "_centered"; the BOTTOM default leaves type null.
		// List and no-padding types keep it as a suffix ("_list_centered"), vertical-button and
		// no-title types drop it, and info and message keep it unchanged.
		String type = null;
		switch(intent.getIntExtra("EXTRA_PREFER_GRAVITY", Gravity.BOTTOM) & Gravity.VERTICAL_GRAVITY_MASK){
			case Gravity.CENTER_VERTICAL:
				type = "_centered";
				break;
			default:
				break;
		}
		
		if(dialogType == _DIALOG_TYPE_LIST) type = "_list" + Utils.emptyIfNull(type);
		else if(dialogType == _DIALOG_TYPE_VERTICAL_BUTTONS) type = "_vertical_buttons";
		else if(dialogType == _DIALOG_TYPE_NO_TITLE) type = "_no_title";
		else if(dialogType == _DIALOG_TYPE_NO_TITLE_VERTICAL_BUTTONS) type = "_no_title_vertical_buttons";
		else if(dialogType == _DIALOG_TYPE_CUSTOM_NO_PADDING) type = "_list" + Utils.emptyIfNull(type);

		applyTheme(skinManager, type, theme);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Forwards every activity result to the caller regardless of request code.
		msgBus.dispatch(this, R.id.msg_event_alertDialog_on, MSG_EXTRA_ACTIVITY_RESULT_FINISHED, serial, new PseudoAlertDialog.ActivityResult(requestCode, resultCode, data));
	}

	/**
	 * A null items array becomes an empty list, and null entries are replaced with "" in the
	 * passed array itself. Item ids equal positions, which is why stable ids can be claimed.
	 */
	static final class CharSequenceArrayAdapter extends ArrayAdapter<CharSequence>{
		public CharSequenceArrayAdapter(Context context, int resource, CharSequence[] items){
			super(context, resource, android.R.id.text1, replaceNulls(items));
		}

		private static CharSequence[] replaceNulls(CharSequence[] items){
			if(items == null) return new CharSequence[0];
			for(int i = 0; i < items.length; i++) if(items[i] == null) items[i] = "";
			return items;
		}

		@Override
		public final boolean hasStableIds(){
			return true;
		}

		@Override
		public final long getItemId(int position){
			return position;
		}
	}

	@Override
	public void onBusMsg(MsgBus h, int msgToId, int msg, int toSerial, Object obj){
		// Cases 1 and 2 record the reason before dismissing so that onDismissed reports it; case 3
		// finishes the activity directly without going through DialogBehavior.
		if(msgToId == R.id.msg_wish_alertDialog && toSerial == serial) switch(msg){
			case 1: // dismiss as canceled
			case 2:{ // dismiss
				dismissReason = msg;
				DialogBehavior.from(this).dismiss(false, true);
				break;
			}
			case 3:{
				finish();
				break;
			}
			case MSG_SET_TITLE:{
				// -- obj sanity check
				if(obj instanceof CharSequence) setTitle((CharSequence)obj);
				else setTitle(null);
				break;
			}
			case MSG_SET_NON_CANCELABLE_AND_HINT:{
				cancelable = false;
				// A hint that is not a CharSequence is replaced by an empty string.
				DialogBehavior.from(this).setHint(obj instanceof CharSequence ? ((CharSequence)obj).toString() : "");
				break;
			}
			case MSG_SET_CANCELABLE_AND_HINT:{
				cancelable = true;
				DialogBehavior.from(this).setHint(obj instanceof CharSequence ? ((CharSequence)obj).toString() : "");
				break;
			}
			case MSG_SHOW_TOAST_TEXT:{
				if(obj instanceof CharSequence) DialogBehavior.from(this).showToastText((CharSequence)obj, null, true);
				else if(obj instanceof PseudoAlertDialog.ToastInfo){
					final PseudoAlertDialog.ToastInfo toastInfo = (PseudoAlertDialog.ToastInfo)obj;
					DialogBehavior.from(this).showToast(toastInfo.text, toastInfo.icon, toastInfo.buttonText, true, toastInfo.duration);
				}
				break;
			}
			case MSG_SET_POSITIVE_BUTTON_ENABLED:{
				// Compares by identity with Boolean.TRUE, so any other object, including a
				// separately created true Boolean, disables the button.
				findViewById(R.id._button_positive).setEnabled(obj == Boolean.TRUE);
				break;
			}
			case MSG_SET_NEUTRAL_BUTTON_ENABLED:{
				findViewById(R.id._button_neutral).setEnabled(obj == Boolean.TRUE);
				break;
			}
			case MSG_REQUEST_PERMISSIONS:{
				// The result comes back through onRequestPermissionsResult, which forwards it
				// without checking request code 1000.
				requestPermissions((String[])obj, 1000);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		msgBus.dispatch(this, R.id.msg_event_alertDialog_on, MSG_PERMISSIONS_REQUEST_FINISHED, serial, new PseudoAlertDialog.PermissionResult(permissions, grantResults));
	}
}

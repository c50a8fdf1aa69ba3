/*
 * Settings screen built from PrefView rows. onCreate must call bindViews before syncPrefs, because
 * syncPrefs writes into the fields that bindViews assigns. Row clicks go through onClick, which
 * opens pickers, dialogs or other activities; those save to PowerPrefs when the user confirms.
 * Toggle flips go through onChange, which writes the matching PowerPrefs flag at once. Both the
 * style dialog and the status toggle check whether app notifications are enabled, and may open the
 * system notification settings.
 */
package net.evvolor.power.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import net.evvolor.power.R;
import net.evvolor.power.broadcast.UiFreshReceiver;
import net.evvolor.power.manager.DialogResultListener;
import net.evvolor.power.manager.MessageDialog;
import net.evvolor.power.manager.VolumeController;
import net.evvolor.power.manager.WheelPickerDialog;
import net.evvolor.power.module.shortcut.ShortCutHelper;
import net.evvolor.power.service.ChargedService;
import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.view.PrefView;
import net.evvolor.power.view.toast.ToastUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener,
		PrefView.OnPrefChangeListener {
	private PrefView intervalPref;
	private PrefView volumePref;
	private PrefView ringtonePref;
	private PrefView soundPref;
	private PrefView notifyPref;
	private PrefView fullRemindPref;
	private PrefView aboutPref;
	private PrefView lightPref;
	private PrefView shortcutPref;
	/**
	 * Volume percentage (0 to 100) read from PowerPrefs each time the volume dialog opens; it sets
	 * the seek bar's starting position.
	 */
	private int savedVolume;

	/**
	 * A new controller is created on every openVolumeDialog call, and each listener of that dialog
	 * stops it.
	 */
	private VolumeController volumeController;
	private boolean isFirstStart;
	private PrefView newsPref;

	@Override
	protected void onContentReady() {
	}

	/** 同步配置信息 */
	private void syncPrefs() {
		// Four toggles take their stored state here. soundPref reflects the disturb flag and
		// lightPref the low-battery reminder flag. aboutPref shows the version name as its
		// summary.
		notifyPref.setChecked(PowerPrefs.isStatusBar(this));
		soundPref.setChecked(PowerPrefs.isDisturb(this));
		lightPref.setChecked(PowerPrefs.isLowRemind(this));
		fullRemindPref.setChecked(PowerPrefs.isFullRemind(this));
		aboutPref.setSummary(CommonUtils.getAppVersionName(this));

	}

	/**
	 * Rows that open something get click listeners, and rows with a switch get change listeners.
	 * notifyPref gets both: a click opens the style dialog, and a flip runs onChange.
	 */
	private void bindViews() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		intervalPref = findViewById(R.id.interval_pref);
		volumePref = findViewById(R.id.charging_pref);
		ringtonePref = findViewById(R.id.ringtone_pref);
		notifyPref = findViewById(R.id.status_pref);
		aboutPref = findViewById(R.id.about_pref);
		soundPref = findViewById(R.id.disturb_pref);
		newsPref = findViewById(R.id.news_pref);
		fullRemindPref = findViewById(R.id.full_pref);
		lightPref = findViewById(R.id.light_pref);
		shortcutPref = findViewById(R.id.pref_shortcut);
		intervalPref.setOnClickListener(this);
		volumePref.setOnClickListener(this);
		ringtonePref.setOnClickListener(this);
		aboutPref.setOnClickListener(this);
		notifyPref.setOnClickListener(this);
		newsPref.setOnClickListener(this);
		shortcutPref.setOnClickListener(this);

		notifyPref.setOnPrefenceChangeListener(this);
		soundPref.setOnPrefenceChangeListener(this);
		lightPref.setOnPrefenceChangeListener(this);

		fullRemindPref.setOnPrefenceChangeListener(this);
		newsPref.setVisibility(View.GONE);

	}

	private void showIntervalDialog() {
		// Stored low-power values and picker values differ by this offset. A stored 20 opens the
		// picker at 15, and a picked which of 10 is saved as 15.
		int offset = 5;
		int lowPower = PowerPrefs.getLowPower(this);
		WheelPickerDialog dialogPicker = new WheelPickerDialog(this, lowPower - offset, 6, 46);
		dialogPicker.setTitle(R.string.pref_title_interval);
		dialogPicker.setIcon(R.drawable.ic_shutdown_24dp);
		dialogPicker.setOnResultListener(new DialogResultListener() {
			@Override
			public void onResult(Dialog dialog, int which, String result) {
				PowerPrefs.setLowPower(SettingActivity.this, (which + offset));
			}
		});
		dialogPicker.show();
	}

	/**
	 * Each of the three images stores a style number (0, 1 or 2), starts ChargedService through
	 * ContextCompat.startForegroundService, and dismisses the dialog. That dismissal also runs the
	 * notification check below.
	 */
	private void showChargeModeDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.picker_mode_layout, null);
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setContentView(view);
		dialog.setTitle(R.string.show_mode);
		dialog.setTitleIconRes(R.drawable.ic_notifycaion_24dp);
		dialog.setPositiveClick(null);
		dialog.setNegativeVisible(false);
		ImageView defaultImg = view.findViewById(R.id.iv_default);
		defaultImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default image maps to style 0, the rock image to 1 and the shenlan image to
				// 2.
				PowerPrefs.setStatusStyle(SettingActivity.this, 0);
				Intent intent = new Intent(SettingActivity.this, ChargedService.class);
				ContextCompat.startForegroundService(SettingActivity.this, intent);
				dialog.dismiss();
			}
		});
		ImageView rImg = view.findViewById(R.id.iv_rock);
		rImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PowerPrefs.setStatusStyle(SettingActivity.this, 1);
				Intent intent = new Intent(SettingActivity.this, ChargedService.class);
				ContextCompat.startForegroundService(SettingActivity.this, intent);
				dialog.dismiss();
			}
		});
		ImageView sImg = view.findViewById(R.id.iv_shenlan);
		sImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PowerPrefs.setStatusStyle(SettingActivity.this, 2);
				Intent intent = new Intent(SettingActivity.this, ChargedService.class);
				ContextCompat.startForegroundService(SettingActivity.this, intent);
				dialog.dismiss();
			}
		});
		// Runs on every dismissal, including after a style pick. If notifications are off for the
		// app, it opens the system notification settings for this package and uid, where a screen
		// resolves the intent.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!NotificationManagerCompat.from(SettingActivity.this).areNotificationsEnabled()) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					// The literal "app_package" and "app_uid" extras are the keys older platform
					// settings screens read. EXTRA_APP_PACKAGE is the key newer ones use, so all
					// three are sent.
					intent.putExtra("app_package", getPackageName());
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					intent.putExtra("app_uid", getApplicationInfo().uid);
					if (ActivityLauncher.canResolveIntent(SettingActivity.this, intent)) {
						startActivity(intent);
					}
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		bindViews();
		syncPrefs();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action-bar up arrow closes this screen with a fade instead of the default
		// transition.
		if (id == android.R.id.home) {
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The stored volume is a percentage, and the seek bar's max of 100 keeps progress on the same
	 * scale. Nothing is persisted until the OK button is pressed.
	 */
	public void openVolumeDialog() {
		volumeController = new VolumeController(this);
		// 做好保存之前的音量
		savedVolume = PowerPrefs.getVolume(this);
		// 初始化视图
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.volume_content_layout, null);
		final TextView volumeText = view.findViewById(R.id.volumeText);
		final SeekBar seekBar = view.findViewById(R.id.adjustSeekBar);
		// 初始化视图 end
		int curValue = savedVolume;
		seekBar.setMax(100);
		seekBar.setProgress(curValue);
		seekBar.setSaveEnabled(true);
		volumeText.setText(getString(R.string.current_volume) + curValue + "%");

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A preview plays only when the user lets go of the bar, at progress divided by
				// 100. A progress of 40, for example, plays at 0.4F. Touching the bar again stops
				// the previous preview.
				volumeController.play(seekBar.getProgress() / 100.0F, false, false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				volumeController.stop();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				volumeText.setText(getString(R.string.current_volume) + progress + "%");
			}
		});
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setContentView(view);
		dialog.setTitle(R.string.default_volume);
		dialog.setTitleIconRes(R.drawable.ic_volume_24dp);
		// The OK button is attached through setNegativeButton, and it is the only path that saves
		// the seek bar's progress as the new volume.
		dialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = seekBar.getProgress();
				PowerPrefs.setVolume(SettingActivity.this, progress);
				volumeController.stop();
				try {
					finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		// The other button only stops playback and closes, so the stored volume keeps its old
		// value.
		dialog.setPositiveClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				volumeController.stop();
				dialog.dismiss();
			}
		});
		// Stops playback on every way the dialog closes, including dismissal without either
		// button.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				volumeController.stop();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Rows are told apart by object identity with the bound fields, so only the rows wired in
		// bindViews reach a branch.
		if (v == intervalPref) {
			showIntervalDialog();
		} else if (v == volumePref) {
			openVolumeDialog();
		} else if (v == ringtonePref) {
			Intent intent = new Intent(this, SelectedRingtone.class);
			// The chosen ringtone comes back through onActivityResult, matched by
			// REQUEST_RINGTONE_CODE.
			startActivityForResult(intent, REQUEST_RINGTONE_CODE);
		} else if (v == aboutPref) {
			ActivityLauncher.startActivityWithAnimation(this, new Intent(this, AboutActivity.class), v);
		} else if (v == notifyPref) {
			showChargeModeDialog();
		} else if (v == newsPref) {
			ActivityLauncher.startActivityWithAnimation(this, new Intent(this, NewsActivity.class), v);
		} else if (v == shortcutPref) {
			ShortCutHelper.addOneKeyLockShortcut(this);
		}
	}

	private static final int REQUEST_RINGTONE_CODE = 111;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than RESULT_OK returns here, so super.onActivityResult runs only
		// for OK results.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQUEST_RINGTONE_CODE:
				// Reads the "ringtoneUri" extra from the returned intent, stores it as the
				// ringtone, and shows the raw path in a long toast.
				Bundle bundle = data.getExtras();
				String path = bundle.getString("ringtoneUri");
				PowerPrefs.setRingtone(this, path);
				Toast.makeText(this, path, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			break;

		default:
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onChange(PrefView view, Object obj) {
		// The cast assumes every registered row reports a Boolean; all four rows given this
		// listener in bindViews are toggles.
		boolean val = (Boolean) obj;
		if (view == soundPref) {
			PowerPrefs.setDisturb(this, val);
		} else if (view == notifyPref) {
			PowerPrefs.setStatusBar(this, val);
			// The charge receiver is registered again after every status-bar change, whether the
			// toggle was turned on or off.
			UiFreshReceiver.registerChargeReceiver(this);
			// hasToggled starts false, so the first notifyPref change handled here only stores the
			// value. On later changes that turn it on, disabled notifications open the system
			// settings page, or show an error toast if no screen resolves. Enabled notifications
			// show a progress toast instead.
			if (val && hasToggled) {
				if (!NotificationManagerCompat.from(SettingActivity.this).areNotificationsEnabled()) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra("app_package", getPackageName());
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					intent.putExtra("app_uid", getApplicationInfo().uid);
					if (ActivityLauncher.canResolveIntent(this, intent)) {
						startActivity(intent);
					} else {
						Toast.makeText(this, "activity match error", Toast.LENGTH_SHORT).show();
					}
				} else {
					ToastUtils.show(this, "正在开启...", Toast.LENGTH_LONG, 4);
				}
			}
			hasToggled = true;
		} else if (view == fullRemindPref) {
			PowerPrefs.setFullRemind(this, val);
		} else if (view == lightPref) {
			PowerPrefs.setLowRemind(this, val);
		}

		// Logs the row's value together with the new boolean for every toggle change, whichever
		// row sent it.
		ChangeLogger.logDebug("ChargeHelper_debug", view.getValue() + " " + val);
	}

	/**
	 * Set true after the first notifyPref change and never reset, so it guards only that first
	 * change.
	 */
	private boolean hasToggled;
}

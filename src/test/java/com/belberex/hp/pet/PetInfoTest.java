/*
 * Robolectric tests of the pet info job on both of its screens, PetInfoActivity and
 * HappyPetMainActivity opened with "showPetInfo". They cover loading the pet, saving edits, failed
 * saves, the breed picker and its side bar, the birthday picker, camera and gallery photos that
 * are cropped and uploaded, and pinyin sorting of Chinese breed names. Before each test an
 * HttpBackend and an XmppServer start from the same sample data file, and the app signs in to
 * XMPP. Checks then read the backend's device JSON and images, the XMPP server's view of each
 * feeder, and the local database. After each test both hosts stop and the Configuration statics
 * the tests touch are reset, so no sign-in or flag carries over.
 */
package com.belberex.hp.pet;

import com.belberex.hp.Wait;

import static com.belberex.hp.Wait.waitFor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.activity.PetInfoActivity;
import com.belberex.hp.core.AppInitializer;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.view.sortlistview.CharacterParser;
import com.belberex.hp.view.sortlistview.PinyinComparator;
import com.belberex.hp.view.sortlistview.SideBar;
import com.belberex.hp.view.sortlistview.SortModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import com.sun.net.httpserver.HttpServer;

import com.belberex.hp.screens.Screens;

import hosts.HttpBackend;
import hosts.XmppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, pet info: the two screens of one job, PetInfoActivity (extra "device") and
 * HappyPetMainActivity's "showPetInfo", with the HTTP stand-in (the pets of stubs/data/sample.json)
 * and the XMPP stand-in (the feeders) as hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class PetInfoTest {

	/**
	 * Both hosts load their accounts, devices, pets and images from this file.
	 */
	private static final File SAMPLE = new File("stubs/data/sample.json");
	private static final String USER = "13800000000";

	@Rule
	public FreshServices freshServices = new FreshServices();

	private HttpBackend http;
	private XmppServer xmpp;

	@Before
	public void startHostsAndLogIn() throws Exception {
		// Hosts start and the XMPP port property is set before the app is initialised and signs
		// in.
		http = HttpBackend.start(SAMPLE);
		xmpp = XmppServer.start(SAMPLE);
		System.setProperty("hp.xmpp.port", String.valueOf(xmpp.port()));
		O2obCacheManager.cacheUserInfo(USER, "secret", "PHONE");
		// A local user row with a nickname, saved next to the cached credentials.
		O2obUser user = new O2obUser();
		user.setUsername(USER);
		user.setUsertype("PHONE");
		user.setNickname("Amy");
		O2obUserService.getInstance().saveO2obUser(user);
		AppInitializer.init(RuntimeEnvironment.getApplication());
		final AtomicBoolean loggedIn = new AtomicBoolean();
		// The assertion right after init expects the callback to have run with true by the time
		// init returns.
		OpenFireManager.init(new GeneralCallback() {
			@Override
			public void getReturn(boolean ok) {
				loggedIn.set(ok);
			}
		});
		assertTrue(loggedIn.get());
		// the login fetches the signing key; the stand-in checks no signature
		waitFor(() -> Configuration.AUTH_SECRET.length() > 0);
	}

	@After
	public void stopHosts() {
		// Closes the app's XMPP connection before the server stops, then clears the port property
		// and the Configuration statics: keys emptied, signed out, crop flag off, user null.
		Wait.closeXmpp();
		xmpp.stop();
		http.stop();
		System.clearProperty("hp.xmpp.port");
		Configuration.AUTH_KEY = "";
		Configuration.AUTH_SECRET = "";
		Configuration.isLogin = false;
		Configuration.isOpenCameraCropPhoto = false;
		Configuration.setO2obUser(null);
	}

	/** A device of the account as the sync stores it: server id, feeder id, name, icon file name. */
	private static Device device(long id, String deviceId, String name) {
		// The server id is narrowed to int for deviceNum. The icon name follows the device id,
		// e.g. c7006051df03 gives deviceIcon_c7006051df03.png.
		Device device = new Device();
		device.setDeviceNum((int) id);
		device.setDeviceId(deviceId);
		device.setDeviceUser(USER);
		device.setDeviceName(name);
		device.setDeviceIcon("deviceIcon_" + deviceId + ".png");
		DeviceService.getInstance().saveDevice(device);
		return device;
	}

	/** Opens one of the two screens with the device and waits for the pet info to be shown. */
	private static Activity open(boolean fragment, Device device) {
		// With fragment true the main activity hosts the screen through action "showPetInfo"; both
		// screens get the same "device" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				fragment ? HappyPetMainActivity.class : PetInfoActivity.class).putExtra("device", device);
		if (fragment) {
			intent.putExtra("action", "showPetInfo");
		}
		final Activity activity = fragment
				? Robolectric.buildActivity(HappyPetMainActivity.class, intent).setup().get()
				: Robolectric.buildActivity(PetInfoActivity.class, intent).setup().get();
		// A non-empty birthday is the sign that the pet info has arrived and been shown.
		waitFor(() -> !text(activity, R.id.txt_pet_birthday).isEmpty());
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Bitmap icon(Activity activity) {
		// Fails with a ClassCastException if the pet icon holds anything but a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_pet_icon)).getDrawable()).getBitmap();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling runs the work the click posted to the main thread before the caller looks at the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}


	@Test
	public void petInfoIsLoadedAndShown() throws Exception {
		// The server's copy of the device icon is written into the app's files dir under the
		// device's icon name, where both screens read it.
		Device bobo = device(103, "c7006051df03", "Bobo");
		// the pet's photo as the sync keeps it: the device icon in the app's files
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), bobo.getDeviceIcon()).toPath(),
				http.image("deviceIcon", bobo.getDeviceIcon()));
		for (boolean fragment : new boolean[]{false, true}) {
			Activity activity = open(fragment, bobo);
			// Width 16 is that of the image written above. The other values are the data file's
			// pet: species spinner position 1, breed Ragdoll, female, and an empty introduction.
			assertEquals(16, icon(activity).getWidth());
			assertEquals("Bobo", text(activity, R.id.txt_pet_nickname));
			assertEquals("2014-3-9", text(activity, R.id.txt_pet_birthday));
			assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_pet_type)).getSelectedItemPosition());
			assertEquals("Ragdoll", text(activity, R.id.txt_pet_breed));
			assertTrue(((RadioButton) activity.findViewById(R.id.rb_pet_sex_female)).isChecked());
			assertEquals("", text(activity, R.id.txt_pet_introduce));
		}
	}

	/** The device row as stored, not the entity the screen was handed (Robolectric passes extras unparcelled). */
	private static Device stored(String deviceId) {
		// Clearing the DAO session drops its cached entities, so the lookup reads the row again
		// from the database.
		O2obApplication.getDaoSession(RuntimeEnvironment.getApplication()).clear();
		return DeviceService.getInstance().getDevice(deviceId);
	}

	/** The text of the latest dialog's message, once the dialog shows. */
	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns "" when there is no dialog, it is hidden, or it has no message view, so waitFor
		// can poll before the dialog appears.
		TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.dialog_message);
		return message == null ? "" : message.getText().toString();
	}

	@Test
	public void savingSendsTheFieldsThenUpdatesTheDeviceAndRenamesTheFeeder() throws Exception {
		// Two passes on one device: the activity saves Max with species 1, the fragment saves
		// Rocky with species 2. The first click on edit_pet_info turns on editing and the second
		// saves.
		Device lucky = device(101, "c7006051df01", "Lucky");
		for (final boolean fragment : new boolean[]{false, true}) {
			final String name = fragment ? "Rocky" : "Max";
			int species = fragment ? 2 : 1;
			Activity activity = open(fragment, lucky);
			click(activity, R.id.edit_pet_info);
			// another species clears the breed
			((Spinner) activity.findViewById(R.id.spinner_pet_type)).setSelection(species);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("", text(activity, R.id.txt_pet_breed));
			((EditText) activity.findViewById(R.id.txt_pet_nickname)).setText(name);
			((EditText) activity.findViewById(R.id.txt_pet_introduce)).setText("Sleeps all day");
			((RadioButton) activity.findViewById(R.id.rb_pet_sex_female)).setChecked(true);
			click(activity, R.id.edit_pet_info);

			final String saved = activity.getString(R.string.udapter_success);
			waitFor(() -> saved.equals(dialogMessage()));
			ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
			// After confirm the new name must reach the feeder over XMPP, the local row and the
			// backend's device 101.
			waitFor(() -> name.equals(xmpp.feeder("c7006051df01").name()));
			assertEquals(name, stored("c7006051df01").getDeviceName());
			JSONObject device = http.device(101);
			assertEquals(name, device.getString("deviceName"));
			JSONObject pet = device.getJSONObject("petInfo");
			assertEquals("Sleeps all day", pet.getString("introduction"));
			// The female button is sent as gender "0"; the breed stays empty and the unedited
			// birthday stays 2015-6-1.
			assertEquals("0", pet.getString("gender"));
			assertEquals(String.valueOf(species), pet.getString("species"));
			assertEquals("", pet.getString("varieties"));
			assertEquals("2015-6-1", pet.getString("birthday"));
		}
	}

	@Test
	public void aRefusedOrUnreadableSaveShowsTheFailureDialogAndChangesNothing() throws Exception {
		Device lucky = device(101, "c7006051df01", "Lucky");
		// A save with an empty nickname must end on the fault dialog and change nothing: the local
		// name stays Lucky and the feeder gets no command.
		Activity activity = Robolectric.buildActivity(PetInfoActivity.class,
				new Intent().putExtra("device", lucky)).setup().get();
		click(activity, R.id.edit_pet_info);
		((EditText) activity.findViewById(R.id.txt_pet_nickname)).setText("");
		click(activity, R.id.edit_pet_info);

		final String failed = activity.getString(R.string.udapter_fault);
		waitFor(() -> failed.equals(dialogMessage()));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lucky", stored("c7006051df01").getDeviceName());
		assertTrue(xmpp.feeder("c7006051df01").commandTypes().isEmpty());

		// a reply that is not JSON, such as a proxy's page, fails the same way
		HttpServer proxy = Screens.serverAnswering("<html>Bad gateway</html>");
		try {
			click(activity, R.id.edit_pet_info);
			((EditText) activity.findViewById(R.id.txt_pet_nickname)).setText("Max");
			click(activity, R.id.edit_pet_info);
			waitFor(() -> failed.equals(dialogMessage()));
		} finally {
			proxy.stop(0);
			System.setProperty("hp.http.port", String.valueOf(http.port()));
		}
	}

	@Test
	public void aSaveAnsweredWithNoJsonShowsTheFailureDialog() throws Exception {
		// Two clicks with no edits save the unchanged fields; a non-JSON reply must still end on
		// the fault dialog.
		Activity activity = open(true, device(101, "c7006051df01", "Lucky"));
		// a page that is not JSON, such as a proxy's error page
		HttpServer proxy = Screens.serverAnswering("<html>Bad gateway</html>");
		try {
			click(activity, R.id.edit_pet_info);
			click(activity, R.id.edit_pet_info);
			final String failed = activity.getString(R.string.udapter_fault);
			waitFor(() -> failed.equals(dialogMessage()));
		} finally {
			proxy.stop(0);
			System.setProperty("hp.http.port", String.valueOf(http.port()));
		}
	}

	@Test
	public void theBreedPickerListsTheSpeciesBreedsByLetterAndShowsTheChoice() {
		Device bobo = device(103, "c7006051df03", "Bobo");
		Activity activity = open(false, bobo);
		click(activity, R.id.edit_pet_info);
		// A touch down on the breed field opens the picker; Bobo is a cat, so the cat list is
		// shown.
		activity.findViewById(R.id.txt_pet_breed).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();

		// a cat: the cat breeds, sorted
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.country_lvcountry);
		// One row per entry of the cat array, each name strictly after the one before, ignoring
		// case.
		assertEquals(activity.getResources().getStringArray(R.array.cat).length, list.getCount());
		for (int i = 1; i < list.getCount(); i++) {
			assertTrue(name(list, i - 1).compareToIgnoreCase(name(list, i)) < 0);
		}
		// the side bar jumps to the first breed of a letter
		SideBar bar = (SideBar) dialog.findViewById(R.id.sidrbar);
		// The side bar has 27 slots, A to Z then #. S is index 18, so 18.5 of 27 is the middle of
		// its slot; for a 270 px bar that is y = 185.
		float s = bar.getHeight() * (18.5f / 27);// "S", the 19th of A-Z and #
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, s, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, s, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Scottish Fold", name(list, list.getFirstVisiblePosition()));
		// a breed chosen and confirmed is shown
		int siamese = 0;
		// Linear search for Siamese; if it were missing, the search would run off the end of the
		// adapter and throw.
		while (!"Siamese".equals(name(list, siamese))) {
			siamese++;
		}
		// The click gets a freshly made row view for the adapter position, then confirm copies the
		// choice to the breed field.
		list.performItemClick(list.getAdapter().getView(siamese, null, list), siamese, siamese);
		dialog.findViewById(R.id.confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Siamese", text(activity, R.id.txt_pet_breed));
	}

	private static String name(ListView list, int position) {
		return ((SortModel) list.getAdapter().getItem(position)).getName();
	}

	@Test
	public void theBirthdayIsPickedWithTheDatePicker() {
		Device lucky = device(101, "c7006051df01", "Lucky");
		for (boolean fragment : new boolean[]{false, true}) {
			Activity activity = open(fragment, lucky);
			click(activity, R.id.edit_pet_info);
			click(activity, R.id.txt_pet_birthday);
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePicker months count from 0, so 1 is February; 2016 is a leap year, so the 29th
			// exists. The field shows "2016-2-29" without zero padding.
			picker.updateDate(2016, 1, 29);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("2016-2-29", text(activity, R.id.txt_pet_birthday));
		}
	}

	/** The server holds the saved icon file as the device's icon (the data file gives it an older one). */
	private boolean uploaded(File icon) throws Exception {
		// True once the backend's image under the file's name has the same bytes as the local
		// file, that is, after the upload replaced the data file's older icon.
		return Arrays.equals(Files.readAllBytes(icon.toPath()), http.image("deviceIcon", icon.getName()));
	}

	@Test
	public void aPhotoFromTheCameraIsCroppedSavedShownAndUploadedWithTheSave() throws Exception {
		Device lucky = device(101, "c7006051df01", "Lucky");
		Activity activity = open(false, lucky);
		ShadowActivity screen = shadowOf(activity);
		click(activity, R.id.edit_pet_info);
		click(activity, R.id.img_pet_icon);
		// The photo dialog's camera button must start an image capture that writes to
		// EXTRA_OUTPUT.
		ShadowDialog.getLatestDialog().findViewById(R.id.mBtn_Txt_CameraPic).performClick();

		// the camera writes its picture where it was asked to, and hands back no data
		Intent camera = screen.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri picture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Another device's image is written at the requested path and the result carries no data,
		// as a camera given an output does.
		Files.write(new File(picture.getPath()).toPath(), http.image("deviceIcon", "deviceIcon_c7006051df03.png"));
		screen.receiveResult(camera, Activity.RESULT_OK, null);

		// the system's crop takes the picture and hands back the cropped bitmap
		Intent crop = screen.getNextStartedActivityForResult().intent;
		// The crop must work on the very Uri the camera wrote. Its result hands back a 200 x 200
		// bitmap under "data", which the icon must show as the same instance.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture, crop.getData());
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(icon(activity) == cropped);
		final File saved = new File(activity.getFilesDir(), "deviceIcon_c7006051df01.png");
		// The cropped picture is saved under this device's own icon name before any save.
		assertTrue(saved.length() > 0);

		// The second click saves; the upload of the saved file follows the success dialog.
		click(activity, R.id.edit_pet_info);
		final String done = activity.getString(R.string.udapter_success);
		waitFor(() -> done.equals(dialogMessage()));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		waitFor(() -> uploaded(saved));
	}

	@Test
	public void aPhotoFromTheGalleryIsCroppedSavedShownAndUploaded() throws Exception {
		Device lucky = device(101, "c7006051df01", "Lucky");
		Activity activity = open(true, lucky);
		ShadowActivity screen = shadowOf(activity);
		click(activity, R.id.edit_pet_info);
		click(activity, R.id.img_pet_icon);
		ShadowDialog.getLatestDialog().findViewById(R.id.mBtn_Txt_GalleryPic).performClick();

		Intent gallery = screen.getNextStartedActivityForResult().intent;
		// The gallery pick targets external images; the answer is a file Uri in the cache dir,
		// which the crop must receive as its data.
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		File photo = new File(activity.getCacheDir(), "photo.png");
		Files.write(photo.toPath(), http.image("deviceIcon", "deviceIcon_c7006051df03.png"));
		screen.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		Intent crop = screen.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(photo), crop.getData());
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(icon(activity) == cropped);
		final File saved = new File(activity.getFilesDir(), "deviceIcon_c7006051df01.png");
		// Unlike the camera test there is no save click here: the cropped file must reach the
		// backend anyway.
		waitFor(() -> uploaded(saved));
	}

	@Test
	public void breedsNamedInChineseSortByTheirWholePinyin() {
		CharacterParser parser = CharacterParser.getInstance();
		// Chinese text becomes its whole pinyin in lower case; Latin text comes back unchanged.
		assertEquals("hashiqi", parser.getSelling("哈士奇"));
		assertEquals("Corgi", parser.getSelling("Corgi"));
		// one letter, K: 卡斯罗 (kasiluo) before 柯基 (keji), which initials alone (ksl, kj) would swap; # last
		List<SortModel> breeds = new ArrayList<SortModel>();
		// Each pair is a name and its sort letter, set by hand; 3号 gets "#".
		for (String[] breed : new String[][]{{"柯基", "K"}, {"3号", "#"}, {"卡斯罗", "K"}, {"哈士奇", "H"}}) {
			SortModel model = new SortModel();
			model.setName(breed[0]);
			model.setSortLetters(breed[1]);
			breeds.add(model);
		}
		Collections.sort(breeds, new PinyinComparator());
		String order = "";
		for (SortModel model : breeds) {
			// Every name is followed by a space, hence the trailing space in the expected order.
			order += model.getName() + " ";
		}
		assertEquals("哈士奇 卡斯罗 柯基 3号 ", order);
	}
}

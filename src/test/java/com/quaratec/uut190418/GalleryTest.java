/*
 * Starts the app from its launch intent under Robolectric and checks the gallery end to end. It
 * covers the tile grid and its cached thumbnails, tapping into the detail screen, the long-press
 * menu's share and wallpaper actions with their permission flow, and the content URIs served by
 * the asset provider. The private helpers at the end simulate a long press and a menu pick, read
 * resources and assets, and compare images.
 */
package com.quaratec.uut190418;

import static com.quaratec.uut190418.LaunchApp.launch;
import static com.quaratec.uut190418.LaunchApp.thumbnail;
import static com.quaratec.uut190418.LaunchApp.waitForThumbnails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Asset folder holding both thumbnails and full photos; it matches the folder
	 * Gallery127587_Content opens.
	 */
	private static final String FOLDER = "Gallery127587/gallery_742347_578290_127587/";
	/**
	 * Positions of the two entries in the long-press menu list, as passed to pick.
	 */
	private static final int WALLPAPER = 0, SHARE = 1;

	@Test
	public void startsOnTheGalleryWithATilePerThumbnail() throws Exception {
		Activity activity = launch();

		assertTrue(activity instanceof Gallery127587);
		ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
		assertEquals(activity.getString(R.string.Gallery127587_activity_title), bar.getTitle());
		// Masking DISPLAY_HOME_AS_UP gives 0 only when the launch screen shows no Up arrow.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// The child count equals the thumbnail count only while every tile fits on the laid-out
		// screen without scrolling.
		assertEquals(thumbnailFiles(activity).length, recycler.getChildCount());
		ViewGroup adSlot = (ViewGroup) activity.findViewById(R.id.contentAdLayout);
		// The ad slot must stay empty and GONE, taking no room above the grid.
		assertEquals(0, adSlot.getChildCount());
		assertEquals(View.GONE, adSlot.getVisibility());
	}

	@Test
	public void eachSpacedTileShowsItsOwnThumbnailThenTakesItFromTheCache() throws Exception {
		Activity activity = launch();
		// Thumbnails decode on ThumbnailCache's background thread, so the main looper is idled
		// until every tile has a drawable before images are compared.
		RecyclerView recycler = waitForThumbnails(activity);

		String[] files = thumbnailFiles(activity);
		for(int i = 0; i < files.length; i++) {
			assertSameImage(asset(activity, FOLDER + files[i]), thumbnail(recycler, i));
		}
		// Each tile carries half of 4 dp on its facing side. At density 1.0 that is 2 px plus 2
		// px, a 4 px gap between the two tiles.
		int spacing = Math.round(4 * activity.getResources().getDisplayMetrics().density);
		assertEquals(spacing, recycler.getChildAt(1).getLeft() - recycler.getChildAt(0).getRight());

		RecyclerView.ViewHolder holder = recycler.getChildViewHolder(recycler.getChildAt(0));
		// Rebinding the first holder to position 2 once the cache is warm must show that thumbnail
		// at once and leave no pending tag on the view.
		recycler.getAdapter().onBindViewHolder(holder, 2);
		assertSameImage(asset(activity, FOLDER + files[2]), thumbnail(recycler, 0));
		assertNull(thumbnail(recycler, 0).getTag());
	}

	@Test
	public void aLoadedThumbnailGoesOnlyIntoAViewStillWaitingForIt() throws Exception {
		Activity activity = launch();
		String red = FOLDER + "red_circle_thumb.jpg", green = FOLDER + "green_square_thumb.jpg";
		ImageView waiting = new ImageView(activity), recycled = new ImageView(activity);
		waiting.setTag(red);
		recycled.setTag(green);
		BitmapDrawable loaded = new BitmapDrawable(activity.getResources(), asset(activity, red));

		// Both targets wait for red. Only the view whose tag still names red takes the drawable
		// and drops its tag; the view re-tagged for green keeps its own state.
		new ThumbnailTarget(waiting, red).onThumbnailLoaded(loaded);
		new ThumbnailTarget(recycled, red).onThumbnailLoaded(loaded);

		assertSame(loaded, waiting.getDrawable());
		assertNull(waiting.getTag());
		assertNull(recycled.getDrawable());
		assertEquals(green, recycled.getTag());
	}

	@Test
	public void aTapOpensTheDetailScreenOfThatPhoto() throws Exception {
		Activity activity = launch();
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);

		// Tapping the second tile must start the detail screen with index_position 1.
		recycler.getChildAt(1).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Gallery127587_Content.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("index_position", -1));
		// The started intent is built into the detail activity to check that it decodes photo 1 of
		// the full-size array.
		Activity content = Robolectric.buildActivity(Gallery127587_Content.class, started).setup().get();
		// The photo view is the sole child of the content frame because it was passed straight to
		// setContentView.
		ImageView photo = (ImageView) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
		assertSameImage(asset(activity, FOLDER + photoFiles(activity)[1]), photo);
	}

	@Test
	public void theLongPressMenuSharesThePhotoThroughTheProvider() throws Exception {
		Activity activity = launch();

		AlertDialog menu = longPress(activity, 2);
		assertEquals(activity.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle());
		assertEquals(activity.getString(R.string.photo_context_menu_wallpaper), menu.getListView().getAdapter().getItem(WALLPAPER).toString());
		assertEquals(activity.getString(R.string.photo_context_menu_share), menu.getListView().getAdapter().getItem(SHARE).toString());
		pick(menu, SHARE);

		// Sharing goes through an ACTION_CHOOSER whose EXTRA_INTENT is the send intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		String photo = FOLDER + photoFiles(activity)[2];
		// The stream URI is the provider authority followed by the asset path, so reading it back
		// through the content resolver exercises FileAssetProvider.openAssetFile and must yield
		// the asset's exact bytes.
		assertEquals("content://com.quaratec.uut190418.provider.FileAssetProvider/" + photo, stream.toString());
		assertArrayEquals(read(activity.getAssets().open(photo)), read(activity.getContentResolver().openInputStream(stream)));
	}

	@Test
	public void aMenuItemWithoutAPositionStartsNothing() throws Exception {
		Activity activity = launch();
		RoboMenuItem item = new RoboMenuItem(-1);
		item.setGroupId(3);

		// An item not tied to a tile position must be ignored, starting no activity.
		activity.onContextItemSelected(item);

		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withoutPermissionTheWallpaperAsksAndDoesNothingUnlessGranted() throws Exception {
		Activity activity = launch();

		pick(longPress(activity, 0), WALLPAPER);
		// Without the storage permission, the wallpaper pick requests WRITE_EXTERNAL_STORAGE under
		// request code 2.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		shadowOf(activity).getNextStartedActivity(); // the permission request itself

		// Both a denial and an empty result array, as delivered for an interrupted request, must
		// start nothing and export no file.
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[0]);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, exportFolder().listFiles().length);
	}

	@Test
	public void theRationaleDialogsPositiveButtonRequestsThePermission() throws Exception {
		Activity activity = launch();
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

		pick(longPress(activity, 0), WALLPAPER);
		// When a rationale should be shown, nothing is requested until the user confirms the
		// rationale dialog.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the button click run before the request is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void grantedTheWallpaperIsExportedAndOfferedToSetAs() throws Exception {
		Activity activity = launch();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		pick(longPress(activity, 1), WALLPAPER);
		// Exporting the same photo twice writes wallpaper.jpg and then wallpaper1.jpg, so the
		// second export does not overwrite the first.
		pick(longPress(activity, 1), WALLPAPER);

		// The exports land in one subfolder of the public Pictures directory.
		File folder = exportFolder().listFiles()[0];
		byte[] photo = read(activity.getAssets().open(FOLDER + photoFiles(activity)[1]));
		assertArrayEquals(photo, read(new FileInputStream(new File(folder, "wallpaper.jpg"))));
		assertArrayEquals(photo, read(new FileInputStream(new File(folder, "wallpaper1.jpg"))));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The set-as offer is an ACTION_ATTACH_DATA intent on a MediaStore image URI, wrapped in a
		// chooser.
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertTrue(setAs.getData().toString().startsWith(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	@Test
	public void withoutAChooserTheWallpaperIsSetFromTheAssetAndOnlyItsChangeIsToasted() throws Exception {
		Activity activity = launch();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With checkActivities on, Robolectric refuses intents no activity resolves, so the
		// chooser cannot start and the wallpaper is set straight from the asset.
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent changed = new Intent(Intent.ACTION_WALLPAPER_CHANGED);
		activity.sendBroadcast(changed);
		shadowOf(Looper.getMainLooper()).idle();
		// A wallpaper change before any pick must not toast.
		assertEquals(0, ShadowToast.shownToastCount());

		pick(longPress(activity, 2), WALLPAPER);
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		Bitmap photo = asset(activity, FOLDER + photoFiles(activity)[2]);
		// One sample pixel shows that the system wallpaper came from photo 2.
		assertEquals(photo.getPixel(180, 120), wallpaper.getPixel(180, 120));
		activity.sendBroadcast(changed);
		activity.sendBroadcast(changed);
		shadowOf(Looper.getMainLooper()).idle();

		// Two change broadcasts after the pick produce a single success toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Long-presses a laid-out tile and returns the menu dialog it opened.
	 */
	private static AlertDialog longPress(Activity activity, int tile) {
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(tile).performLongClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks a list entry, then idles the main looper so work posted by the click runs before the
	 * caller asserts.
	 */
	private static void pick(AlertDialog menu, int item) {
		ListView list = menu.getListView();
		shadowOf(list).performItemClick(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Public Pictures directory that the wallpaper export writes into.
	 */
	private static File exportFolder() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/**
	 * Thumbnail file names, one per grid tile, in tile order.
	 */
	private static String[] thumbnailFiles(Activity activity) {
		return activity.getResources().getStringArray(R.array.Gallery127587_photo_index_files);
	}

	/**
	 * Full-size photo file names, indexed like the thumbnails.
	 */
	private static String[] photoFiles(Activity activity) {
		return activity.getResources().getStringArray(R.array.Gallery127587_photo_files);
	}

	private static Bitmap asset(Activity activity, String path) throws IOException {
		return BitmapFactory.decodeStream(activity.getAssets().open(path));
	}

	/**
	 * Checks the width, the height and the centre pixel only, not every pixel.
	 */
	private static void assertSameImage(Bitmap expected, ImageView view) {
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(expected.getWidth(), shown.getWidth());
		assertEquals(expected.getHeight(), shown.getHeight());
		assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}

	/**
	 * Reads the stream to its end in 8 KB chunks and closes it; read returns -1 at end of stream.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for(int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}

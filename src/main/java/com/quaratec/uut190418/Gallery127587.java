/*
 * Shows the bundled photo assets as a scrollable grid and lets the user open a photo, set it as
 * wallpaper or share it. onCreate sizes square thumbnails from the display and attaches a
 * PhotoAdapter whose view holders report taps to openPhoto and build a long-press menu.
 * onContextItemSelected handles that menu. The wallpaper action may first go through a
 * storage-permission request, via StoragePermissionListener or directly, and resumes in
 * onRequestPermissionsResult before setAsWallpaper runs. The wallpaperPending flag links the
 * direct setStream paths to WallpaperChangeReceiver, which shows the success toast.
 */
package com.quaratec.uut190418;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery127587 extends AndromoActivity implements PhotoClickListener{

	/**
	 * Static so the static nested PhotoViewHolder can read these flags when deciding which
	 * long-press entries to offer; wallpaperEnabled also gates every wallpaper path.
	 */
	private static boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private static boolean shareEnabled = true;
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so each activity instance holds
	 * exactly one registration.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	
	int styleIndex = -1;
	private int selectedPosition = -1;
	
	/**
	 * Set to true only just before a direct setStream call and cleared on IOException or by the
	 * receiver; the chooser path never sets it.
	 */
	private boolean wallpaperPending = false;
	
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;
	
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 1 selects a grid of columnCount columns; 0 or any other value gives a single linear list.
	 */
	private int layoutMode = 1;
	
	/**
	 * Request code read by StoragePermissionListener; pendingItemId keeps the chosen position
	 * across the asynchronous permission request so onRequestPermissionsResult can still act on
	 * it.
	 */
	int pendingPermissionCode;
	private int pendingItemId;

    @Override
	protected boolean isParentReachable() {
		return navHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery127587_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered before anything else so a wallpaper change that follows setStream is never
		// missed while this activity exists.
		registerReceiver(wallpaperReceiver, filter);
        
        // Starts at -1, so the style is looked up once per instance.
        if(styleIndex == -1) {
        	styleIndex = StyleHelper.getStyleIndex(this);
        }
        
    	setToolbarTitle(R.string.Gallery127587_activity_title);
        recyclerView=findViewById(R.id.recycler);

        if(recyclerView != null) {
        	Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        	// Column count is rounded up so cells exactly fill the width. For 1000x2000:
        	// min(333,666)=333, 1000/333=3 but 3.003>3 gives 4 columns, then
        	// thumbnailSize=1000/4=250. For 1080x1920: 360, exactly 3 columns, size stays 360.
        	thumbnailSize=Math.min(display.getWidth()/3, display.getHeight()/3);
        	columnCount=display.getWidth()/thumbnailSize;
        	double exactColumnCount=(double)display.getWidth()/thumbnailSize;
        	if(columnCount<exactColumnCount) columnCount++;
        	thumbnailSize= (display.getWidth()/columnCount);
        	
        	recyclerView.setHasFixedSize(true);
        	switch(layoutMode) {
        	case 0: {
        		layoutManager=new LinearLayoutManager(this);
        		break;
        	}
        	case 1: {
        		layoutManager=new GridLayoutManager(this, columnCount);
        		break;
        	}
        	default:
        		layoutManager=new LinearLayoutManager(this);
        		break;
        	}
        	recyclerView.setLayoutManager(layoutManager);
        	adapter=new PhotoAdapter(this, thumbnailSize, this);
        	if(layoutMode==1) {
        		// Spacing decoration is added only in grid mode.
        		recyclerView.addItemDecoration(new GridSpacingItemDecoration(this, 4.0F));
        	}
        	recyclerView.setAdapter(adapter);
        }
        
        // Runs even when no recycler view is found in the layout.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Defaults to true, so the disabled-feature early returns still report the item as
		// handled.
		boolean result = true;
		int itemId=item.getItemId();
		
		// The item id carries the adapter position set in onCreateContextMenu. The group id selects
		// the action and must match the ids used there: 1 for wallpaper, 3 for share.
		if(itemId != RecyclerView.NO_POSITION) {
			switch(item.getGroupId()) {
			case 1: //Set as Wallpaper		
				if(wallpaperEnabled==false) {
					return result;
				}
				// The same code 2 is used in both request paths and matched in
				// onRequestPermissionsResult; the position is stored first because the result
				// arrives later.
				pendingPermissionCode = 2;
				pendingItemId = itemId;
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// When a rationale is due, the dialog's OK button makes the request through
					// StoragePermissionListener; Cancel leaves the wallpaper unset.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						String message = getString(R.string.file_save_permission_request);
						StoragePermissionListener listener = new StoragePermissionListener(this);
						AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
					}
				} else {
					// Permission already held, so the wallpaper is set immediately without a
					// request.
					setAsWallpaper(pendingItemId);
				}
				break;
		
			case 2:
		
				// No menu entry is created with group 2, so this case only returns true.
				break;
		
			case 3: //Share photo
		    	if(shareEnabled==false) {
		    		return result;
		    	}
				Intent shareIntent=null;
				if(shareEnabled) {
					Intent intent=new Intent(Intent.ACTION_SEND);
					// The stream URI appends the asset-relative path to this app's provider
					// authority; when getPhotoPath yields an empty string no chooser starts.
					intent.setType("image/jpeg");
					
					String photoName=getPhotoPath(itemId);
					if(photoName!="") {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.quaratec.uut190418.provider.FileAssetProvider/"+photoName));
						shareIntent=Intent.createChooser(intent, getString(R.string.share_using));
					}
				}
				if(shareIntent != null) {
					startActivity(shareIntent);
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				// An empty result array, as when the request is interrupted, counts as a denial
				// and nothing happens.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pendingItemId);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Maps an adapter position to an asset path using the photo_files array, while the adapter
	 * counts cells from photo_index_files, so both arrays must line up by index. A blank entry
	 * yields an empty string; an index past the array end throws.
	 */
	private String getPhotoPath(int index) {
		String retVal="";

		String[]photoFiles=getResources().getStringArray(R.array.Gallery127587_photo_files);
		if(!"".equals(photoFiles[index])) retVal = "Gallery127587/gallery_742347_578290_127587/"+photoFiles[index];
		
		return retVal;
	}
	
	private void setAsWallpaper(int index) {
		int osVersion=Build.VERSION.SDK_INT;
		if(wallpaperEnabled==false) {
			return;
		}
		// Before Gingerbread, unless the chooser is forced, the asset is streamed straight into
		// WallpaperManager; otherwise a copy is exported and handed to a "set as" chooser.
		if(osVersion<Build.VERSION_CODES.GINGERBREAD && !SetAsHelper.isChooserForced()){
			String photoPath = getPhotoPath(index);
			if(photoPath!="") {
				try{
					wallpaperPending=true;
					
					try(InputStream ins=getResources().getAssets().open(photoPath)) {
						WallpaperManager.getInstance(this).setStream(ins);
					}
					getActivityTitleForAnalytics();
				} catch(IOException e){
					wallpaperPending=false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		} else if(wallpaperEnabled) {
			Uri uri=null;
			String photoPath=getPhotoPath(index);
			if(photoPath!="") {
				// Exported under the base name "wallpaper" keeping the asset's extension, so
				// repeated exports become wallpaper1, wallpaper2 and so on.
				Uri fileUri = exportPhoto(index, wallpaperEnabled);
				if(fileUri == null) {
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					return;
				}
				
				File imgFile = new File(fileUri.getPath());
				String realPath = imgFile.getAbsolutePath();
			
			    // Reuses an existing MediaStore row whose DATA column equals the exported path; if
			    // none exists but the file does, a new row is inserted to obtain a content URI.
			    Cursor imageCursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA +"=? ", new String[]{realPath}, null);
			
			    if (imageCursor != null && imageCursor.moveToFirst()) {
			        int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
			        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			    }
			    else if(imgFile.exists()) {
			        ContentValues values = new ContentValues();
			        values.put(MediaStore.Images.Media.DATA, realPath);
			
			        uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
			    }
			    // Closed on both branches, including when the query returned no rows.
			    if(imageCursor != null) imageCursor.close();
			    if(uri != null) {
				    Intent setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				    setIntent.setDataAndType(uri, "image/*");
				    setIntent.putExtra("mimeType", "image/*");
				    // Lets the app chosen in the chooser read the media URI.
				    setIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
				    Intent chooserIntent = Intent.createChooser(setIntent, getString(R.string.set_as_chooser_title));
				    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    getActivityTitleForAnalytics();
				    try{
					    startActivity(chooserIntent);
				    }catch(ActivityNotFoundException e) {
				    	if(SetAsHelper.hasFallbackDialog()) {
				    		SetAsHelper.showFallbackDialog(this);
				    	} else {
				    		try {
					    		if(photoPath!="") {
					    			try{
					    				wallpaperPending=true;
					    				try(InputStream ins=getResources().getAssets().open(photoPath)) {
					    					WallpaperManager.getInstance(this).setStream(ins);
					    				}
					    				getActivityTitleForAnalytics();
					    			} catch(IOException e2){
					    				wallpaperPending=false;
					    				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					    			}
					    		}
				    		} catch(NullPointerException e2) {
				    		}
				    	}
				    }
			    }
			}
		}
	}
	
	private Uri exportPhoto(int index, boolean nameAsWallpaper) {
		Uri retVal=null;
		File retFile=null;
		
		String photoPath = getPhotoPath(index);
		if(photoPath!="") {
			Uri assetUri=Uri.parse(photoPath);
			if(assetUri!= null) {
				String fileName = assetUri.getLastPathSegment();
				int indexDot=fileName.lastIndexOf(".");
				String fileNoExt=fileName;
				// The extension keeps its leading dot, for example ".jpg" from "a.jpg".
				String fileExt=fileName.substring(indexDot);
				if(nameAsWallpaper==true) {
					if(fileName != null && !"".equals(fileName)) {
						indexDot=fileName.lastIndexOf(".");
						fileExt=fileName.substring(indexDot);
						fileNoExt="wallpaper";
					} else {
						fileNoExt="wallpaper";
						fileExt=".jpg";
					}
				} else {
					if(fileName == null || "".equals(fileName)) {
						fileNoExt="image";
						fileExt=".jpg";
					}
				}
				
				String exportPath="";
				
				File exportFileParentDir=null;
				// From Froyo on, the public Pictures directory comes from the platform API; older
				// builds build the same path from the external storage root.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					exportFileParentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Darth Vader Wallpaper HD");
				else
					exportFileParentDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Darth Vader Wallpaper HD");
			
				
				// Created on the first export; later exports reuse the folder.
				if(!exportFileParentDir.exists())
					exportFileParentDir.mkdirs();
				if(exportFileParentDir != null) exportPath=exportFileParentDir.getAbsolutePath();
				exportPath= buildUniqueFileUri(exportPath, fileNoExt, fileExt);
					if(exportPath != null) retVal=Uri.parse(exportPath);
					if(retVal!= null) retFile=new File(retVal.getPath());
					if(retFile != null) {
						try	 {
							AssetFileDescriptor assetFd=getResources().getAssets().openFd(photoPath);
							copyAsset(assetFd, retFile);
							// Scanning makes the new file visible to the MediaStore query in
							// setAsWallpaper and to gallery apps.
							Intent scanIntent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, retVal);
							sendBroadcast(scanIntent);
						
						} catch (IOException e) {
							e.printStackTrace();
							// The partial file is removed and null returned, which makes
							// setAsWallpaper show the failure toast.
							retFile.delete();
							retVal=null;
						}	
					}
			}
		}
		return retVal;
	}
	
	private static String buildUniqueFileUri(String dirName, String fileName, String fileExt) {
		String baseName=fileName;
	
		File fullPath= new File(dirName, fileName+fileExt);
		int index=0;
		while(fullPath.exists()) {
			index++;
			fileName=baseName+index;
			fullPath=new File(dirName, fileName+fileExt);
		}
		return "file://"+dirName+File.separator+fileName+fileExt;
	}
	
	/**
	 * Copies in 8192-byte chunks and closes both streams in finally; read or write errors are
	 * logged and rethrown to exportPhoto.
	 */
	private static void copyAsset(AssetFileDescriptor fd, File outFile) throws IOException{
		InputStream in = null;
		OutputStream out = null;
		try {
			byte bufferArray[]=new byte[8192];
			in = new BufferedInputStream(fd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			int read =0;
			while((read = in.read(bufferArray)) != -1) {
				out.write(bufferArray, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	
	@Override
	public final void openPhoto(int index) {

		Intent intent=null;
		try {
			// The detail screen is loaded by name; if the class cannot be found, the tap does
			// nothing.
			Class<?>contentClass=Class.forName("com.quaratec.uut190418.Gallery127587_Content");
			intent=new Intent(this, contentClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The detail screen receives the tapped adapter position under "index_position".
			intent.putExtra("index_position", index);
			
			ActivityLauncher.start(this, intent);
		} catch(ClassNotFoundException e) {
			
		}
	}
	
	/**
	 * Creates one cell per entry of photo_index_files, each sized thumbnailSize square, and
	 * fetches thumbnails through the shared ThumbnailCache.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		private PhotoClickListener clickListener;
		
		private final LayoutInflater inflater;
		private int thumbnailSize;
		
		String[] photoPaths;
		int photoArrayId=R.array.Gallery127587_photo_index_files;
		
		Resources resources;
		
		private ThumbnailCache imageLoader = null;
		
		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			PhotoViewHolder phHolder = (PhotoViewHolder)holder;
			if(phHolder != null && phHolder.thumbnail != null) {
				// The tag holds the requested asset path while the thumbnail is outstanding; if
				// the cache returns a drawable right away, it is shown and the tag cleared.
				String assetSearchString = "Gallery127587/gallery_742347_578290_127587/" + photoPaths[pos];
				ThumbnailTarget thumbnailHandler= new ThumbnailTarget(phHolder.thumbnail, assetSearchString);
				phHolder.thumbnail.setTag(assetSearchString);
				
				BitmapDrawable bd=imageLoader.getThumbnail(assetSearchString, thumbnailHandler);
				if(bd != null) {
					phHolder.thumbnail.setImageDrawable(bd);
					phHolder.thumbnail.setTag(null);
				}
			}
		}
		
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View photoView=LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			
			return new PhotoViewHolder(photoView, thumbnailSize, clickListener);
		}
		
		public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener listener) {
			inflater=LayoutInflater.from(context);
			imageLoader = ThumbnailCache.getInstance(context);
			resources=context.getResources();
			photoPaths=resources.getStringArray(photoArrayId);
			this.thumbnailSize=thumbnailSize;
			clickListener = listener;
		}
		
		/**
		 * Forwards taps to the PhotoClickListener as adapter positions; the long-press menu is
		 * attached only when wallpaper or sharing is enabled.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener  {
			private PhotoClickListener clickListener;
			ImageView thumbnail = null;
			
			public PhotoViewHolder(View itemView, int thumbnailSize, PhotoClickListener listener) {
				super(itemView);
				clickListener = listener;

				itemView.setOnClickListener(this);
				if(wallpaperEnabled || shareEnabled) 
					itemView.setOnCreateContextMenuListener(this);
				
				thumbnail = itemView.findViewById(R.id.thumbnail);
				// Forces each cell to a square of the size computed in onCreate.
				if(thumbnail != null) 
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
			}
			
			@Override
			public final void onClick(View v) {
				if(clickListener != null) {
					int pos=getAdapterPosition();
					clickListener.openPhoto(pos);
				}
			}
			
			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The group ids 1 and 3 and the position passed as item id are decoded by
				// onContextItemSelected in the activity.
				int pos=getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if(wallpaperEnabled)
					menu.add(1, pos, 0, R.string.photo_context_menu_wallpaper);
				if(shareEnabled)
					menu.add(3, pos, 0,R.string.photo_context_menu_share);
				
			}
		}
		
		@Override
		public final int getItemCount() {
			return photoPaths.length;
		}
	}
	
	/**
	 * Non-static so it can read and clear the activity's wallpaperPending; a change broadcast
	 * arriving while no direct set is pending shows nothing.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			if(wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending=false;
			}
		}
	}
}

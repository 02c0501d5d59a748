/*
 * Lets the user pick a circular region of an image given by a content Uri and turns it into the
 * player's avatar. On the first tick after creation or requestRedraw, the image is decoded at a
 * reduced size, turned upright from its EXIF orientation and fitted to the screen as a preview.
 * Touches then move or resize a crop circle kept inside that preview. requestSave only sets a
 * flag; the next tick maps the circle back onto the full-size source, encodes the result, sends or
 * queues it, updates the cached framed photo and closes the parent EditPhotoFragment.
 */
package com.cyvanor.canasta.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import com.cyvanor.canasta.SettingsFragment;
import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.utils.CanvasPainter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AvatarCropFragment extends GameScreenFragment {
	private enum DragMode {None, Move, Resize}

	/**
	 * boundsLoaded stays false until loadScaledBitmap has run, even if decoding fails; needsSave
	 * is set by requestSave and cleared after the save.
	 */
	private boolean boundsLoaded = false;
	private boolean needsSave = false;
	/**
	 * Preview placement in screen pixels; the crop circle's center and radius use the same
	 * coordinates.
	 */
	private int imageLeft;
	private int imageTop;
	private int imageWidth;
	private int imageHeight;
	private int cropRadius;
	private int cropCenterX;
	private int cropCenterY;
	private Bitmap croppedBitmap;
	/**
	 * Raw encoded dimensions before any rotation, while rotation holds the EXIF angle in degrees.
	 */
	private int sourceWidth;
	private int sourceHeight;
	private int rotation;
	private Uri sourceUri;
	/**
	 * Crop state captured at touch-down, so each drag step is applied relative to it rather than
	 * cumulatively.
	 */
	private int dragStartCenterX;
	private int dragStartCenterY;
	private int dragStartRadius;
	private DragMode dragMode;

	public AvatarCropFragment(Uri sourceUri) {
		this.sourceUri = sourceUri;
	}

	private void clampCropCircle() {
		// The 25-pixel floor is applied first, so for a preview narrower than 50 pixels the
		// half-side cap wins; the center is then pushed in so the whole circle stays on the
		// preview.
		cropRadius = Math.max(cropRadius, 25);
		cropRadius = Math.min(cropRadius, Math.min(imageWidth, imageHeight) / 2);
		cropCenterX = Math.max(cropCenterX, imageLeft + cropRadius);
		cropCenterX = Math.min(cropCenterX, imageLeft + imageWidth - cropRadius);
		cropCenterY = Math.max(cropCenterY, imageTop + cropRadius);
		cropCenterY = Math.min(cropCenterY, imageTop + imageHeight - cropRadius);
	}

	private void drawFrame(CanvasPainter painter, int srcX, int srcY, int srcWidth, int srcHeight) {
		Bitmap resource = activity.cardBitmapCache.getBitmap("ramka_avatar");
		Rect src = new Rect(0, 0, resource.getWidth(), resource.getHeight());
		Rect screen = new Rect(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		painter.canvas.drawBitmap(resource, src, screen, painter.paint);
	}

	private int readOrientation(Uri sourceUri) {
		try (InputStream in = activity.getContentResolver().openInputStream(sourceUri)) {
			return ExifOrientationReader.getExifOrientation(in);
		} catch (Throwable e) {
			// Any failure to open or parse the stream counts as no rotation.
			return 0;
		}
	}

	private void loadScaledBitmap() {
		croppedBitmap = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			rotation = readOrientation(sourceUri);
			try (InputStream in = activity.getContentResolver().openInputStream(sourceUri)) {
				BitmapFactory.decodeStream(in, null, o);
			}
			// Angles that are not whole quarter turns are treated as no rotation.
			if (rotation > 0 && rotation % 90 != 0) rotation = 0;
			sourceWidth = o.outWidth;
			sourceHeight = o.outHeight;
			int actualWidth = rotation == 90 || rotation == 270? o.outHeight: o.outWidth;
			int actualHeight = rotation == 90 || rotation == 270? o.outWidth: o.outHeight;

			o.inJustDecodeBounds = false;
			// Tries power-of-two sample sizes from 1 upward and keeps the first that brings the
			// image under twice the screen size in each direction and decodes without running out
			// of memory. For a 4000x3000 image on a 1080x1920 screen, 1 is skipped since 4000 >=
			// 2160, and 2 gives 2000x1500. The loop stops once the sample size reaches either
			// dimension.
			for (int i = 1; croppedBitmap == null && i < actualWidth && i < actualHeight; i *= 2) {
				if (actualWidth / i >= screenWidth*2 || actualHeight / i >= screenHeight*2) continue;
				try {
					o.inSampleSize = i;
					try (InputStream in = activity.getContentResolver().openInputStream(sourceUri)) {
						croppedBitmap = BitmapFactory.decodeStream(in, null, o);
					}
					if (rotation > 0) {
						Matrix m = new Matrix();
						m.postRotate(rotation);
						croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), m, true);
					}
				} catch (OutOfMemoryError e) {
				}
			}
			if (croppedBitmap != null) {
				// Fits the preview inside the screen while keeping its aspect ratio: 2000x1500 on
				// a 1080x1920 screen gives w 1080 and h 810.
				int w = Math.min(screenWidth, screenHeight*croppedBitmap.getWidth()/croppedBitmap.getHeight());
				int h = Math.min(screenHeight, screenWidth*croppedBitmap.getHeight()/croppedBitmap.getWidth());
				croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, w, h, true);
			}
		} catch (Throwable e) {
		}
		if (croppedBitmap != null) {
			imageWidth = croppedBitmap.getWidth();
			imageHeight = croppedBitmap.getHeight();
			imageLeft = (screenWidth - imageWidth)/2;
			imageTop = (screenHeight - imageHeight)/2;

			// The circle starts at a quarter of the shorter side around the preview's center; for
			// 1080x810 that is imageTop 555 and radius 202 at (540, 960).
			cropRadius = Math.min(imageWidth, imageHeight)/4;
			cropCenterX = imageLeft + imageWidth/2;
			cropCenterY = imageTop + imageHeight/2;
		}
		// Set even after a failure, so a bad image is not retried every tick; croppedBitmap then
		// stays null, and drawing and dragging do nothing.
		boundsLoaded = true;
		redrawNeeded = true;
	}

	private void saveAvatarCrop() {
		// With no preview (the image could not be decoded) there is no crop to save.
		if (croppedBitmap == null) {
			needsSave = false;
			return;
		}
		// Top-left corner of the crop square, relative to the preview.
		int srcX = cropCenterX - cropRadius - imageLeft;
		int srcY = cropCenterY - cropRadius - imageTop;
		int diameter = cropRadius*2;

		Bitmap avatarBitmap = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			int inSampleSize = 1;
			while (sourceWidth*diameter/imageWidth/inSampleSize >= 400) inSampleSize *= 2;
			try {
				o.inSampleSize = inSampleSize;
				BitmapRegionDecoder decoder;
				// The decoder keeps its own copy of the data, so the stream can be closed at once.
				try (InputStream in = activity.getContentResolver().openInputStream(sourceUri)) {
					decoder = BitmapRegionDecoder.newInstance(in, true);
				}
				// The preview-to-source scale uses the preview's upright width, which is the
				// source height after a quarter turn; the diameter is capped at the shorter source
				// side.
				int sourceDiameter = Math.min((isRotatedQuarter()? sourceHeight: sourceWidth)*diameter/imageWidth, Math.min(sourceWidth, sourceHeight));
				int sourceX = (isRotatedQuarter()? sourceHeight: sourceWidth)*srcX/imageWidth;
				int sourceY = (isRotatedQuarter()? sourceWidth: sourceHeight)*srcY/imageHeight;
				// Map the crop offset from the rotated preview back to the unrotated source image
				switch (rotation) {
					// Example: sourceHeight 3000, sourceX 500, sourceDiameter 1000 give a source top of
					// 1500.
					case 90: {
						int rotatedY = sourceHeight - sourceX - sourceDiameter;
						sourceX = sourceY;
						sourceY = rotatedY;
						break;
					}
					case 180:
						sourceX = sourceWidth - sourceX - sourceDiameter;
						sourceY = sourceHeight - sourceY - sourceDiameter;
						break;
					case 270: {
						int rotatedX = sourceWidth - sourceY - sourceDiameter;
						sourceY = sourceX;
						sourceX = rotatedX;
						break;
					}
					default:
						break;
				}
				// Keeps the region inside the source so decodeRegion gets a valid rectangle.
				sourceX = Math.min(Math.max(0, sourceX), sourceWidth - sourceDiameter);
				sourceY = Math.min(Math.max(0, sourceY), sourceHeight - sourceDiameter);
				avatarBitmap = decoder.decodeRegion(new Rect(sourceX, sourceY, sourceX + sourceDiameter, sourceY + sourceDiameter), o);
				decoder.recycle();
				try {
					// The region comes out in stored orientation, so it is rotated by the EXIF
					// angle to match the preview; if that fails, the unrotated region is kept.
					if (rotation > 0) {
						Matrix m = new Matrix();
						m.postRotate(rotation);
						avatarBitmap = Bitmap.createBitmap(avatarBitmap, 0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight(), m, true);
					}	
				} catch (Throwable e) {
				}
			} catch (Throwable e) {
			}
		}
		// Falls back to cutting the square from the preview when the region decoder is unavailable
		// on this SDK or threw.
		if (avatarBitmap == null) avatarBitmap = Bitmap.createBitmap(croppedBitmap, srcX, srcY, diameter, diameter);
		if (avatarBitmap.getWidth() > 200) {
			avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, 200, 200, true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean saved = false;
		// Opaque bitmaps go out as JPEG at quality 90, and PNG is used when there is alpha or JPEG
		// fails; the stream is replaced after a JPEG exception so no partial bytes remain.
		if (!avatarBitmap.hasAlpha()) {
			try {
				saved = avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (Exception e) {
				out = new ByteArrayOutputStream();
			}
		}
		if (!saved) avatarBitmap.compress(Bitmap.CompressFormat.PNG, 50, out);

		byte[] thumbArray = out.toByteArray();
		// When not connected, the bytes are kept in pendingPayload instead of being sent.
		if (activity.serverConnection.smartFox.isConnected()) activity.serverConnection.sendAvatarData(thumbArray);
		else activity.serverConnection.pendingPayload = thumbArray;

		// The local framed photo is sized to the avatar frame's height, so the new avatar shows
		// without waiting for the server.
		int avatarSize = getImageHeight("ramka_avatar");			
		activity.cardBitmapCache.setFramedPhoto(activity.serverConnection.getMyId(), Bitmap.createScaledBitmap(avatarBitmap, avatarSize, avatarSize, true), true);
		needsSave = false;

		if (getParentFragment() instanceof EditPhotoFragment) {
			// On the UI thread, refreshes the settings screen's avatar when it is the edit
			// fragment's target, then leaves the editor through its handleBack.
			activity.runOnUiThread(new Runnable() { public void run() {
				EditPhotoFragment editFragment = (EditPhotoFragment) getParentFragment();
				if (editFragment != null) {
					if (editFragment.targetFragment instanceof SettingsFragment) {
						((SettingsFragment)editFragment.targetFragment).setAvatarBitmap(activity.cardBitmapCache.getBitmap(activity.serverConnection.getAvatar(activity.serverConnection.getMyId())));
					}
					editFragment.handleBack();
				}
			}});
		}
	}

	private boolean isRotatedQuarter() {
		return rotation == 90 || rotation == 270;
	}

	@Override
	public void drawContent(CanvasPainter painter) {
		drawBackground(painter);
		if (croppedBitmap == null) return;
		painter.drawBitmapAligned(croppedBitmap, imageLeft, imageTop, 20);

		painter.paint.setColor(0x80000000);
		// Dims the preview outside the crop square with four strips (left, top, bottom, right);
		// the top and bottom strips reach borderWidth into the square, about one pixel per 50 of
		// radius.
		int borderWidth = Math.max(1, cropRadius / 50);
		painter.fillRect(imageLeft, imageTop, cropCenterX - cropRadius - imageLeft, imageHeight);
		painter.fillRect(cropCenterX - cropRadius, imageTop, cropRadius*2, cropCenterY - cropRadius - imageTop + borderWidth);
		painter.fillRect(cropCenterX - cropRadius, cropCenterY + cropRadius - borderWidth, cropRadius*2, imageTop + imageHeight - (cropCenterY + cropRadius - borderWidth));
		painter.fillRect(cropCenterX + cropRadius, imageTop, imageLeft + imageWidth - (cropCenterX + cropRadius), imageHeight);

		painter.setColor(0);
		drawFrame(painter, cropCenterX - cropRadius, cropCenterY - cropRadius, cropRadius*2, cropRadius*2);
	}

	@Override
	public void requestRedraw() {
		redrawNeeded = true;
		// Dropping the bitmap and clearing boundsLoaded makes the next tick decode the preview
		// again, which also resets the crop circle.
		croppedBitmap = null;
		boundsLoaded = false;
	}

	@Override
	public void onTick(int ticks) {
		if (!boundsLoaded) loadScaledBitmap();
		if (needsSave) saveAvatarCrop();
		updateCropDrag();
	}
	
	public boolean updateCropDrag() {
		if (croppedBitmap == null) return false;
		boolean cropChanged = false;
		// On touch-down, Resize is chosen when the touch is within outerDistance of an edge of the
		// circle's bounding square and more than half the radius from the center. Move is chosen
		// elsewhere inside that square, and None otherwise. On a 1080x1920 screen outerDistance is
		// 108, so for radius 202 at (540, 960) a touch at (740, 960) resizes and one at (600,
		// 1000) moves.
		if (pendingTouchDown) {
			int outerDistance = Math.min(screenWidth, screenHeight) / 10;
			dragStartCenterX = cropCenterX;
			dragStartCenterY = cropCenterY;
			dragStartRadius = cropRadius;
			dragMode = (Math.abs(Math.abs(touchX - cropCenterX)- cropRadius) < outerDistance && Math.abs(touchY - cropCenterY) < cropRadius + outerDistance ||
						Math.abs(Math.abs(touchY - cropCenterY)- cropRadius) < outerDistance && Math.abs(touchX - cropCenterX) < cropRadius + outerDistance) &&
					Math.max(Math.abs(cropCenterX - touchX), Math.abs(cropCenterY - touchY)) > cropRadius/2? DragMode.Resize:
				Math.abs(cropCenterX - touchX) < cropRadius && Math.abs(cropCenterY - touchY) < cropRadius? DragMode.Move:
				DragMode.None;
		}		
		if (pendingTouchUp || touching) {
			switch (dragMode) {
				case Move:
					// Move shifts the start center by the finger's total offset from downX, downY.
					cropCenterX = dragStartCenterX + touchX - downX;
					cropCenterY = dragStartCenterY + touchY - downY;
					cropRadius = dragStartRadius;
					cropChanged = true;
					break;
				case Resize:
					cropCenterX = dragStartCenterX;
					cropCenterY = dragStartCenterY;
					// The radius grows by how much the finger's larger axis distance from the
					// center has grown since touch-down: dragging from (740, 960) to (790, 960)
					// turns 202 into 252.
					cropRadius = dragStartRadius + Math.max(Math.abs(touchX-cropCenterX), Math.abs(touchY-cropCenterY)) - 
							Math.max(Math.abs(downX-cropCenterX), Math.abs(downY-cropCenterY));
					cropChanged = true;
					break;
				default:
					// With no mode, the touch is ignored and the circle is left unclamped.
					return false;
			}
			clampCropCircle();
		}
		return cropChanged;
	}

	public void requestSave() {
		// The save itself runs on the next tick.
		needsSave = true;
	}
	
	@Override
	public void onViewReady() {
		super.onViewReady();
		// Each fresh view starts with no drag in progress; updateCropDrag switches on this value.
		dragMode = DragMode.None;
	}
}

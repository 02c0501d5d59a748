/*
 * Reads an asset's bytes from the asset subfolder whose size best fits the display, trying the
 * next-best size whenever opening or reading fails. StoreConfig.screenSizes is read as flat pairs:
 * the first value names the folder and is returned with the bytes in a ByteChunk. If every size
 * fails, the chunk has null bytes and 480.
 */
package com.cyvanor.canasta.common;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.StoreConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetLoader {
	private MainActivity activity;
	
	public AssetLoader(MainActivity activity) {
		super();
		this.activity = activity;
	}


	/**
	 * Scale that fits the pair inside the screen, min(screenWidth/actualWidth,
	 * screenHeight/actualHeight), given as its distance from 1. For a 960x540 screen and a 480x320
	 * pair it takes 540/320 and returns 0.6875.
	 */
	static double aspectDifference(int screenWidth, int screenHeight, int actualWidth, int actualHeight) {
		return Math.abs((double)(screenWidth*actualHeight<screenHeight*actualWidth ? screenWidth : screenHeight)/(screenWidth*actualHeight<screenHeight*actualWidth ? actualWidth : actualHeight)-1);
	}
	

	public synchronized ByteChunk loadAsset(String key) {
		try {
			if (key.startsWith("/"))
				key = key.substring(1);
			
			int size[] = activity.gameLoop.getDisplaySize();
			// One flag per pair, so pair i*2 is marked at index i once its folder fails.
			boolean failed[] = new boolean[StoreConfig.screenSizes.length/2];
			
			boolean looking = true;
			while (looking) {
				// pick the untried asset size closest to the screen's aspect ratio
				int pos = -1;
				for (int i=0;i<StoreConfig.screenSizes.length;i+=2)
					if (!failed[i/2] && (pos < 0 || aspectDifference(size[0],size[1],StoreConfig.screenSizes[pos],StoreConfig.screenSizes[pos+1])>aspectDifference(size[0],size[1],StoreConfig.screenSizes[i],StoreConfig.screenSizes[i+1])))
						pos = i;
				if (pos < 0) // no more options
					looking = false;
				
				try (InputStream in = activity.getAssets().open(StoreConfig.screenSizes[pos]+"/"+key)) {
					byte buffer[] = new byte[1024];
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int len = 1;
					while (len > 0) {
						len = in.read(buffer);
						if (len > 0)
							out.write(buffer, 0, len);
					}
							
					return new ByteChunk(out.toByteArray(), StoreConfig.screenSizes[pos]);

				} catch(Exception ex) {
					failed[pos/2] = true;
				}
			}
		} catch(Exception ex) {
		}
		return new ByteChunk(null, 480);
	}

}

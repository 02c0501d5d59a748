/*
 * Fills a player row view with the name, a framed avatar and any ban notice, and makes the row
 * open that player's menu when tapped. Each part is bound only when the row layout contains its
 * view, so one binder serves several layouts. The player id is stored as the row's tag, which
 * onClick reads back.
 */
package com.cyvanor.canasta.session;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.utils.CanvasPainter;

public class PlayerRowBinder implements View.OnClickListener {
	MainActivity activity;
	public PlayerRowBinder(MainActivity activity) {
		this.activity=activity;	
	}
	
	public void bind(int id,View rowView) { 
		bindView(id,false,rowView);
	}

	
	public void bindView(int id,boolean onlineMarkers,View rowView) {
		if (rowView.findViewById(R.id.name)!=null) {
			((TextView)rowView.findViewById(R.id.name)).setText(activity.serverConnection.getDisplayName(id));
			((TextView)rowView.findViewById(R.id.name)).setTypeface(activity.screenManager.typeface);
		}
		if (rowView.findViewById(R.id.avatar)!=null) {			
			try {					
				int w=rowView.findViewById(R.id.avatar).getLayoutParams().width;
				// A layout width of 0 or less becomes 0, and larger widths are capped at 200, so
				// 320 becomes 200.
				Bitmap bm = activity.cardBitmapCache.getScaledBitmap(activity.serverConnection.getAvatar(id),w<=0 ? 0 : Math.min(200,w));
				// A square bitmap as wide as the avatar, cleared to fully transparent before
				// drawing.
				Bitmap bm2 = Bitmap.createBitmap(bm.getWidth(), bm.getWidth(), Bitmap.Config.ARGB_8888);
				CanvasPainter cc=new CanvasPainter(new Canvas(bm2));
				bm2.eraseColor(0x00FF00FF);
				cc.drawBitmapAligned(bm, 0, 0, 20);
				int hw=activity.cardBitmapCache.getBitmap("ramka_avatar").getWidth();
				// When the avatar already matches the ramka_avatar width, the frame is drawn
				// straight onto it. Otherwise the frame is drawn at that width and scaled to fit.
				if (bm.getWidth()==hw) {
					GameScreenFragment.drawAvatar(cc, id, 0, 0, false, onlineMarkers, activity);
				} else {
					// draw the frame at its own size, then scale it onto the avatar
					Bitmap bm3 = Bitmap.createBitmap(hw, hw, Bitmap.Config.ARGB_8888);
					CanvasPainter cc2=new CanvasPainter(new Canvas(bm3));
					bm3.eraseColor(0x00FF00FF);
					GameScreenFragment.drawAvatar(cc2, id, 0, 0, false, onlineMarkers, activity);
					cc.canvas.drawBitmap(bm3, new Rect(0,0,bm3.getWidth(),bm3.getHeight()), new Rect(0,0,bm.getWidth(),bm.getWidth()), cc.paint);
				}
				((ImageView)rowView.findViewById(R.id.avatar)).setImageBitmap(Bitmap.createBitmap(bm2));
			} catch (OutOfMemoryError e) {
				// On out of memory, the cache drops its non-photo bitmaps and the avatar view
				// keeps its previous image.
				activity.cardBitmapCache.clearNonPhotos();
				System.gc();
			}
		}
		if (rowView.findViewById(R.id.ban_info)!=null) {
			String msg=activity.serverConnection.playerDirectory.getBanMessage(id);
			if (msg!=null) {
				((TextView)rowView.findViewById(R.id.ban_info)).setText(msg);	
				((TextView)rowView.findViewById(R.id.ban_info)).setTypeface(activity.screenManager.typeface);
				rowView.findViewById(R.id.ban_info).setVisibility(View.VISIBLE);				
			} else {
				// Hidden so that a row bound earlier for a banned player no longer shows that
				// notice.
				rowView.findViewById(R.id.ban_info).setVisibility(View.GONE);
			}
		}
		// The player's own row and id -1 get no click listener, and onClick repeats the check for
		// any click that still arrives.
		if (!activity.serverConnection.isSelf(id) && id!=-1) {
			rowView.setOnClickListener(this);
		} else {
			rowView.setOnClickListener(null);
		}
		rowView.setTag(id);
	}

	/**
	 * Shows the player's photo (or avatar) at the uploaded photo size, 200 px, in the avatar view.
	 */
	public void showPhoto(int id,View rowView) {
		if (rowView.findViewById(R.id.avatar)!=null)
			((ImageView)rowView.findViewById(R.id.avatar)).setImageBitmap(activity.cardBitmapCache.getScaledBitmap(activity.serverConnection.getAvatar(id),200));
	}

	@Override
	public void onClick(View v) {
		int i=(Integer)v.getTag();
		if (!activity.serverConnection.isSelf(i) && i!=-1) {
			activity.soundManager.playSound(R.raw.click);
			activity.showScreenWithId(com.cyvanor.canasta.common.ScreenCommand.USER_MENU, i);
		}
	}
}

package com.cyvanor.canasta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvanor.canasta.utils.BaseDialogFragment;
import com.cyvanor.canasta.utils.CanvasPainter;
import com.cyvanor.canasta.common.ScreenCommand;

public class GameTypeDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// content of dialog is fixed
		View v = inflater.inflate(R.layout.dialog_type_of_game, container, false);
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {

			// generate bitmap automatically
			int width = activity.cardBitmapCache.getCardWidth();
			// Pass 1 builds a single card. Pass 2 builds two backs overlapped by half a card:
			// width 100 gives bitmaps 100 and 150 wide.
			for (int count = 1; count <= 2; count++) {

				// create bitmaps of corresponding size
				int offs = width / 2 * (count - 1);
				Bitmap bmp = Bitmap.createBitmap(
						width + offs,
						activity.cardBitmapCache.getCardHeight(),
						Bitmap.Config.ARGB_8888
				);
				CanvasPainter gc = new CanvasPainter(new Canvas(bmp));
				// The alpha byte of 0xFF00FF is zero, so the background is fully transparent.
				bmp.eraseColor(0xFF00FF);

				// draw all necessary cards on corresponding position
				for (int i = 0; i < count; i++) {
					gc.drawBitmapAligned(
							activity.cardBitmapCache.getBitmap("cards_back"),
							width / 2 * i,
							0,
							20
					);
				}
				((ImageView) v.findViewById(count == 1 ? R.id.single_card_image : R.id.double_card_image)).setImageBitmap(bmp);

				// single card part is at least as wide as the two-card image
				if (count == 2)
					v.findViewById(R.id.single_card_part).setMinimumWidth(width + offs);
			}
		}

		v.findViewById(R.id.button_single).setOnClickListener(this);
		v.findViewById(R.id.button_double).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;

		// play click sound and set the number of cards depending on the button pressed
		activity.soundManager.playSound(R.raw.click);
		// The double button draws two cards, the single button one.
		if (v.getId() == R.id.button_double) {
			GameStorage.rules.cardsDrawn = 2;
		} else {
			GameStorage.rules.cardsDrawn = 1;
		}

		// dismiss dialog and start a new game
		closeDialog();
		activity.showScreen(ScreenCommand.NEW_GAME);
	}
}

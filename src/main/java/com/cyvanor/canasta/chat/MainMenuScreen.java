/*
 * Canvas-drawn online main menu: the player's avatar in a frame, a padded box with name, rating
 * and rating icons, and eight command buttons. onViewReady must run first, since it creates the
 * frames, the name-box rectangle and the number format that drawing and touch handling use, and it
 * resets leftover game state when returning from a game. drawContent paints the profile and every
 * enabled button; drawProfile also records the name-box bounds that onTick later tests. onTick
 * acts on a pending touch-up by checking the avatar, then the name box, then the buttons in order.
 */
package com.cyvanor.canasta.chat;

import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import androidx.core.content.ContextCompat;

import com.cyvanor.canasta.HandStats;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.common.MenuLayout;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.CanvasPainter;

import java.text.NumberFormat;

public class MainMenuScreen extends MenuLayout {

  /**
   * Nine-patch backgrounds for the name box, chosen by orientation; their padding also drives the
   * layout sizes.
   */
  private NinePatchDrawable portraitFrame;
  private NinePatchDrawable landscapeFrame;
  /**
   * Hit area of the name box, rewritten on every profile draw, so taps are matched against what
   * was last drawn.
   */
  private Rect editNameBounds;
  private long openTimeMillis;
  private NumberFormat ratingFormat;

  private int getAvatarLeft() {
    if (isPortrait()) {
      // In portrait the space left after the text box and frame is split in thirds and the avatar
      // sits one third in: width 720, box 300 and frame 180 leave 240, so left is 80; the spacing
      // value is the floor when that space is smaller.
      int extraSpace = Math.max(getSpacing(), GameScreenFragment.screenWidth - getContentWidth() - getImageWidth("ramka_avatar"));
      return extraSpace / 3;
    } else {
      return getSpacing();
    }
  }

  private int getAvatarTop() {
    if (isPortrait()) {
      // Vertically centres the avatar frame on the text box, whose bottom edge is
      // getContentBottom(). Bottom 400, box 200, frame 160 gives top 220; both centres sit at 300.
      return getContentBottom() - (getContentHeight() + getImageHeight("ramka_avatar")) / 2;
    } else {
      return getSpacing();
    }
  }


  @Override
  public void drawContent(CanvasPainter painter) {
    drawBackground(painter);
    drawProfile(painter);
    for (int i = 0; i < buttonCount; i++) {
      if (isButtonEnabled(i)) {
        drawButton(painter, i, getButtonX(i), getButtonY(i));
      }
    }
  }

  @Override
  public void onTouchDown(int touchX, int touchY) {
    // Stamped only when a new touch begins, so the one-second test in onTick measures how long ago
    // the current press started.
    if (!touching) {
      openTimeMillis = System.currentTimeMillis();
    }
    super.onTouchDown(touchX, touchY);
  }

  @Override
  public void onTick(int timeSinceDraw) {
    // Only a finished tap acts, and none while a dialog is up; the avatar and name box are tested
    // before the buttons, so they take precedence where they overlap.
    if (pendingTouchUp && !inDialog) {
      if (touchX >= getAvatarLeft() && touchX < getAvatarLeft() + getImageWidth("avatar0") && touchY >= getAvatarTop() && touchY < getAvatarTop() + getImageHeight("avatar0")) {
        activity.soundManager.playSound(R.raw.click);
        activity.showScreenWithId(ScreenCommand.CHOOSE_AVATARS, 0);
        return;
      }
      if (touchX >= editNameBounds.left && touchX <= editNameBounds.right && touchY >= editNameBounds.top && touchY <= editNameBounds.bottom) {
        activity.soundManager.playSound(R.raw.click);
        activity.showScreen(ScreenCommand.EDIT_NAME_AND_PASSWORD);
        return;
      }
      int buttonIndex;
      // Stops at the first button that is both enabled and hit; buttonIndex equals buttonCount
      // when the tap missed them all.
      for (buttonIndex = 0; buttonIndex < buttonCount && !(isButtonEnabled(buttonIndex) && isButtonHit(buttonIndex)); buttonIndex++) {
      }
      if (buttonIndex < buttonCount) {
        activity.soundManager.playSound(R.raw.click);
        // A press on the first button more than one second after the screen opened forgets the
        // remembered rated room before the screen changes.
        if (buttonIndex == 0 && System.currentTimeMillis() > openTimeMillis + 1000) {
          activity.serverConnection.loginData.ratedRoomName = "";
        }
        // A player with rating 0 and fewer than three started games gets the rating explanation
        // instead of the first button's screen.
        if (buttonIndex == 0 && activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId()) == 0 && HandStats.totalGamesStarted(activity) < 3) {
          activity.showScreen(ScreenCommand.DIALOG_RATING_EXPLANATION);
        } else {
          activity.showScreen(buttonTypes[buttonIndex]);
        }
      }
    }
  }


  @Override
  public boolean hasExtraButton() {
    return false;
  }

  @Override
  public int getButtonX(int buttonIndex) {
    // Landscape buttons start to the right of the avatar frame; portrait buttons use offset 0.
    return getButtonXAt(buttonIndex, isPortrait() ? 0 : getAvatarLeft() + getImageWidth("ramka_avatar"));
  }

  @Override
  public int getButtonY(int buttonIndex) {
    // Buttons are laid out below the avatar and rating block, whose bottom y comes from
    // getContentBottom().
    return getButtonYAt(buttonIndex, getContentBottom());
  }

  @Override
  public int getBottomBarHeight() {
    return 0;
  }

  @Override
  protected boolean isButtonEnabled(int buttonIndex) {
    // The chat button is turned off when chat mode is non-zero, privacy level is 2 and hasNoTicket
    // reports true; disabled buttons are neither drawn by drawContent nor hit in onTick.
    if (buttonTypes[buttonIndex] == ScreenCommand.CHAT && activity.serverConnection.chatMode != 0 && activity.serverConnection.privacyLevel == 2 && activity.serverConnection.hasNoTicket()) {
      return false;
    }
    return true;
  }

  @Override
  public boolean handleBack() {
    // Back goes to the main menu and reports the event as handled.
    activity.showScreen(ScreenCommand.MENU);
    return true;
  }


  public void drawProfile(CanvasPainter painter) {
    int left = getAvatarLeft();
    int top = getAvatarTop();
    final int width = getImageWidth("ramka_avatar");
    final int height = getImageHeight("ramka_avatar");
    drawBitmap(painter, activity.serverConnection.getAvatar(activity.serverConnection.getMyId()), left + width / 2, top + height / 2, 3);
    drawBitmap(painter, "ramka_avatar", left, top, 20);
    final int textSize = GameScreenFragment.mediumTextSize;
    double rating = activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId());
    // A negative rating shows no text; zero still shows a formatted rating but draws no icons.
    String ratingText = rating >= 0 ? String.format(getString(R.string.Rating), ratingFormat.format(rating)) : "";
    Rect outPadding = new Rect();
    (isPortrait() ? portraitFrame : landscapeFrame).getPadding(outPadding);
    final int frameExtraWidth = outPadding.left + outPadding.right;
    int maxTextWidth = GameScreenFragment.screenWidth - width - getSpacing() * 2 - frameExtraWidth;
    int maxNameWidth;
    int crownsWidth;
    if (!isPortrait()) {
      // Landscape reserves a row of five icons, sized by the wider of star and crown, on the same
      // line as name and rating.
      crownsWidth = 5 * Math.max(getImageWidth("avatar_star"), getImageWidth("avatar_crown")) + getSpacing() * 4;
      String widestRatingText = ratingText;
      if (ratingText.length() == 0) {
        // Reserve room for a rating even when none is shown
        widestRatingText = String.format(getString(R.string.Rating), ratingFormat.format(99.99));
      }
      // The name gets what remains of the line after the rating, the icon row and two spacings,
      // and is ellipsized to that width.
      maxNameWidth = maxTextWidth - (getSpacing() * 2 + measureTextWidth(widestRatingText, textSize) + crownsWidth);
    } else {
      crownsWidth = 0;
      maxNameWidth = maxTextWidth;
    }
    final String name = ellipsize(activity.serverConnection.getDisplayName(activity.serverConnection.getMyId()), maxNameWidth, textSize);
    final int textHeight = getTextHeight(textSize);
    final int crownLeft;
    final int crownY;
    if (isPortrait()) {
      final String[] strings = {name, ratingText};
      final int contentWidth = 5 * getImageWidth("avatar_star");
      int boxWidth = contentWidth;
      for (int i = 0; i < 2; i++) {
        boxWidth = Math.max(boxWidth, measureTextWidth(strings[i], textSize));
      }
      // Leftover height is split into four gaps: the name sits one gap down, the rating one gap
      // and a text line further, and the icon row starts one gap above the box bottom.
      final int separation = (getContentHeight() - outPadding.bottom - outPadding.top - textHeight * 2 - getImageHeight("avatar_star")) / 4;
      // Centres the box between the avatar frame's right edge and the screen edge: screen 720, box
      // 300 and frame right 260 give 340, so the box spans 340 to 640 around 490.
      int textLeft = (GameScreenFragment.screenWidth - boxWidth + left + width) / 2;
      int textTop = top + outPadding.top;
      painter.drawNinePatch(portraitFrame, textLeft, textTop, boxWidth, getContentHeight() - outPadding.bottom - outPadding.top);
      setEditBounds(textLeft, textTop, boxWidth, getContentHeight() - outPadding.bottom - outPadding.top);
      painter.setColor(0);
      for (int i = 0; i < 2; i++) {
        GameScreenFragment.drawText(painter, strings[i], textLeft + boxWidth / 2, textTop + separation + (separation + textHeight) * i, 17, textSize);
      }
      // In portrait the icons are centred across the full box width.
      crownsWidth = boxWidth;
      crownLeft = textLeft;
      crownY = textTop + (getContentHeight() - outPadding.top - outPadding.bottom - separation);
    } else {
      int textTop = outPadding.top;
      // Free width on the line is split into four gaps; the name starts one gap in, the rating
      // ends one gap before the right edge, and the icons begin two gaps plus spacing after the
      // name.
      final int separation = (maxTextWidth - measureTextWidth(name, textSize) - measureTextWidth(ratingText, textSize) - crownsWidth) / 4;
      int textLeft = width + getSpacing() * 2 + outPadding.left;
      painter.drawNinePatch(landscapeFrame, textLeft, textTop, maxTextWidth, getContentHeight() - outPadding.bottom - outPadding.top);
      setEditBounds(textLeft, textTop, maxTextWidth, getContentHeight() - outPadding.bottom - outPadding.top);
      painter.setColor(0);
      GameScreenFragment.drawText(painter, name, textLeft + separation, textTop + (getContentHeight() - outPadding.top - outPadding.bottom) / 2, 6, textSize);
      GameScreenFragment.drawText(painter, ratingText, textLeft + maxTextWidth - separation, textTop + (getContentHeight() - outPadding.top - outPadding.bottom) / 2, 10, textSize);
      crownLeft = textLeft + measureTextWidth(name, textSize) + separation * 2 + getSpacing();
      crownY = textTop + (getContentHeight() - outPadding.top - outPadding.bottom + getImageHeight("avatar_star")) / 2;
    }
    if (rating > 0) {
      // Ratings just above 50 are drawn as five full stars rather than a sliver of a crown.
      if (rating > 50 && rating < 55) {
        rating = 50;
      }
      final String crownType = rating > 50 ? "avatar_crown" : "avatar_star";
      // Stars count tens up to 50 and crowns count tens above 50, rounded up: 73.5 gives (73 - 50
      // + 9) / 10 = 3 crowns, and 37 gives 4 stars.
      final int crownsCount = (((int)rating - 50 * (rating > 50 ? 1 : 0)) + 9) / 10;
      final int crownWidth = getImageWidth(crownType);
      final int crownExtraWidth = 2;
      int thisCrownWidth = crownWidth;
      // With 73.5 the last crown is drawn at 35% of its width, 3.5 of 10.
      if ((int)rating % 10 != 0) {
        // The last icon is clipped to the fractional part of the rating
        thisCrownWidth = (int)((double)crownWidth * (rating % 10) / 10.0);
      }
      for (int i = 0; i < crownsCount; i++) {
        // Centres the row of full icons, 2 pixels apart, plus the narrower last one: icon width
        // 20, three icons, last 7 wide and row 100 give a start of (100 - 44 - 7) / 2 = 24.
        int iconLeft = crownLeft + (crownsWidth - (crownsCount - 1) * (crownWidth + crownExtraWidth) - thisCrownWidth) / 2 + i * (crownWidth + crownExtraWidth);
        if (i == crownsCount - 1 && rating % 10 != 0) {
          // The clip is a full-height column, so only the icon's width is cut; restoreClip runs
          // after each icon.
          painter.replaceClip(iconLeft, 0, thisCrownWidth, GameScreenFragment.screenHeight);
        }
        drawBitmap(painter, crownType, iconLeft, crownY, 36);
        painter.restoreClip();
      }
    }
  }

  public int getContentBottom() {
    if (isPortrait()) {
      final int avatarHeight = getContentHeight();
      // In portrait the content block ends a quarter of the height left after it, two first-button
      // heights, one lower-button height and a quarter of that height.
      final int minCenterSpace = (GameScreenFragment.screenHeight - avatarHeight - 2 * getButtonHeight(0) - getButtonHeight(mainButtonCount) - getButtonHeight(mainButtonCount) / 4) / 4;
      return minCenterSpace + avatarHeight;
    } else {
      return getContentHeight();
    }
  }

  public int getContentHeight() {
    if (isPortrait()) {
      Rect outPadding = new Rect();
      portraitFrame.getPadding(outPadding);
      // Portrait needs two text lines and a row of stars inside the frame padding, but never less
      // than the avatar frame's height.
      return Math.max(getTextHeight(GameScreenFragment.mediumTextSize) * 2 + getImageHeight("avatar_star") + outPadding.top + outPadding.bottom, getImageHeight("ramka_avatar"));
    } else {
      Rect outPadding = new Rect();
      landscapeFrame.getPadding(outPadding);
      // Landscape fits one line, the taller of text and star, inside the frame padding.
      return Math.max(getTextHeight(GameScreenFragment.mediumTextSize), getImageHeight("avatar_star")) + outPadding.top + outPadding.bottom;
    }
  }

  /**
   * Portrait box width as drawProfile computes it, with the name ellipsized to the same limit,
   * plus frame padding; getAvatarLeft uses it to place the avatar.
   */
  public int getContentWidth() {
    double rating = activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId());
    String ratingText = rating >= 0 ? String.format(getString(R.string.Rating), ratingFormat.format(rating)) : "";
    Rect outPadding = new Rect();
    portraitFrame.getPadding(outPadding);
    final int frameExtraWidth = outPadding.left + outPadding.right;
    final int textSize = GameScreenFragment.mediumTextSize;
    final String[] strings = {ellipsize(activity.serverConnection.getDisplayName(activity.serverConnection.getMyId()), GameScreenFragment.screenWidth - getImageWidth("ramka_avatar") - getSpacing() * 2 - frameExtraWidth, textSize),
                              ratingText};
    int contentWidth = 5 * getImageWidth("avatar_star");
    for (int i = 0; i < 2; i++) {
      contentWidth = Math.max(contentWidth, measureTextWidth(strings[i], textSize));
    }
    contentWidth += outPadding.left + outPadding.right;
    return contentWidth;
  }

  public void setEditBounds(int l, int t, int w, int h) {
    editNameBounds.left = l;
    editNameBounds.right = l + w;
    editNameBounds.top = t;
    editNameBounds.bottom = t + h;
  }


  public int getSpacing() {
    return GameScreenFragment.computeScale(2, 320);
  }


  @Override
  public void onViewReady() {
    super.resetState(true);
    // Index 0 must stay the rated-game command, since onTick treats the first button specially;
    // only the first four buttons get label ids.
    buttonTypes = new ScreenCommand[]{ScreenCommand.START_RATED_GAME, ScreenCommand.FRIENDLY_GAMES, ScreenCommand.LEADERBOARD, ScreenCommand.ACHIEVEMENTS,
                                      ScreenCommand.CHAT, ScreenCommand.FRIENDS, ScreenCommand.BLACK_LIST, ScreenCommand.SIGN_OUT};
    activity.onlineMenuShown = true;
    // Returning from a game restores the screen mode, drops the room and game-started state,
    // clears flags 8 and 16, and lets the screen sleep again.
    if (activity.serverConnection.leavingGame) {
      activity.screenMode = activity.defaultScreenMode;
      activity.serverConnection.currentRoom = null;
      activity.serverConnection.gameStarted = false;
      activity.serverConnection.playerDirectory.clearFlags(8);
      activity.serverConnection.playerDirectory.clearFlags(16);
      activity.showScreen(ScreenCommand.REMOVE_FLAG_KEEP_SCREEN_ON);
    }
    activity.serverConnection.canRequestRoom = true;
    labelIds = new int[]{R.string.RatingGame, R.string.FriendlyGame,
                         R.string.Leaderboard, R.string.Achievements};
    buttonCount = 8;
    // The first four buttons count as main buttons, which getContentBottom uses when sizing the
    // layout.
    mainButtonCount = buttonCount - 4;
    buttonKeys = new String[]{"icons_menu_new_game", "icons_menu_continue", "icons_menu_online_game",
                              "icons_menu_achievement", "key_chat", "key_smile", "key_block2", "key_back"};

    portraitFrame = (NinePatchDrawable)ContextCompat.getDrawable(activity, R.drawable.list_frame_portrait);
    landscapeFrame = (NinePatchDrawable)ContextCompat.getDrawable(activity, R.drawable.list_frame_landscape);
    activity.showScreen(ScreenCommand.REMOVE_DIALOGS);
    editNameBounds = new Rect();
    // Locale-dependent formatting with at most two decimals, so 73.456 is shown as 73.46.
    ratingFormat = NumberFormat.getNumberInstance();
    ratingFormat.setMaximumFractionDigits(2);
  }

}

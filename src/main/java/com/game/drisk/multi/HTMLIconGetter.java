/*
 * Supplies tinted player icons to Android's Html image loading. Each image source string is one
 * type letter followed by a player index. The constructor loads five icons once, and each is
 * copied onto a bitmap with transparent rows added at the bottom. getDrawable picks an icon by its
 * letter, tints it with that player's color and scales it to the height set by setSize. height
 * starts at zero, so setSize should be called before rendering.
 */
package com.game.drisk.multi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;

public class HTMLIconGetter implements Html.ImageGetter {

	private Resources res;
	private float height;
	
	private static final int AI_ICON = 0,
			PLAYER_ICON = 1,
			DEAD_ICON = 2,
			WIN_ICON = 3,
			CREATOR_ICON = 4;
	private static final int BOTTOM_PAD = OnlineActivity.dip(4);
	
	private final Bitmap[] icons;
	
	public HTMLIconGetter(Resources res) {
		this.res = res;
		
		this.icons = new Bitmap[]{
				loadBitmap(R.drawable.mselect_player_ai),
				loadBitmap(R.drawable.mselect_player_troop),
				loadBitmap(R.drawable.mselect_player_dead),
				loadBitmap(R.drawable.mselect_player_win),
				loadBitmap(R.drawable.mselect_player_creator)};
	}
	
	@Override
	public Drawable getDrawable(String src) {
		char type = src.charAt(0);
		int playerIndex = Integer.parseInt(src.substring(1));
		
		Bitmap imageIcon;
		if (type == 'a') {
			imageIcon = icons[AI_ICON];
		} else if (type == 'p') {
			imageIcon = icons[PLAYER_ICON];
		} else if (type == 'd') {
			imageIcon = icons[DEAD_ICON];
		} else if (type == 'w') {
			imageIcon = icons[WIN_ICON];
		} else {
			imageIcon = icons[CREATOR_ICON];
		}
		
		BitmapDrawable icon = new BitmapDrawable(imageIcon);
		// A zero add value means each color channel is only multiplied by the player's color.
		icon.setColorFilter(new LightingColorFilter(Player.COLORS[playerIndex], 0));
		
		// This keeps the aspect ratio: a 20x24 bitmap with height 12 gives a factor of 0.5 and
		// bounds of 10x12.
		float size = height / icon.getIntrinsicHeight();
		icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth() * size), (int) height);
		
		return icon;
	}
	
	private Bitmap loadBitmap(int resId) {
		Bitmap image = BitmapFactory.decodeResource(res, resId);
		// The taller bitmap leaves BOTTOM_PAD blank pixels under the image, so the icon sits
		// higher within its bounds.
		Bitmap target = Bitmap.createBitmap(image.getWidth(),
				image.getHeight() + BOTTOM_PAD, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint();
		canvas.drawBitmap(image, 0, 0, paint);
		
		return target;
	}
	
	public void setSize(float height) {
		this.height = height;
	}
}

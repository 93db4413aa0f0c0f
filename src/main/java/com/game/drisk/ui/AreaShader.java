/*
 * Repeats a bitmap in both directions as a shader and keeps the bitmap so recycle can free it.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;

public class AreaShader extends BitmapShader {

	private Bitmap mBitmap;

	public AreaShader(Bitmap bitmap) {
		super(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		mBitmap = bitmap;
	}
	
	public void recycle() {
		mBitmap.recycle();
	}

}

package com.game.drisk.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;

/**
 * Component for the map previews.
 * 
 */
public class MapView extends View {
    /** Retrieval key for the maps and images mapping. */    
    private String[] maps;
    
    /** The array of pre-loaded map image bitmap resources */
    private Bitmap[] images;

    /**
     * Constructor that builds the view based on the given attributes.
     * 
     * @param context the context of the view.
     * @param attrs the attribute set of the view.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadImages();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap mapImage = getBitmap(SettingsManager.mapFile());
        if (mapImage != null) {
            canvas.drawBitmap(mapImage, 0, 0, new Paint());
        }
    }

    /**
     * 
     * @param map the map file keyed map
     * @return the associated bitmap or null if not found
     */
    private Bitmap getBitmap(String map) {
        Bitmap ret = null;
        for (int i = 0; i < maps.length; i++) {
            if (maps[i].equals(map)) {
                ret = images[i];
                break;
            }
        }
        return ret;
    }

    /**
     * Retrieves the string array of drawable identifiers.
     */
    private void loadImages() {
        maps = getResources().getStringArray(R.array.map_files);
        images = new Bitmap[maps.length];
        for (int i = 0; i < maps.length; i++) {
            images[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                    "map_" + maps[i], "drawable", getContext().getPackageName()));
        }
    }
}

package com.game.drisk.app;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.multi.MultiUtil;

/**
 * The map list adapter, used to populate the map adapter view.
 * 
 */
public class MapSelectAdapter extends BaseAdapter {

    /** Array of map image resources */
    private Integer[] images;

    /** Array of map files */
    private String[] mapFiles;

    private Context context;

    /** The external map position is static for the list */
    public static final int EXTERNAL_MAP_INDEX = 1;

    /** The position of the first regular map in the list */
    public static final int FIRST_MAP_INDEX = 2;

    private CheckBox[] checks;

    private final boolean local;

    //List of available maps in free version.
    private static final String[] FREE_MAPS = { "earth", "america", "asia", "simeon", "shattered", "biggame" };

    /**
     * Constructs the map list adapter.
     * 
     * @param context the parent context
     * @param local true if creating for a local game or false for online game
     */
    public MapSelectAdapter(Context context, boolean local) {
        this.context = context;
        this.local = local;
        loadImages(context.getResources());
    }

    /**
     * Retrieves the string array of drawable identifiers.
     * 
     * @param resources the resource manager
     */
    private void loadImages(Resources resources) {
        // The checks array is sized from the full resource list before any entry is removed, and
        // its slots are filled only by getView.
        mapFiles = resources.getStringArray(R.array.map_files);
        checks = new CheckBox[mapFiles.length];

        // Online games drop the entry at EXTERNAL_MAP_INDEX, so every later map moves up one
        // position and regular maps start at position 1.
        if (!local) {
            //Online games don't offer the external map entry.
            String[] externalRemoved = new String[mapFiles.length - 1];
            int j = 0;
            for (int i = 0; i < mapFiles.length; i++) {
                if (i != EXTERNAL_MAP_INDEX) {
                    externalRemoved[j] = mapFiles[i];
                    j++;
                }
            }
            mapFiles = externalRemoved;
        }
        
        images = new Integer[mapFiles.length];
        for (int i = 0; i < mapFiles.length; i++) {
            // Each drawable is looked up by name, e.g. file "earth" gives "map_earth";
            // getIdentifier returns 0 when no such drawable exists.
            images[i] = resources.getIdentifier("map_" + mapFiles[i], "drawable",
                    context.getPackageName());
        }
    }

    /**
     * Returns the number of maps available.
     * 
     * @return map count
     */
    @Override
    public int getCount() {
        return images.length;
    }

    /**
     * Returns currently unused map item.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * Returns currently unused item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Creates a new view for the image at the given position.
     * 
     * @param position the position of the image view
     * @param convertView recycled view (currently unused)
     * @param parent parent view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call builds a new frame and replaces the CheckBox stored
        // for that position.
        FrameLayout frameLayout = new FrameLayout(parent.getContext());

        ImageView mapImage = new ImageView(parent.getContext());
        mapImage.setImageResource(images[position]);
        mapImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mapImage.setPadding(DipActivity.dip(12), 0, DipActivity.dip(12), 0);

        mapImage.setScaleType(ImageView.ScaleType.FIT_XY);
        frameLayout.addView(mapImage);

        // display external map filename
        if (local && position == EXTERNAL_MAP_INDEX) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            TextView label = new TextView(parent.getContext());
            label.setTextSize(12f);
            label.setLayoutParams(params);
            // An empty setting shows the help text instead of a file name. Otherwise only the last
            // path segment is shown: "/sdcard/maps/x.zip" becomes "x.zip". A path without '/'
            // stays whole, because lastIndexOf gives -1 and the substring starts at 0.
            String path = SettingsManager.mapFileExternal();
            if (path.equals("")) {
                path = parent.getContext().getResources().getString(R.string.help_settings_map_external);
            } else {
                path = path.substring(path.lastIndexOf('/') + 1);
            }
            label.setText(path);
            frameLayout.addView(label);
        }
        
        // paywall overlay
        if (!isMapAvailable(mapFiles[position])) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            ImageView padlock = new ImageView(parent.getContext());
            padlock.setLayoutParams(params);
            padlock.setImageResource(R.drawable.padlock_map);
            padlock.setScaleType(ImageView.ScaleType.FIT_XY);
            frameLayout.addView(padlock);    
        }
        
        // map selection check overlay
        if (local && position >= FIRST_MAP_INDEX) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.RIGHT;

            checks[position] = new CheckBox(parent.getContext());
            checks[position].setButtonDrawable(R.drawable.check);


            checks[position].setLayoutParams(params);
            // The saved state is applied before the listener is attached, so this initial value is
            // not written back to settings.
            checks[position].setChecked(SettingsManager.mapInclusion(mapFiles[position]));
            checks[position].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton check, boolean isChecked) {
                    // Every toggle writes the inclusion to settings immediately, keyed by the map
                    // file at this position.
                    SettingsManager.putMapInclusion(mapFiles[position], isChecked);
                }
            });
            frameLayout.addView(checks[position]);
        }

        return frameLayout;
    }

    /**
     * Gets the map at the given index
     * 
     * @param index the index of the map
     * @return the map file (name)
     */
    public String getMapFile(int index) {
        return mapFiles[index];
    }

    /**
     * Gets the check box at the given index (null for external map index).
     * 
     * @param index the index of the check box
     * @return the check box or null
     */
    public CheckBox getCheck(int index) {
        return checks[index];
    }

    /**
     * Finds the index of the given map bundle file.
     * 
     * @param mapfile the map bundle file
     */
    public int getMapIndex(String mapfile) {
        for (int i = 0; i < mapFiles.length; i++) {
            if (mapFiles[i].equals(mapfile)) {
                return i;
            }
        }
        // A file that is not found returns 0, the same as the first entry, so callers cannot tell
        // the two apart.
        return 0;
    }
    
    /**
     * Determines map availability based on free or paid version.
     * @param map the map file
     * @return true if the map should be usable
     */
    public static boolean isMapAvailable(String map) {
        // In the paid version every map is available; the free version allows only names listed in
        // FREE_MAPS.
        return !Drisk.isFreeVersion() || MultiUtil.linearSearch(FREE_MAPS, map) != -1;
    }
}

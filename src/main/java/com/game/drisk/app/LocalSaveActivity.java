/*
 * Lists saved games from the external save directory and returns a choice to the caller through
 * setResult. The SAVING extra sets the mode: in load mode a tap returns the save's absolute path,
 * while in save mode a tap copies the save's name into the name field and the save button returns
 * the typed name, asking first before reusing an existing one. A long press offers deletion in
 * both modes, and after a delete the list is rebuilt from disk. Callers read the result under
 * GameActivity.SAVE_FILE.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.game.drisk.R;
import com.game.drisk.SaveGame;

import java.io.File;
import java.util.ArrayList;

public class LocalSaveActivity extends DipActivity {
	/**
	 * Intent extra key: true opens save mode, and a missing extra means load mode.
	 */
	public static final String SAVING = "com.game.drisk.IsSaving";
	/**
	 * Request codes that callers pass to startActivityForResult; LocalActivity uses LOAD_SELECT.
	 */
	public static final int LOAD_SELECT = 0;
	public static final int SAVE_SELECT = 1;
	/**
	 * Read once in onCreate from the SAVING extra; it decides what a tap on the list does.
	 */
	private boolean isSave;
	private ListView lv;
	/**
	 * In save mode, fills the name field and puts the cursor at its end for editing or confirming;
	 * in load mode, finishes at once with the file path.
	 */
	public void itemClicked(SaveGameItem saveGameItem) {
		if (isSave) {
			EditText saveNameField = (EditText) findViewById(R.id.save_name);
			saveNameField.setText(saveGameItem.getName());
			saveNameField.setSelection(saveNameField.getText().length());
		} else {
			launchGame(saveGameItem.getSaveFile().getAbsolutePath());
		}
	}
	/**
	 * Empty names are ignored. Names are compared ignoring case, so typing Game1 when game1 exists
	 * asks to overwrite and, on yes, returns the existing spelling game1 rather than the typed
	 * one.
	 */
	public void saveClicked() {
		EditText saveNameField = (EditText) findViewById(R.id.save_name);
		String saveName = saveNameField.getText().toString();
		if (!saveName.equals("")) {
			int itemCount = lv.getCount();
			for (int i = 0; i < itemCount; i++) {
				final SaveGameItem saveGameItem = (SaveGameItem) lv.getItemAtPosition(i);
				if (saveGameItem.getName().equalsIgnoreCase(saveName)) {
					confirmOverwrite(saveGameItem.getName());
					return;
				}
			}
			returnSaveName(saveName);
		}
	}
	/**
	 * Reuses the launching intent as the result; here the extra holds a bare name, not a path as
	 * in launchGame.
	 */
	public void returnSaveName(String saveName) {
		Log.v("drisk", "returnSaveName "+saveName);
		Intent result = getIntent();
		result.putExtra(GameActivity.SAVE_FILE, saveName);
		setResult(RESULT_OK, result);
		finish();
	}
	/**
	 * Same result shape as returnSaveName but carries the absolute file path, which LocalActivity
	 * forwards to GameActivity.
	 */
	public void launchGame(String absoluteFile) {
		Log.v("drisk", "launchGame "+absoluteFile);
		Intent result = getIntent();
		result.putExtra(GameActivity.SAVE_FILE, absoluteFile);
		setResult(RESULT_OK, result);
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_select);
		// set field visibility based on intent
		LinearLayout saveSelectLayout = (LinearLayout) findViewById(R.id.save_select);
		// In load mode the input row is removed from the layout, and the save button is wired only
		// in save mode.
		isSave = getIntent().getBooleanExtra(SAVING, false);
		if (!isSave) {
			saveSelectLayout.removeView(findViewById(R.id.save_input));
		} else {
			ImageButton saveButton = (ImageButton) findViewById(R.id.save_button);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveClicked();
				}
			});
		}
		// set list view callbacks
		lv = (ListView) findViewById(R.id.save_list);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Returning true consumes the long press, so the item click does not also fire.
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete((SaveGameItem) lv.getItemAtPosition(position), position);
				return true;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v("click", lv.getItemAtPosition(position).toString());
				itemClicked((SaveGameItem) lv.getItemAtPosition(position));
			}
		});
		// set adapter
		lv.setAdapter(new SaveAdapter(this, R.layout.save_item, buildList()));
	}
	/**
	 * Returns an empty array when storage is not mounted (after showing an alert) or when the save
	 * directory is missing. Files passing GameActivity.FILTER are parsed one at a time, and any
	 * file that throws while loading is skipped, so one unreadable save does not hide the rest.
	 */
	private SaveGameItem[] buildList() {
		ArrayList<SaveGameItem> saveGames = new ArrayList<SaveGameItem>();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// build external path; no saves if the dir is missing
			File saveDir = new File(Environment.getExternalStorageDirectory(), GameActivity.SAVE_DIR);
			if (!saveDir.isDirectory()) {
				return new SaveGameItem[0];
			}
			String[] files = saveDir.list(GameActivity.FILTER);
			Log.v("files", files.length+"");
			for (int i = 0; i < files.length; i++) {
				try {
					File saveFile = new File(saveDir, files[i]);
					SaveGame saveGame = SaveGame.fromFile(saveFile.getAbsolutePath());
					saveGames.add(new SaveGameItem(saveGame, saveFile));
				} catch (Exception ex) {}
			}
		} else {
			OnlineActivity.alertStorageError(this, null);
		}
		return saveGames.toArray(new SaveGameItem[saveGames.size()]);
	}
	private void deleteSave(File saveFile) {
		saveFile.delete();
	}
	/**
	 * On yes, deletes the file and replaces the adapter with one rebuilt from disk, so the list
	 * matches the directory. Back cannot dismiss the dialog; only its two buttons close it.
	 */
	private void confirmDelete(final SaveGameItem saveGame, final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String messageStr = String.format(getResources().getString(R.string.confirm_delete), saveGame.getName());
		builder.setIcon(R.drawable.dialog_icon_drisk);
		builder.setTitle(R.string.app_name);
		builder.setMessage(messageStr);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteSave(saveGame.getSaveFile());
				lv.setAdapter(new SaveAdapter(LocalSaveActivity.this, R.layout.save_item, buildList()));
			}
		});
		builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Shown when the typed name matches an existing save. Yes returns the existing save's name,
	 * and no only closes the dialog, leaving the field for editing.
	 */
	private void confirmOverwrite(final String oldName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String messageStr = String.format(getResources().getString(R.string.confirm_overwrite), oldName);
		builder.setIcon(R.drawable.dialog_icon_drisk);
		builder.setTitle(R.string.app_name);
		builder.setMessage(messageStr);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				returnSaveName(oldName);
			}
		});
		builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}

/*
 * A file picker dialog. browse fills the list with a ".." entry unless it is at root, then with
 * the sorted sub directories (shown with a trailing slash) and the .xml files of the current
 * directory. A click on a directory or on ".." browses into it. A click on a file reports it to
 * the listener and closes the dialog.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.game.drisk.R;

import java.io.File;
import java.util.Arrays;

// browses the directories below root, listing sub directories and xml map files
public class DialogFile extends AlertDialog implements AdapterView.OnItemClickListener {
	public interface OnFileSelectedListener {
		void onFileSelected(File file);
	}

	private static final String PARENT = "..";
	private final File root;
	private final OnFileSelectedListener listener;
	private final ArrayAdapter<String> adapter;
	private File dir;

	public DialogFile(Context context, File root, File start, OnFileSelectedListener listener) {
		super(context);
		this.root = root;
		this.listener = listener;
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setView(list);
		setIcon(R.drawable.dialog_icon_drisk);
		// A starting file opens its parent directory, so the file's siblings are listed.
		browse(start.isFile() ? start.getParentFile() : start);
	}

	private void browse(File dir) {
		this.dir = dir;
		setTitle(dir.getPath());
		adapter.clear();
		if (!dir.equals(root)) {
			adapter.add(PARENT);
		}
		// list gives null when the path can't be read as a directory, which leaves only the parent
		// entry.
		String[] names = dir.list();
		if (names != null) {
			Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
			for (String name : names) {
				if (new File(dir, name).isDirectory()) {
					adapter.add(name + "/");
				} else if (name.toLowerCase().endsWith(".xml")) {
					adapter.add(name);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = adapter.getItem(position);
		// new File drops the trailing slash of a directory entry, so "maps/" resolves to the maps
		// directory.
		File file = name.equals(PARENT) ? dir.getParentFile() : new File(dir, name);
		if (file.isDirectory()) {
			browse(file);
		} else {
			listener.onFileSelected(file);
			dismiss();
		}
	}
}

/*
 * A spinner whose single adapter entry is the comma-joined labels of the chosen items.
 * performClick opens a multiple choice dialog on the shared selected array, and each check updates
 * that array and refreshes the label. setItems must come before setSelection, since it resizes
 * selected and clears every choice.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// a spinner showing the chosen labels; a tap opens a multiple choice dialog
public class MultiSelectSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {
	private final ArrayAdapter<String> adapter;
	private String[] items = new String[0];
	private boolean[] selected = new boolean[0];

	public MultiSelectSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		setAdapter(adapter);
	}

	public void setItems(String[] items) {
		this.items = items;
		selected = new boolean[items.length];
		refresh();
	}

	public void setSelection(int[] indices) {
		Arrays.fill(selected, false);
		for (int i : indices) {
			// An index outside the items throws ArrayIndexOutOfBoundsException, and repeated
			// indices are harmless.
			selected[i] = true;
		}
		refresh();
	}

	public List<Integer> getSelectedIndicies() {
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				indices.add(i);
			}
		}
		return indices;
	}

	@Override
	public boolean performClick() {
		// The dialog gets the selected array itself, so its first checks match the current choice.
		new AlertDialog.Builder(getContext())
			.setMultiChoiceItems(items, selected, this)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selected[which] = isChecked;
		refresh();
	}

	private void refresh() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (selected[i]) {
				// Example: items A, B and C with A and C chosen give "A, C", and no choice gives
				// an empty label.
				text.append(text.length() == 0 ? "" : ", ").append(items[i]);
			}
		}
		adapter.clear();
		adapter.add(text.toString());
	}
}

/*
 * Lets the user pick a new colour for one playlist category and previews it live on a sample
 * category tile. The starting colour, the tile name and the target category id are read from Prefs
 * under the colour_category_ keys. Picker changes flow through onColorChanged into applyColour,
 * which repaints the tile and its text. The old-colour swatch resets everything to the starting
 * colour. Only the save button writes the picked colour to PlaylistDatabase; back finishes with a
 * cancelled result and changes nothing.
 */
package com.l.dan.customsound;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.view.ColorPanelView;
import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

/**
 * Colour picker activity that lets the user choose the colour of a category.
 *
 */

public class ActivityColour extends AppCompatActivity implements
		ColorPickerView.OnColorChangedListener {

	private ColorPickerView colourPicker;
	private ColorPanelView newColourPanel;
	private ColorPanelView oldColourPanel;
	TextView categoryNameView;
	RelativeLayout divisionLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requests an 8-bits-per-channel window surface for the picker's colour gradients.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_colour);
		initViews();
	}

	private void initViews() {
		// Get the current colour
		final int colour = Prefs.loadInt("colour_category_colour", Color.WHITE,
				getApplicationContext());

		// Initialise colour picker and panels
		colourPicker = findViewById(R.id.colorpickerview__color_picker_view);
		oldColourPanel = findViewById(R.id.colorpickerview__color_panel_old);
		newColourPanel = findViewById(R.id.colorpickerview__color_panel_new);

		// Give the swatch row the same side padding as the picker
		LinearLayout panelParent = (LinearLayout) oldColourPanel
				.getParent();
		panelParent.setPadding(colourPicker.getPaddingLeft(), 0,
				colourPicker.getPaddingRight(), 0);

		colourPicker.setOnColorChangedListener(this);
		// The listener is attached before this call, and the second argument asks the picker to
		// notify it. The starting colour therefore also passes through onColorChanged, which fills
		// the new-colour panel.
		colourPicker.setColor(colour, true);
		oldColourPanel.setColor(colour);

		oldColourPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyColour(colour);
				newColourPanel.setColor(colour);
				colourPicker.setColor(colour);
			}
		});

		divisionLayout = findViewById(R.id.layoutDivisionInner);
		categoryNameView = findViewById(R.id.txtCategoryName);

		if (categoryNameView != null)
			categoryNameView.setText(Prefs.loadString("colour_category_name",
					"", getApplicationContext()));

		applyColour(colour);
	}

	private void applyColour(int colour) {
		if (divisionLayout != null) {
			try {
				// The tile background must be a LayerDrawable holding a GradientDrawable layer
				// with this id. If a cast fails or the layer is missing, the exception is
				// swallowed and only the text colour changes.
				GradientDrawable s = (GradientDrawable) ((LayerDrawable) divisionLayout
						.getBackground())
						.findDrawableByLayerId(R.id.gradientDrawble);
				s.setColor(colour);
			} catch (Exception e) {
			}
		}

		if (categoryNameView != null) {
			categoryNameView.setTextColor(Prefs.contrastTextColor(colour));
		}
	}

	@Override
	public void onColorChanged(int color) {
		// Update the new colour
		newColourPanel.setColor(colourPicker.getColor());
		applyColour(color);
	}

	/**
	 * Dispatches on the clicked view's id; a view with any other id falls through and does
	 * nothing.
	 */
	public void ButtonClickEventHandler(View v) {

		Intent returnIntent = new Intent();

		switch (v.getId()) {

		case R.id.btnBack:

			setResult(RESULT_CANCELED, returnIntent);
			finish();
			break;

		case R.id.btnSave:

			// The colour is written only when the database opens. The category id defaults to 0 if
			// none was stored, and the result is RESULT_OK either way.
			if (PlaylistDatabase.ensureOpen(getApplicationContext()))
				PlaylistDatabase.setPlaylistColour(Prefs.loadInt(
						"colour_category_id", 0, getApplicationContext()),
						colourPicker.getColor());
			setResult(RESULT_OK, returnIntent);

			finish();
			break;

		}

	}

}

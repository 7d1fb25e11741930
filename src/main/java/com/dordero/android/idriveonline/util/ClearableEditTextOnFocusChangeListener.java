/*
 * Shows the clear button only while the field has focus and holds text, and hides it whenever
 * focus is lost.
 */
package com.dordero.android.idriveonline.util;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ClearableEditTextOnFocusChangeListener implements View.OnFocusChangeListener {
	private EditText edit_text;
	private Button btn_clear;
	public ClearableEditTextOnFocusChangeListener(EditText edit_text1, Button btn_clear1) {
		edit_text=edit_text1;
		btn_clear=btn_clear1;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The text is read only when focus changes, so typing afterwards does not update the
		// button from here.
		String val=edit_text.getText().toString();
		if(hasFocus)
		{
			if(val.length()>0)
			{
				btn_clear.setVisibility(View.VISIBLE);
			}else
			{
				btn_clear.setVisibility(View.INVISIBLE);
			}
		}else
		{
			btn_clear.setVisibility(View.INVISIBLE);
		}
	}

}

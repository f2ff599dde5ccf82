/*
 * Builds the long-press dialog for a saved file, titled with its name. Share and delete both go to
 * one listener, which must tell them apart by the view passed to onClick.
 */
package com.nornerix.wifiendoscope.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.nornerix.wifiendoscope.R;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * A dialog titled with the file name whose share and delete buttons hand their clicks to
	 * listener.
	 */
	public static CustomDialog createpressFileDialog(Context context, String fileName,
			View.OnClickListener listener) {
		CustomDialog dialog = new CustomDialog(context);
		dialog.setTitle(fileName);
		dialog.setContentView(R.layout.dialog_press_file);
		dialog.findViewById(R.id.file_share).setOnClickListener(listener);
		dialog.findViewById(R.id.file_delete).setOnClickListener(listener);
		return dialog;
	}
}

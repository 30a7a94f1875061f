/*
 * Builds a borderless, non-cancelable spinner dialog whose content comes from the progress_box
 * layout; callers get one from setup, then show and dismiss it.
 */
package com.zalmelix.hitec_for_parents;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public class ProgressBox extends ProgressDialog {

    public ProgressBox(Context context) {
        super(context);
    }

    public static ProgressBox setup(Context ctx) {
        return setup(ctx, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_box);
    }

    public static ProgressBox setup(Context ctx, boolean indeterminate) {
        ProgressBox progressBox = new ProgressBox(ctx);
        // The title feature must be dropped before content is set, which happens in onCreate when
        // the dialog is first shown.
        progressBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressBox.setCanceledOnTouchOutside(false);

        progressBox.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressBox.setIndeterminate(true);
        progressBox.setCancelable(false);
        return progressBox;
    }
}

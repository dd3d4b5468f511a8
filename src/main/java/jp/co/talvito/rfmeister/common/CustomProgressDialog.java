/*
 * Builds a centred, transparent-backed progress dialog from the custom_dialog layout, fills its
 * title and message text views, and loads the loading drawable into its image view through Glide.
 * The cancel flag governs both the back key and touches outside the window. Setup errors are
 * caught and printed, so the dialog can still be shown with whatever steps finished before the
 * error.
 */
package jp.co.talvito.rfmeister.common;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import jp.co.talvito.rfmeister.R;

public class CustomProgressDialog extends Dialog {
    public CustomProgressDialog(Context context,Boolean IsCancelable,String Title,String ProgressMessage) {

        this(context,R.style.custom_dialog,IsCancelable,Title,ProgressMessage);
    }

    public CustomProgressDialog(Context context,int theme,Boolean IsCancelable,String Title,String ProgressMessage) {
        super(context,theme);
        try{
            setContentView(R.layout.custom_dialog);
            WindowManager.LayoutParams params =  getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            getWindow().setBackgroundDrawableResource(R.color.transparent);

            TextView txtTitle = (TextView)findViewById(R.id.txt_title);
            if (txtTitle != null)
                txtTitle.setText(Title);

            TextView txtProgress = (TextView)findViewById(R.id.txt_msg);
            if (txtProgress != null)
                txtProgress.setText(ProgressMessage);

            ImageView imageView = (ImageView) findViewById(R.id.img);
            imageView.setVisibility(View.VISIBLE);
            // GlideDrawableImageViewTarget lets an animated GIF drawable play in the view rather
            // than showing one frame.
            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);
            Glide.with(getContext()).load(Integer.valueOf(R.drawable.loading)).into(imageViewTarget);

            // A null IsCancelable throws when it is unboxed here and is caught, so the dialog
            // keeps its default cancel behaviour.
            setCancelable(IsCancelable);
            setCanceledOnTouchOutside(IsCancelable);
        }catch (Exception ee){
            ee.printStackTrace();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            Log.d("---", "Focus is changed.");
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}

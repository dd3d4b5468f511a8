/*
 * Shows a list of strings in a dialog with no title, sized to part of the screen, and hands the
 * tapped string to a callback. The constructor stores the list and the callback, and onCreate
 * builds the views; the back label or a tap dismisses the dialog.
 */
package jp.co.talvito.rfmeister;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BDSelectDialog extends Dialog {
	private final Context mContext;
	private final List<String> mBDList;
	private final MyCallback myCallback;

	public BDSelectDialog(Context context, ArrayList<String> mBDList, MyCallback myCallback) {
		super(context);

		this.mContext = context;
		this.mBDList = mBDList;
		this.myCallback = myCallback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//他のタイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//画面サイズを取得
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Takes 70% of the width and 80% of the height, truncated; for example, a 1080 x 1920
		// screen gives 756 x 1536 pixels.
		int width = (int)(metrics.widthPixels * 0.7);
		int height = (int)(metrics.heightPixels * 0.8);

		//表示するxmlファイル
		LayoutInflater inflater = LayoutInflater.from(mContext);
		LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.bd_select_dialog, null);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width,       //表示させるViewの横幅
				height       //表示させるViewの縦幅
		);

		// requestWindowFeature runs above this call because Android requires window features to be
		// requested before any content is set.
		setContentView(linear, layoutParams);

		//リスナ
		TextView textView = (TextView)linear.findViewById(R.id.bd_tv_back);
		textView.setOnClickListener(view -> {
			dismiss();
		});

		//ListView生成
		ListView listView = (ListView)linear.findViewById(R.id.bd_list);
		//リスト作成
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				mContext, android.R.layout.simple_expandable_list_item_1, mBDList);
		listView.setAdapter(adapter);

		//リスナ
		listView.setOnItemClickListener((parent, view, pos, id) -> {
			//選択した文字列を返す
			//リストアイテムを取得
			String item = (String)parent.getItemAtPosition(pos);
			//呼び出し元へ返す
			dismiss();
			// The dialog is dismissed before the callback runs; with a null callback, a tap only
			// closes the dialog.
			if (myCallback != null) {
				myCallback.done(item);
			}
		});
	}

	public interface MyCallback {
		void done(String str);
	}
}

/*
 * Backs a list of ArrivalDataSelect rows kept in the adapter's own ArrayList, filled at the head
 * or tail through addData. Each row shows the location as code and name, the count and a
 * reformatted update date. A leading ◆ marks entries that have a container URN. Tapping a row's
 * next area passes the whole item to the ListChangedCallback, and repeat taps are blocked for 500
 * ms.
 */
package jp.co.talvito.rfmeister.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.talvito.rfmeister.ArrivalSelectActivity;
import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.data.ArrivalDataSelect;

public class ArrivalSelectListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context mContext;
    private final List<ArrivalDataSelect> dataList;
    final ArrivalSelectActivity.ListChangedCallback mMyCallback;

    public ArrivalSelectListAdapter(Context context, ArrivalSelectActivity.ListChangedCallback callback) {
        mContext = context;
        this.inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataList = new ArrayList<>();
        mMyCallback = callback;
    }

    public void addData(ArrivalDataSelect data, boolean isHead) {
        //先頭に追加
        if (isHead) {
            dataList.add(0, data);
        } else {
            dataList.add(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
    private static class ViewHolder {
        TextView tvLocation;
        TextView tvDate;
        TextView tvCount;
        LinearLayout nextLL;

    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ArrivalDataSelect items = (ArrivalDataSelect) dataList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_arrival_select_list_row, parent, false);
            TextView tvLocation = convertView.findViewById(R.id.tvLocation);
            TextView tvDate = convertView.findViewById(R.id.tvDate);
            TextView tvCount = convertView.findViewById(R.id.tvCount);
            holder = new ViewHolder();
            holder.tvLocation = tvLocation;
            holder.tvDate = tvDate;
            holder.tvCount = tvCount;
            holder.nextLL = convertView.findViewById(R.id.ll_next);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 如果収納場所URN存在显示◆
        if (items.getContainerUrn() != null && !items.getContainerUrn().equals("null") &&items.getContainerUrn().length() > 0) {
            holder.tvLocation.setText("◆" + items.getLocationCode() + ":" + items.getLocationName());
        } else {
            holder.tvLocation.setText(items.getLocationCode() + ":" + items.getLocationName());
        }

        holder.tvCount.setText(items.getCount()+"");

        // 日付の書式変換
        @SuppressLint("SimpleDateFormat") SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        @SuppressLint("SimpleDateFormat") SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            // Only the first 19 characters are parsed, which drops anything after the seconds; the
            // update date must be at least that long for substring. A ParseException is only
            // printed, so tvDate keeps whatever text the recycled row held.
            Date date = inputFormat.parse(items.getUpdateDate().substring(0, 19));
            holder.tvDate.setText(outputFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Like the arrival read list, taps are disabled for 500 ms and skipped when no callback
        // was given.
        holder.nextLL.setOnClickListener(view -> {
            // 暫時禁止點選,避免快速多次點選
            view.setClickable(false);
            new Handler().postDelayed(() -> view.setClickable(true), 500);

            // 跳到詳細畫面
            Context mContext = view.getContext();
            if (mMyCallback != null) {
                mMyCallback.sendItemDetail(mContext, items);
            }

        });
        return convertView;
    }

    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }
}

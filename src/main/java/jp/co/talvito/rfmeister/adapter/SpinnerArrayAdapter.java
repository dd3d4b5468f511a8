/*
 * String-array spinner adapter that paints every dropdown row white except the row at
 * selectedPosition, which gets the color set by setSelectedColor. Callers must keep
 * selectedPosition current through setSelectedPosition, since the adapter does not follow the
 * spinner's own selection.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.talvito.rfmeister.R;

public class SpinnerArrayAdapter extends ArrayAdapter<String> {
    /**
     * -1 matches no row, so every dropdown row stays white until a position is set.
     */
    private int selectedPosition = -1;
    /**
     * Passed to ContextCompat.getColor whenever selectedPosition matches a row, so by then it must
     * hold a real color resource id, set here or through the five-argument constructor.
     */
    private int selectedColorId = -1;
/* --------------------------------------------------
    Constructer
-------------------------------------------------- */
    public SpinnerArrayAdapter(Context context, int layoutListId, int arrId) {
        super(context, layoutListId, context.getResources().getStringArray(arrId));
    }
/* --------------------------------------------------
    Constructer With Dropdown
-------------------------------------------------- */
    public SpinnerArrayAdapter(Context context, int layoutListId, int arrId, int layoutDropdownListId) {
        super(context, layoutListId, context.getResources().getStringArray(arrId));
        setDropDownViewResource(layoutDropdownListId);
    }
/* --------------------------------------------------
    Constructer Colored Dropdown
-------------------------------------------------- */
    public SpinnerArrayAdapter(Context context, int layoutListId, int arrId, int layoutDropdownListId, int colorId) {
        // Chains to the dropdown constructor, then stores the highlight color.
        this(context, layoutListId, arrId, layoutDropdownListId);
        setSelectedColor(colorId);
    }
/* --------------------------------------------------
    Override method
-------------------------------------------------- */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The cast requires the dropdown layout's root view to be a TextView. Both branches set
        // the background because a recycled view would otherwise keep the highlight from an
        // earlier row.
        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
        if (position == selectedPosition)
            tv.setBackgroundColor(ContextCompat.getColor(this.getContext(), selectedColorId));
        else
            tv.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.white));
        return tv;
    }
/* --------------------------------------------------
    Public method
-------------------------------------------------- */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setSelectedColor(int colorId) {
        this.selectedColorId = colorId;
    }
}

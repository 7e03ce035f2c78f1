/*
 * A spinner that lets the user tick several items in a dialog and shows the chosen names, joined
 * by commas, as its single collapsed row. setItems must run first, because it sets the items, the
 * selection array and the listener that everything else uses. A tap opens an AlertDialog holding a
 * ListView of checkbox rows, and row taps flip entries in mSelected directly. Cancelling or
 * pressing OK rebuilds the collapsed text and reports the whole selection array to the listener.
 */
package com.taldatra.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnCancelListener {

    private MultiSpinnerObject[] mItems;
    /**
     * Runs parallel to mItems: entry i says whether mItems[i] is ticked. This same array, not a
     * copy, is handed to the listener.
     */
    private boolean[] mSelected;
    private String mDefaultText;
    private MultiSpinnerListener mListener;
    private @LayoutRes int mCollapsedLayoutRes = R.layout.multispinner_preset_collapsed;
    /**
     * Non-null while the dialog is open, so repeated clicks do not stack a second dialog; cleared
     * in onCancel.
     */
    private AlertDialog mAlertDialogShowing = null;
    /**
     * Must be set through setRowLayout before the dialog opens, because each row is inflated from
     * it and must contain R.id.text and R.id.check_box.
     */
    private int mRowLayout;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        mSelected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // refresh text on spinner
        StringBuilder spinnerBuffer = new StringBuilder();
        // Appends ", " after each ticked name. With "A" and "C" ticked the buffer is "A, C, ", and
        // dropping the last two characters gives "A, C".
        boolean allUnselected = true;
        for (int i = 0; i < mItems.length; i++) {
            if (mSelected[i]) {
                spinnerBuffer.append(mItems[i].getName());
                spinnerBuffer.append(", ");
                allUnselected = false;
            }
        }
        String spinnerText;

        if (allUnselected) {
            spinnerText = mDefaultText;
        } else {
            spinnerText = spinnerBuffer.toString();
            if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        }

        // Each adapter this class sets holds one string, the summary, so replacing the adapter is
        // how the visible text changes.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), mCollapsedLayoutRes, new String[] { spinnerText });
        setAdapter(adapter);

        mListener.onItemsSelected(mSelected);
        mAlertDialogShowing = null;
    }

    @Override
    public boolean performClick() {


        // A click while the dialog is showing does nothing but is still reported as handled.
        if (mAlertDialogShowing == null) {

            Log.e("e", "performClick context=" + getContext());

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            ArrayList<EachRow> list = new ArrayList<>();


            // Copies each item's name and current tick into a row object that the adapter can
            // toggle.
            for(int i = 0;i < mItems.length;i++)
            {
                EachRow each = new EachRow();
                MultiSpinnerObject item = mItems[i];
                each.text = item.getName();
                each.checkBool = mSelected[i];
                list.add(each);
            }

            ListView listView = new ListView(getContext());
            listView.setAdapter(new MyAdapter(getContext(), 0, list));


            builder.setView(listView);


            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // OK cancels rather than dismisses, so the same onCancel path refreshes the
                    // text and notifies the listener whether the user taps OK or presses back.
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(this);
            mAlertDialogShowing = builder.show();
        }
        return true;
    }

    public void setRowLayout(int layout) {
        this.mRowLayout = layout;
    }

    public String getCollapsedText() {
        String ret = "";
        for (int i = 0; i < mSelected.length; i++) {
            if (mSelected[i]) {
                if (!TextUtils.isEmpty(ret)) {
                    ret += ", ";
                }
                ret += mItems[i].getName();
            }
        }
        if (TextUtils.isEmpty(ret)) {
            ret = mDefaultText;
        }
        return ret;
    }

    /**
     * A selected array that is null or differs in length from items is ignored, and every item
     * starts unticked.
     */
    public void setItems(MultiSpinnerObject[] items, boolean[] selected, String allText, MultiSpinnerListener listener) {
        this.mItems = items;
        this.mDefaultText = allText;
        this.mListener = listener;

        // none selected by default
        mSelected = new boolean[items.length];
        for (int i = 0; i < mSelected.length; i++)
            mSelected[i] = false;

        if (selected != null && items.length == selected.length) {
            for (int i = 0; i < mSelected.length; i++) {
                mSelected[i] = selected[i];
            }
        }

        String initialText = getCollapsedText();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), mCollapsedLayoutRes, new String[] { initialText });
        setAdapter(adapter);
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    class MyAdapter extends ArrayAdapter<EachRow>
    {
        LayoutInflater inflater;
        ArrayList<EachRow> list;

        public MyAdapter(Context context, int textViewResourceId, ArrayList<EachRow> objects) {
            super(context, textViewResourceId, objects);

            inflater = LayoutInflater.from(context);
            list = objects;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null)
            {
                convertView = inflater.inflate(mRowLayout, null);
                ViewHolder holder = new ViewHolder();
                holder.textView = (TextView)convertView.findViewById(R.id.text);
                holder.check = (CheckBox)convertView.findViewById(R.id.check_box);
                holder.position = position;

                EachRow row = list.get(position);
                holder.textView.setText(row.text);
                holder.check.setChecked(row.checkBool);

                // clicking anywhere on the row toggles its check state
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder h = (ViewHolder)v.getTag();
                        EachRow row = list.get(h.position);
                        row.checkBool = !row.checkBool;
                        // Flips the dialog row and mSelected together, keeping the redrawn
                        // checkbox and the reported selection in step.
                        mSelected[h.position] = !mSelected[h.position];
                        h.check.setChecked(row.checkBool);
                    }
                });
                convertView.setTag(holder);
            }else
            {
                ViewHolder holder = (ViewHolder)convertView.getTag();
                EachRow row = getItem(position);
                holder.textView.setText(row.text);
                holder.check.setChecked(row.checkBool);
                // A recycled row is rebound to its new position so that its click listener flips
                // the right entry.
                holder.position = position;
                convertView.setTag(holder);
            }

            return convertView;
        }
        @Override
        public EachRow getItem(int position) {
            return list.get(position);
        }

        private class ViewHolder {
            TextView textView;
            CheckBox check;
            int position;
        }
    }

    private class EachRow
    {
        String text;
        boolean checkBool;
    }

    public void reset() {
        // Clears every tick, shows the default text and tells the listener at once, without
        // opening a dialog.
        for (int i = 0; i < mSelected.length; i++)
            mSelected[i] = false;
        // default text on the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), mCollapsedLayoutRes, new String[] { mDefaultText });
        setAdapter(adapter);
        mListener.onItemsSelected(mSelected);
    }

    public void checkAll() {
        for (int i = 0; i < mSelected.length; i++)
            mSelected[i] = true;
        // default text on the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), mCollapsedLayoutRes, new String[] { mDefaultText });
        setAdapter(adapter);
        mListener.onItemsSelected(mSelected);
    }


    public List<MultiSpinnerObject> getAllSelectedItems(){
        List<MultiSpinnerObject> ret = new ArrayList<MultiSpinnerObject>();
        // Before setItems runs there is no selection array, so the result is an empty list.
        if(mSelected != null){
            for(int i = 0; i < mSelected.length; i++){
                if(mSelected[i]){
                    ret.add(mItems[i]);
                }
            }
        }
        return ret;
    }

}

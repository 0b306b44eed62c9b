/*
 * Builds the bottom action sheet as a plain Dialog whose content is a vertical LinearLayout of
 * TextView rows. Only item rows and the cancel row get click listeners, and each reports its own
 * index to the single OnAlertSelectId.
 */
package lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's action sheet: a title, one row for each item with its icon, and a cancel row.
 * A choice closes the sheet and reports its index; cancel reports items.length.
 */
public class MMAlert {

    public static class ItemType {
        public String item;
        public int iconId;
    }

    public enum ActionSheetStyle {
        ACTIONSHEET_STYLE_ICON
    }

    public interface OnAlertSelectId {
        void onClick(int whichButton);
    }

    public static ItemType newItemType() {
        return new ItemType();
    }

    public static Dialog showAlert(Context context, String title, ActionSheetStyle style, ItemType[] items,
                                   DialogInterface.OnCancelListener cancelListener, final OnAlertSelectId listener) {
        final Dialog dialog = new Dialog(context);
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(0xffffffff);
        // The title row comes first and has no click listener, so tapping it never closes the
        // sheet.
        sheet.addView(row(context, title, 0, 0xff888888));
        // The loop runs items.length + 1 times, and the extra pass builds the cancel row. With 3
        // items, indexes 0 to 2 are the items and 3 is cancel.
        for (int i = 0; i <= items.length; i++) {
            // Icons are shown only for the icon style; otherwise 0 is passed, which leaves the row
            // without a drawable.
            TextView row = i < items.length
                    ? row(context, items[i].item, style == ActionSheetStyle.ACTIONSHEET_STYLE_ICON ? items[i].iconId : 0, 0xff000000)
                    : row(context, "取消", 0, 0xff3f95c7);
            final int which = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the callback, so it is already closed when the
                    // listener acts.
                    dialog.dismiss();
                    listener.onClick(which);
                }
            });
            sheet.addView(row);
        }
        dialog.setContentView(sheet, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Only a back press or an outside tap reaches this listener; closing through a row uses
        // dismiss, which does not count as a cancel.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    /**
     * A padded single-line row with an optional left icon. An iconId of 0 means no icon.
     */
    private static TextView row(Context context, String text, int iconId, int color) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(18);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(40, 16, 40, 16);
        row.setCompoundDrawablePadding(30);
        row.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        return row;
    }
}

/*
 * Renders DayOfWeek entries as rows showing each day's human-readable label and its f_mysql value,
 * reusing inflated rows through a ViewHolder kept in each row's tag.
 */
package com.cyritor.sstptv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyritor.sstptv.Models.DayOfWeek;

import java.util.Vector;

public class EpgDaysArrayAdapter extends ArrayAdapter<DayOfWeek> {
    private Vector<DayOfWeek> dataSet;
    Context mContext;

    public EpgDaysArrayAdapter(Vector<DayOfWeek> data, Context context) {
        super(context, R.layout.epg_days_row_item, data);
        this.dataSet = data;
        this.mContext = context;
    }

    /**
     * Holds a row's two text views so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView dayHumanDate;
        TextView daySqlDate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DayOfWeek dayItem = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A new row is inflated and given a holder; a recycled row gets its holder back from
        // getTag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater =
                    LayoutInflater.from(getContext());
            convertView =
                    inflater.inflate(R.layout.epg_days_row_item,
                            parent, false);
            viewHolder.dayHumanDate =
                    convertView.findViewById(R.id.day_human_date);
            viewHolder.daySqlDate =
                    convertView.findViewById(R.id.day_sql_date);

            result = convertView;

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.dayHumanDate.setText(dayItem.getF_human());
        viewHolder.daySqlDate.setText(dayItem.getF_mysql());
        // Return the completed view to render on screen
        return result;
    }
}

/*
 * Renders ChannelEPG.Program entries as guide rows showing the name, start and end time, duration
 * and an archive marker icon. Rows are recycled through a ViewHolder stored in the view tag. The
 * row fields are set inside try blocks, so a failing entry prints its stack trace and getView
 * still returns a view.
 */
package com.cyritor.sstptv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritor.sstptv.Models.ChannelEPG;

import java.util.Vector;

public class EpgProgArrayAdapter extends ArrayAdapter<ChannelEPG.Program> {
    /**
     * Kept as a field across rows, so if the division below throws, the row shows the value left
     * over from an earlier row.
     */
    int durationIs = 0;
    private Vector<ChannelEPG.Program> dataSet;
    Context mContext;

    public EpgProgArrayAdapter(Vector<ChannelEPG.Program> data, Context context) {
        super(context, R.layout.epg_prog_row_item, data);
        this.dataSet = data;
        this.mContext = context;
    }

    private static class ViewHolder {
        TextView progName;
        TextView progStartTime;
        TextView progDuration;
        ImageView recordPic;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ChannelEPG.Program progItem = getItem(position);
            ViewHolder viewHolder; // view lookup cache stored in tag

            if (convertView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater inflater =
                        LayoutInflater.from(getContext());
                convertView =
                        inflater.inflate(R.layout.epg_prog_row_item,
                                parent, false);
                viewHolder.progName =
                        convertView.findViewById(R.id.prog_name);
                viewHolder.progStartTime =
                        convertView.findViewById(R.id.prog_start_time);
                viewHolder.progDuration =
                        convertView.findViewById(R.id.prog_duration);
                viewHolder.recordPic =
                        convertView.findViewById(R.id.rec_pic);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                // Integer division by 60 drops the remainder: a duration of 150 shows as 2.
                durationIs = progItem.duration / 60;
            } catch (Exception e) {
                e.printStackTrace();
            }
            viewHolder.progName.setText(progItem.name);
            viewHolder.progStartTime.setText(progItem.t_time + " to " + progItem.t_time_to);
            viewHolder.progDuration.setText("" + durationIs);

            try {
                // Hidden unless marked: mark_archive 1 shows the green icon and 0 the red one, any
                // other value keeps it hidden, and mark_archive 0 with open_archive 0 hides it
                // again.
                viewHolder.recordPic.setVisibility(View.GONE);
                if (progItem.mark_archive == 1) {
                    viewHolder.recordPic.setImageResource(R.drawable.greenrec);
                    viewHolder.recordPic.setVisibility(View.VISIBLE);
                } else if (progItem.mark_archive == 0) {
                    viewHolder.recordPic.setImageResource(R.drawable.redrec);
                    viewHolder.recordPic.setVisibility(View.VISIBLE);
                }
                if (progItem.mark_archive == 0 && progItem.open_archive == 0) {
                    viewHolder.recordPic.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Return the completed view to render on screen
        return convertView;
    }
}

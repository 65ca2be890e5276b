/*
 * Shows the stored threat records as RecyclerView rows, each with name, description and attack
 * time, plus an uninstall button for entries marked removable. The adapter keeps the list
 * reference it is given, and the activity passed in launches the system uninstall screen. Each
 * holder inflates its row once. Each bind looks up the row's text views, fills them, sets the
 * button's visibility and replaces its click listener.
 */
package com.pellera.antivirus.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellera.antivirus.ListThreatActivity;
import com.pellera.antivirus.R;
import com.pellera.antivirus.database.ThreatDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ThreatsAdapter extends RecyclerView.Adapter<ThreatsAdapter.ViewHolder> {
    /**
     * The caller's list itself, not a copy, so changes the caller makes to it show here once the
     * adapter is notified.
     */
    private ArrayList<ThreatDetails> threatList;

    public ThreatsAdapter(ListThreatActivity activity, ArrayList<ThreatDetails> threatList) {
        this.activity = activity;
        this.threatList = threatList;
    }

    ListThreatActivity activity;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_threat, parent, false);
        // The holder keeps only the row's root view, so onBindViewHolder looks up its child views
        // on every bind.
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        activity.getPackageManager();


        TextView appName = (TextView) holder.view.findViewById(R.id.app_name);
        TextView btnUninstall = (TextView) holder.view.findViewById(R.id.on_click);
        TextView attackTime = (TextView) holder.view.findViewById(R.id.attack_time);
        TextView appDescription = (TextView) holder.view.findViewById(R.id.app_desc);
        appDescription.setText(threatList.get(position).getDesc());
        appName.setText(threatList.get(position).getName());
        attackTime.setText(getFormattedDate(threatList.get(position).getAttackTime()));

        // Visibility is set in both branches because holders are reused, and a recycled row whose
        // button was hidden would otherwise stay hidden for a removable threat.
        if (!threatList.get(position).isRemovable()) {
            btnUninstall.setVisibility(View.INVISIBLE);
            appName.setText(appName.getText());
        } else {
            btnUninstall.setVisibility(View.VISIBLE);
        }
        // Each bind replaces the previous listener, so a reused row never keeps the action of the
        // threat it showed before.
        btnUninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is read again at click time with the position captured when the row was
                // bound.
                uninstall(threatList.get(position).getPkgName());
            }
        });

    }

    private void uninstall(String packageName) {
        // The "package:" URI names the app that ACTION_UNINSTALL_PACKAGE asks the system to
        // remove, and the system asks the user to confirm.
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
        activity.startActivity(uninstallIntent);
    }

    private String getFormattedDate(long timeMillis) {
        Date date = new Date(timeMillis);
        // The formatter uses the device's default time zone and locale, so 1000 ms past the epoch
        // in a UTC zone gives "1970 01 01 00:00:01".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd HH:mm:ss");

        return formatter.format(date);
    }

    @Override
    public int getItemCount() {
        return threatList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View rowView) {
            super(rowView);
            view = rowView;
        }
    }
}

/*
 * Shows the stored threat records in a vertical list. instantiate starts this activity for a
 * result from a LoadingActivity, passing threat strings in the THREAT_LIST extra. onCreate keeps
 * that extra in threatList and fills the list with every ThreatDetails row that the database DAO
 * returns, displayed through ThreatsAdapter. Pressing back returns RESULT_OK to the caller.
 */
package com.pellera.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pellera.antivirus.adapter.ThreatsAdapter;
import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;

import java.util.ArrayList;
import java.util.List;

public class ListThreatActivity extends Activity {

    public static String THREAT_LIST = "threat_list";
    ArrayList<String> threatList;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_threats);
        threatList = getIntent().getStringArrayListExtra(THREAT_LIST);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.threats_list);
        // A fixed size tells the RecyclerView that its own size does not change with the adapter
        // contents, so it can skip re-measuring when items change.
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        List<ThreatDetails> data= AntiVirusDatabase.getAppDatabase(this).threatDetailsDao().getAll();
        // The cast requires getAll to return an ArrayList; any other List implementation throws
        // ClassCastException here.
        ArrayList<ThreatDetails> threats= (ArrayList<ThreatDetails>) data;
        RecyclerView.Adapter adapter = new ThreatsAdapter(this, threats);

        recyclerView.setAdapter(adapter);
    }


    public static void instantiate(LoadingActivity loadingActivity, ArrayList<String> threatList, int requestCode) {
        Intent intent = new Intent(loadingActivity, ListThreatActivity.class);
        intent.putStringArrayListExtra(THREAT_LIST, threatList);
        loadingActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        // Returning the launching intent gives the caller's onActivityResult the same THREAT_LIST
        // extra it sent.
        setResult(RESULT_OK, getIntent());
        finish();
    }
}

package com.solvirio.topplaces.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.activity.AppBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The place-type chooser: every place type in the user's language, A to Z; picking one returns it
 * as the extra "result".
 */
public class MoreActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        toolbar.setTitle(R.string.all_place_types);
        setSupportActionBar(toolbar);

        final HashMap<String, String> names = ((Application) getApplication()).getTranslatedPlaceTypeMap();
        final ArrayList<String> types = new ArrayList<>(names.values());
        Collections.sort(types);
        ListView list = (ListView) findViewById(R.id.listview);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, types));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("result",
                        Utils.getKeyByValue(names, types.get(position))));
                finish();
            }
        });
    }
}

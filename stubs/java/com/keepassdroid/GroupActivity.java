/*
 * Stand-in for the KeePassDroid library's GroupActivity: the main screen. It lists the titles of
 * the open vault's entries; tapping one that has a URL opens AutofillActivity with its URL, user
 * name and password. It hosts the app's navigation drawer.
 */
package com.keepassdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.activity.AutofillActivity;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.view.NavDrawerItemHandler;

import org.linguafranca.pwdb.Entry;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends LockingActivity implements NavDrawerItemHandler.IHandler {

    private DrawerLayout drawerLayout;
    private ListView listView;
    private List<? extends Entry> entries;

    public static void launch(Activity act) {
        launch(act, 0);
    }

    public static void launch(Activity act, int flags) {
        Intent intent = new Intent(act, GroupActivity.class);
        intent.addFlags(flags);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Like the library's screens, it shows nothing while no vault is open.
        if (MVKApp.getDB().pm == null) {
            finish();
            return;
        }
        setContentView(R.layout.mvk_group);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        listView = (ListView) findViewById(R.id.groupList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEntry(entries.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        // The open vault may have changed while this screen was hidden.
        entries = MVKApp.getDB().getEntries();
        List<String> titles = new ArrayList<String>();
        for (Entry entry : entries) {
            titles.add(entry.getTitle());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void openEntry(Entry entry) {
        if (!HelperUtil.isEmpty(entry.getUrl())) {
            Intent intent = new Intent(this, AutofillActivity.class);
            intent.putExtra("com.pribeno.url", entry.getUrl());
            intent.putExtra("com.pribeno.username", entry.getUsername());
            intent.putExtra("com.pribeno.password", entry.getPassword());
            startActivity(intent);
        }
    }

    public void onClickHomeButton(View view) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onSettings(View view) {
        NavDrawerItemHandler.DefaultHandler.onSettings(this);
    }

    @Override
    public void onPasswordGroups(View view) {
        NavDrawerItemHandler.DefaultHandler.onPasswordGroups(this);
    }

    @Override
    public void onAboutDialog(View view) {
        NavDrawerItemHandler.DefaultHandler.onAboutDialog(this);
    }

    @Override
    public void onSwitchVault(View view) {
        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
        NavDrawerItemHandler.DefaultHandler.onSwitchVault(this, userAccount.getEmail());
    }

    @Override
    public void onExportVault(View view) {
        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
        NavDrawerItemHandler.DefaultHandler.onExportVault(this, userAccount.getEmail());
    }

    @Override
    public void onChangeKey(View view) {
        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
        NavDrawerItemHandler.DefaultHandler.onChangeKey(this, userAccount.getEmail());
    }

    @Override
    public void onSetupStealthMode(View view) {
        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
        NavDrawerItemHandler.DefaultHandler.onSetupStealthMode(this, userAccount.getEmail());
    }

    @Override
    public void onChangeVoiceKey(View view) {
        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
        NavDrawerItemHandler.DefaultHandler.onChangeVoiceKey(this, userAccount.getEmail(),
                MVKApp.getDB().mvkFileHeader.getSyncPassword(), MVKApp.getDB().mvkFileHeader.getSyncSalt());
    }
}

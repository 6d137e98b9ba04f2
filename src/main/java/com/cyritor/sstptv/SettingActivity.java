package com.cyritor.sstptv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.cyritor.sstptv.Database.ServerDatabase;

import java.util.List;

/**
 * The saved servers: adds one, and connects to the chosen one through the home screen.
 */
public class SettingActivity extends Activity {
    ListView serverList;
    List<Server> servers;
    EditText name, host, mac, user, pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        name = findViewById(R.id.server_name);
        host = findViewById(R.id.server_host);
        mac = findViewById(R.id.server_mac);
        user = findViewById(R.id.server_user);
        pass = findViewById(R.id.server_pass);
        // The device's first MAC is the default. The user may type another.
        mac.setText(NetworkUtility.getMacAddresses(this)[0]);
        serverList = findViewById(R.id.server_list);
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Server server = servers.get(position);
                // The server is marked active in the database before connecting, so the choice is
                // stored even if the connection fails.
                ServerDatabase.getInstance().setActive(server);
                // HomeActivity's running instance makes the connection, and this screen closes
                // right after.
                ServerConnectListener listener = HomeActivity.getInstance();
                listener.onConnecting(server);
                finish();
            }
        });
        findViewById(R.id.add_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A server needs a host. Name, MAC and login may be empty.
                if (host.getText().toString().trim().isEmpty()) {
                    return;
                }
                Server server = new Server(0, name.getText().toString().trim(), host.getText().toString().trim(), mac.getText().toString().trim());
                server.username = user.getText().toString().trim();
                // The password is not trimmed, because spaces may belong to it.
                server.password = pass.getText().toString();
                ServerDatabase.getInstance().addServer(server);
                // The MAC field keeps its value for the next server.
                name.setText("");
                host.setText("");
                user.setText("");
                pass.setText("");
                showServers();
            }
        });
        showServers();
    }

    void showServers() {
        servers = ServerDatabase.getInstance().getServers();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.text_item1big);
        for (Server s : servers) {
            // "* " marks the active server.
            adapter.add((s.active ? "* " : "") + s.name + "  " + s.host);
        }
        serverList.setAdapter(adapter);
    }
}

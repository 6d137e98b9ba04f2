package com.cyritor.sstptv;

/**
 * A portal to connect to: its address, the MAC it is reached with and an optional login.
 */
public class Server {
    public int id;
    public String name;
    public String host;
    public String mac;
    /**
     * No login is an empty string, not null. isCredetialUsed looks at the username only.
     */
    public String username = "";
    public String password = "";
    public boolean active;

    /**
     * id is 0 for a server not yet saved; addServer sets it to the row id.
     */
    public Server(int id, String name, String host, String mac) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.mac = mac;
    }

    public String getHost() {
        return host;
    }

    public String getMac() {
        return mac;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isCredetialUsed() {
        return username != null && !username.isEmpty();
    }

    public void clearCredential() {
        username = "";
        password = "";
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}

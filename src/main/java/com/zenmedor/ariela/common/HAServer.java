/*
 * Holds a server's name, its serverDB string and an active flag, all fixed by the constructor
 * since no setters exist; the getters return them as given, null included.
 */
package com.zenmedor.ariela.common;

public class HAServer {
    private boolean mActive = false;
    private String mServerDB = null;
    private String mServerName = null;

    public HAServer(String name, String serverDB, boolean active){
       this.mServerDB = serverDB;
       this.mServerName = name;
       this.mActive = active;
    }

    public String getName(){
        return mServerName;
    }
    public String getServerDB(){
        return mServerDB;
    }

    public boolean getActive(){
        return mActive;
    }
}

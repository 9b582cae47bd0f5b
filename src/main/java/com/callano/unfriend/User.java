package com.callano.unfriend;

import java.util.HashMap;
import java.util.Map;

public class User {
    private String uid = "0";
    private String name = "";
    private String profile_pic;
    private String tokens;
    private String path;
    private String status;

    public String getDsg() {
        return dsg;
    }

    public void setDsg(String dsg) {
        this.dsg = dsg;
    }

    private String time;
    private String dsg;

    String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }



    /**
     * Gets uid.
     *
     * @return the uid
     */
    public String getUid() {
        return uid;
    }

    /**
     * Gets time.
     *
     * @return the time
     */
    String getTime() {
        return time;
    }

    User(String str){
        name=str;
    }

    /**
     * Sets uid.
     *
     * @param uid the uid
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Sets time.
     *
     * @param time the time
     */
    void setTime(String time) {
        this.time = time;
    }

    /**
     * Instantiates a new User.
     *
     * @param id   the id
     * @param name the name
     */
    public User(String id, String name){
        uid=id;
        this.name=name;
    }

    /**
     * Instantiates a new User.
     *
     * @param id      the id
     * @param name    the name
     * @param pic     the pic
     * @param tok     the tok
     * @param path    the path
     * @param time    the time
     */
    public User(String id, String name, String pic, String tok, String path, String time){
        uid=id;
        this.name=name;
        profile_pic=pic;
        tokens=tok;
        this.path=path;
        this.time=time;

    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTokens() {
        return tokens;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name= name.replace("'", "\\'");
    }

    /**
     * Gets profile pic.
     *
     * @return the profile pic
     */
    String getProfile_pic() {
        return "https://graph.facebook.com/v2.0/"+uid+"/picture";
    }

    /**
     * Sets profile pic.
     *
     * @param pic the pic
     */
    public void setProfile_pic(String pic) {

        this.profile_pic = "https://graph.facebook.com/v2.0/"+uid+"/picture";
    }

    /**
     * To map map.
     *
     * @return the map
     */
    Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("name", name);
        result.put("prfile_pic", profile_pic);
        result.put("path", path);
        result.put("status", status);
        result.put("tokens", tokens);
        return result;
    }

    @Override
    public String toString() {
        return "\"uid\":"+uid+",\"name\":"+name+"\"";
    }

}

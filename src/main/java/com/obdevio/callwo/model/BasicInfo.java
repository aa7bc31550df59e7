package com.obdevio.callwo.model;

import java.io.Serializable;

/**
 * A user's profile fields; filled from JSON by Gson. gender is "男" or "女".
 */
public class BasicInfo implements Serializable {

    public String nickname = "";

    public String gender = "";

    public String avstar = "";

    public String avstar_small = "";

    public String city = "";

    public String xingzuo = "";

    public int age;

    public String birthday = "";

    public int height;

    public int weight;

    public String signature = "";

    public String getNickname() {
        return nickname;
    }

    public String getCity() {
        return city;
    }

    public String getXingzuo() {
        return xingzuo;
    }
}

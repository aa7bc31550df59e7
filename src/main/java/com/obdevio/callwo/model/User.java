/*
 * Profile model for one user, usually built from a server JSONObject by Gson in
 * initiateFromJSONObject. Gson matches JSON keys to field names by default, so renaming a field
 * stops that key from being read. Keys missing from the JSON keep the field initializers, because
 * Gson uses the no-argument constructor. An explicit JSON null does replace the default with null.
 * To cover this, the album, basic_info and tag getters put an empty instance back when the field
 * is null. Plain field reads and the setters skip that step.
 */
package com.obdevio.callwo.model;

import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.BaseObj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class User extends BaseObj implements Serializable {

    /**
     * Starts empty so that a missing JSON key still gives a usable list.
     */
    public List<Album> album = new ArrayList<Album>();

    public int user_id;

    public int height;

    public int count_renqi;

    public int count_zan;

    public int count_meili;

    public int remaining_zuanshi;

    public int is_verify;

    public int is_complete_basic_info;

    public int is_complete_bind_mobilephone;

    public int is_complete_upload_images;

    public int is_friend;

    public BasicInfo basic_info = new BasicInfo();

    public List<String> tag_xingqu = new ArrayList<String>();

    public List<String> tag_renwu = new ArrayList<String>();

    public String bind_mobilephone = "";

    public String remark = "";

    /**
     * Changed only through the setter here, and left out of toString.
     */
    public long savetime = 0;

    /**
     * Gson uses this constructor, so the field initializers above run before the JSON values are
     * applied.
     */
    public User() {
    }

    public User(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Used when only the basic profile is known; user_id stays 0.
     */
    public User(BasicInfo basic_info) {
        this.basic_info = basic_info;
    }

    public String getRemark() {
        return remark;
    }

    public long getSavetime() {
        return savetime;
    }

    public void setSavetime(long savetime) {
        this.savetime = savetime;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Reads the same field as getUser_id, so the two names are interchangeable.
     */
    public int getUserId() {
        return user_id;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Reads basic_info directly instead of through getBasic_info, so the field must not be null
     * here.
     */
    public String getDisplayInfo() {
        return basic_info.nickname;
    }

    @Override
    public String toString() {
        // Uses basic_info.toString() directly, so basic_info must not be null; savetime is not
        // included.
        return "User{" +
                "album=" + album +
                ", user_id=" + user_id +
                ", height=" + height +
                ", count_renqi=" + count_renqi +
                ", count_zan=" + count_zan +
                ", count_meili=" + count_meili +
                ", remaining_zuanshi=" + remaining_zuanshi +
                ", is_verify=" + is_verify +
                ", is_complete_basic_info=" + is_complete_basic_info +
                ", is_complete_bind_mobilephone=" + is_complete_bind_mobilephone +
                ", is_complete_upload_images=" + is_complete_upload_images +
                ", is_friend=" + is_friend +
                ", basic_info=" + basic_info.toString() +
                ", tag_xingqu=" + tag_xingqu +
                ", tag_renwu=" + tag_renwu +
                ", bind_mobilephone='" + bind_mobilephone + '\'' +
                ", remark='" + remark + '\'' +
                '}';
    }

    /**
     * Turns the JSONObject back into a string and parses it with a new Gson instance. Keys with no
     * matching field are ignored. A value of the wrong type makes Gson throw instead of returning
     * a partial user.
     */
    public static User initiateFromJSONObject(JSONObject object) {
        Gson gson = new Gson();
        User user = gson.fromJson(object.toString(), User.class);
        return user;
    }

    public List<Album> getAlbum() {
        // Guards against a JSON null or setAlbum(null); the new list is stored, so later calls
        // return the same instance.
        if (album == null) {
            album = new ArrayList<Album>();
        }
        return album;
    }

    /**
     * Accepts null; the next getAlbum call then replaces it with an empty list.
     */
    public void setAlbum(List<Album> album) {
        this.album = album;
    }

    /**
     * Same lazy replacement as getAlbum, so callers can read nickname without their own null
     * check.
     */
    public BasicInfo getBasic_info() {
        if (basic_info == null)
            basic_info = new BasicInfo();
        return basic_info;
    }

    public void setBasic_info(BasicInfo basic_info) {
        this.basic_info = basic_info;
    }

    public String getBind_mobilephone() {
        return bind_mobilephone;
    }

    public void setBind_mobilephone(String bind_mobilephone) {
        this.bind_mobilephone = bind_mobilephone;
    }

    public int getCount_meili() {
        return count_meili;
    }

    public void setCount_meili(int count_meili) {
        this.count_meili = count_meili;
    }

    public int getCount_renqi() {
        return count_renqi;
    }

    public void setCount_renqi(int count_renqi) {
        this.count_renqi = count_renqi;
    }

    public int getCount_zan() {
        return count_zan;
    }

    public void setCount_zan(int count_zan) {
        this.count_zan = count_zan;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getIs_complete_basic_info() {
        return is_complete_basic_info;
    }

    public void setIs_complete_basic_info(int is_complete_basic_info) {
        this.is_complete_basic_info = is_complete_basic_info;
    }

    public int getIs_complete_bind_mobilephone() {
        return is_complete_bind_mobilephone;
    }

    public void setIs_complete_bind_mobilephone(int is_complete_bind_mobilephone) {
        this.is_complete_bind_mobilephone = is_complete_bind_mobilephone;
    }

    public int getIs_complete_upload_images() {
        return is_complete_upload_images;
    }

    public void setIs_complete_upload_images(int is_complete_upload_images) {
        this.is_complete_upload_images = is_complete_upload_images;
    }

    public int getIs_friend() {
        return is_friend;
    }

    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    public int getIs_verify() {
        return is_verify;
    }

    public void setIs_verify(int is_verify) {
        this.is_verify = is_verify;
    }

    public int getRemaining_zuanshi() {
        return remaining_zuanshi;
    }

    public void setRemaining_zuanshi(int remaining_zuanshi) {
        this.remaining_zuanshi = remaining_zuanshi;
    }

    /**
     * Lazily replaces a null list, so callers can add to it or iterate it without checking.
     */
    public List<String> getTag_renwu() {
        if (tag_renwu == null)
            tag_renwu = new ArrayList<String>();
        return tag_renwu;
    }

    public void setTag_renwu(List<String> tag_renwu) {
        this.tag_renwu = tag_renwu;
    }

    public List<String> getTag_xingqu() {
        if (tag_xingqu == null)
            tag_xingqu = new ArrayList<String>();
        return tag_xingqu;
    }

    public void setTag_xingqu(List<String> tag_xingqu) {
        this.tag_xingqu = tag_xingqu;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}

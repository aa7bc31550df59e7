/*
 * Plain holder for one chat message: its type, text, date, sender avatar and sender name.
 */
package com.obdevio.callwo.model;

public class Message {

    public MessageType type;
    public String text;
    public String date;
    public String avatar;
    public String name;

}

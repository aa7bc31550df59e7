/*
 * Lets a caller obtain the chat partner as a User; ChatActivity implements it.
 */
package com.obdevio.callwo.chat;

import com.obdevio.callwo.model.User;

public interface GetTargetUser {
    User getTargetUser();
}

package com.obdevio.callwo.model;

/**
 * Kind of a chat line in model.Message: received or sent.
 */
public enum MessageType {
    RECEIVED,
    SENT
}

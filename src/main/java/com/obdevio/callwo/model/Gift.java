package com.obdevio.callwo.model;

/**
 * Gift type that ChatActivity declares a list of; nothing reads its fields (the gift list uses
 * EventBusModel.Gift).
 */
public class Gift {
}

/*
 * No fields beyond BaseObj; only its type distinguishes it.
 */
package com.obdevio.callwo.EventBusModel;

public class FileUploadRes extends BaseObj {
}

/*
 * Empty class that declares no fields, methods or supertype.
 */
package com.obdevio.callwo.user.adapter;

public class PhotoAnimationAdapter 
{
}

/*
 * Empty class; JAreaTaggingDialog passes a new instance to Msg.getString when building its title.
 */
package net.milenix.areatagging;

public class Dummy {
}

/*
 * Declares an empty public class with no members.
 */
package com.prividor.android.calling.voip;

public class VoipConfig {}

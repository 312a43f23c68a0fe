package com.prividor.android.api.config;

import com.prividor.android.api.ResponseObject;

/** The VoIP call part of the server config; the app reads none of its fields. */
public class VoipCall extends ResponseObject {
}

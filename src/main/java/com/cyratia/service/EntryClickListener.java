package com.cyratia.service;

import android.content.Context;

/**
 * Compile skeleton (helper D writes the ANT+ service).
 */
class EntryClickListener extends com.cyratia.share1.ant.AntService {

    EntryClickListener(Context context, DataService s) {
    }
}

package com.garnevia.lagudidikempotoffline;

import android.app.IntentService;
import android.content.Intent;

public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

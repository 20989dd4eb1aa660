package com.torlatro.collect.android.activities;

import com.torlatro.collect.AppCompatListActivity;

/**
 * Base of list screens that talk to the server: specialAuthMessage holds the message the server
 * sent with its last request for credentials.
 */
public class ServerAuthListActivity extends AppCompatListActivity {

    protected String specialAuthMessage;
}

package com.torlatro.collect.android.activities;

import com.torlatro.collect.AppCompatDefaultActivity;

/**
 * Base of screens that talk to the server and may have to ask for its credentials.
 */
public class ServerAuthActivity extends AppCompatDefaultActivity {
}

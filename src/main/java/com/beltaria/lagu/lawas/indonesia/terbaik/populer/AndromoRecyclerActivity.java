package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.support.v7.app.AppCompatActivity;

// SKELETON
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    protected String[] getSectionIds() { return new String[0]; }
}

package net.evvolor.power.module.bonus.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;

/**
 * 红包页: the tools hall's bonus entry. It holds no offers of its own, so it only says so.
 */
public class BonusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}

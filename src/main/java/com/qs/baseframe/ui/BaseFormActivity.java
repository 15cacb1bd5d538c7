/*
 * Activity base for forms: the save item in the options menu calls saveData, which subclasses
 * override. Other items go to the superclass.
 */
package com.qs.baseframe.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.qs.baseframe.R;

/**
 * Base for form screens: its options menu holds menu_save, which calls saveData().
 */
public abstract class BaseFormActivity extends BaseActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveData();
            // Returning true marks the item as handled, so the superclass does not act on it as
            // well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 保存表单，子类覆盖
     */
    protected void saveData() {
    }
}

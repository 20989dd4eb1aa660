/*
 * Supplies the two pages of a ViewPager2 for deleting forms: saved forms at position 0 and blank
 * forms at position 1.
 */
package com.torlatro.collect.android.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.torlatro.collect.android.fragments.DeleteBlankFormsFragment;
import com.torlatro.collect.android.fragments.DeleteSavedFormsFragment;

public class DeleteFormsAdapter extends FragmentStateAdapter {

    public DeleteFormsAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new DeleteSavedFormsFragment();
            case 1:
                return new DeleteBlankFormsFragment();
            // Any other position falls back to the saved-forms page.
            default:
                return new DeleteSavedFormsFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Must stay in step with the cases in createFragment, or pages beyond the second would
        // repeat the saved-forms page.
        return 2;
    }
}

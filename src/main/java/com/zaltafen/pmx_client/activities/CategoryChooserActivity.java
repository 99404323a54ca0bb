/*
 * Loads every stored category once when the dialog is created, then shows their names in a list
 * inside a fragment. The fragment's onCreateView calls back into initViews, which builds the list
 * from mCategories, so the categories must be loaded before the fragment is put in. Tapping a row
 * looks up the category at the same position, returns its id and name as the result and closes the
 * dialog.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.profile.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists the stored categories. A choice returns RESULT_OK with the extras
 * "category_id" (long) and "category_name" (String).
 */
public class CategoryChooserActivity extends BaseDialogActivity {

    public static final String INTENT_EXTRA_CATEGORY_ID = "category_id";

    public static final String INTENT_EXTRA_CATEGORY_NAME = "category_name";

    /**
     * Filled in onCreate and never changed afterwards; its order is the row order, so a row
     * position indexes it directly.
     */
    private List<Category> mCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the fragment is added, because the fragment's view creation reads this
        // list through initViews.
        mCategories = DatabaseHelper.getCategories();
        replaceFragment(new CategoryChooserFragment());
    }

    private void initViews(View view) {
        // Names are added in list order, so row n shows element n of mCategories; for example, a
        // tap on position 2 returns the third category.
        List<String> names = new ArrayList<String>();
        for (Category category : mCategories) {
            names.add(category.mName);
        }

        ListView list = (ListView) view.findViewById(R.id.category_chooser_list);
        // Shows one text line per name; with no stored categories the list is empty and no result
        // can be chosen.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                returnCategory(mCategories.get(position));
            }
        });
    }

    private void returnCategory(Category category) {
        Intent result = new Intent();
        result.putExtra(INTENT_EXTRA_CATEGORY_ID, category.getId());
        result.putExtra(INTENT_EXTRA_CATEGORY_NAME, category.mName);
        // The result is set before finish so the caller receives RESULT_OK with both extras;
        // closing the dialog without a tap leaves the default RESULT_CANCELED.
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Holds the list inside the dialog's fragment container.
     */
    public static class CategoryChooserFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without attaching, because the fragment manager adds the returned view to
            // the container; the next line's cast means this fragment only works inside
            // CategoryChooserActivity.
            View view = inflater.inflate(R.layout.activity_category_chooser, container, false);
            ((CategoryChooserActivity) getActivity()).initViews(view);
            return view;
        }
    }
}

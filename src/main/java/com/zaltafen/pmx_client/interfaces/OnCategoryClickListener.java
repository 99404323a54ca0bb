/*
 * Passes on the clicked category together with the button view that was clicked.
 */
package com.zaltafen.pmx_client.interfaces;

import android.view.View;

import com.zaltafen.pmx_client.models.profile.Category;

/**
 * Told when a category button of the left menu is clicked.
 */
public interface OnCategoryClickListener {

    void onCategoryClick(Category category, View categoryButton);
}

package com.sytelix.android.tas.util;

import com.sytelix.android.tas.R;
import com.sytelix.android.tas.core.TASApplication;

/**
 * Category names: ids 0 and 1 are the categories a task takes, 2 stands for all of them.
 */
public class TASCategoryUtil {

    /**
     * @return the name, or null for an id outside 0..2
     */
    public static String getCategoryString(int categoryId) {
        String[] categories = TASApplication.getInstance().getResources().getStringArray(R.array.categories);
        return categoryId >= 0 && categoryId < categories.length ? categories[categoryId] : null;
    }
}

package com.melrolia.filemanager;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing of the main page cards: category cards share the gaps of their three-column row evenly,
 * storage cards get the gap on both sides and below.
 */
public class CardDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public CardDecoration(Resources res) {
        mSpace = res.getDimensionPixelSize(R.dimen.mainpage_card_space);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int type = parent.getAdapter().getItemViewType(position);
        if (type == MainPageCategoryItem.Grid_Type) {
            int column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            outRect.set(mSpace - column * mSpace / 3, 0, (column + 1) * mSpace / 3, mSpace);
        } else if (type == MainPageCategoryItem.Storage_Type) {
            outRect.set(mSpace, 0, mSpace, mSpace);
        }
    }
}

package it.galraro;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

// The vertical list layout of the fragments' RecyclerViews.
public class mRvLayoutManager extends LinearLayoutManager {

    public mRvLayoutManager(Context context) {
        super(context);
    }
}

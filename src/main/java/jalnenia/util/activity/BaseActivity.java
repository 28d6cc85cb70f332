/*
 * An activity base class that tells the application it is the current activity whenever it is
 * created or resumed, and that passes local broadcast receiver registration to a helper. Views
 * passed to registerViewClick get this activity as their click listener and are kept in a list.
 * onDestroy clears every listener in that list before the superclass teardown runs. A click
 * arrives in onClick(View) and is passed on, with the view's id, to onClick(View, int), which
 * subclasses override.
 */
package jalnenia.util.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lormelin.LormelinApplication;

import jalnenia.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Keeps the views so their listeners can be cleared on destroy. A view registered twice
     * appears twice, and null is never added.
     */
    private final List<View> mRegisteredOnClickViewArray = new ArrayList<>();


    @Override
    protected void onDestroy() {
        clearRegisteredOnClickViewArray();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LormelinApplication.setCurentActivity(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LormelinApplication.setCurentActivity(this);
    }

    public boolean registerLocalReciever(BroadcastReceiver receiver, String... actions) {
        return Util.registerLocalReciever(this, receiver, actions);
    }

    public boolean unregisterLocalReciever(BroadcastReceiver receiver) {
        return Util.unregisterLocalReciever(this, receiver);
    }

    protected void registerViewClick(View view) {
        if (view != null) {
            mRegisteredOnClickViewArray.add(view);
            view.setOnClickListener(this);
        }
    }

    protected void unregisterViewClick(View view) {
        // Removes only the first matching entry, and removing a view that was never registered
        // does nothing.
        mRegisteredOnClickViewArray.remove(view);
        if (view != null) {
            view.setOnClickListener(null);
        }
    }

    protected final void clearRegisteredOnClickViewArray() {
        // Each pass removes the entry at index 0, because remove(Object) drops the first equal
        // element, so the loop ends once the list is empty.
        while (! mRegisteredOnClickViewArray.isEmpty()) {
            unregisterViewClick(mRegisteredOnClickViewArray.get(0));
        }
    }

    @Override
    public void onClick(View v) {
        // A null view is reported with id 0.
        onClick(v, (v == null) ? 0 : v.getId());
    }

    protected void onClick(View v, int id) {

    }
}
